/*
 * Follows the signed-in driver from the map header to the personal page and checks the details
 * shown there, the links to announcements and about, and signing out. setUp keeps the bound
 * DriverService so that its isAuthExpired field can be read after sign-out. The map controller is
 * paused while the page is open and resumed after sign-out, and the resumed map must show the
 * login button in place of the driver header.
 */
package space.cymeria.cab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import space.cymeria.cab.activity.AboutActivity;
import space.cymeria.cab.activity.AnnouncementActivity;
import space.cymeria.cab.activity.OrderMapActivity;
import space.cymeria.cab.activity.PersonalActivity;
import space.cymeria.cab.service.DriverService;
import space.cymeria.cabdriver.R;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PersonalTest {
    private StubServer server;
    private DriverService service;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        service = Host.bindService();
    }

    /** The header opens the driver's page, which leads on and signs out. */
    @Test
    public void personalPageShowsDriverLeadsOnAndSignsOut() throws Exception {
        // The token is kept to check later that sign-out made it dead on the server. The test
        // waits for one hub registration before tapping the header.
        String token = Host.signIn().getToken();
        ActivityController<OrderMapActivity> map = Host.launch(OrderMapActivity.class, new Intent());
        Host.pumpUntil(() -> server.hubRegistrations() == 1);
        Host.click(map.get(), R.id.ll_info);
        map.pause();
        PersonalActivity page = Host.launch(PersonalActivity.class, Host.nextStarted(map.get())).get();

        assertEquals("张伟", Host.text(page, R.id.tv_name));
        assertEquals("13800000001", Host.text(page, R.id.tv_phone));
        // The cab number keeps its first character and last two, with four stars between: 浙A12345
        // becomes 浙****45.
        assertEquals("浙****45", Host.text(page, R.id.tv_cab_num));
        assertEquals("三轮车", Host.text(page, R.id.tv_cab_type));
        assertEquals("评分：4.8", Host.text(page, R.id.tv_score));
        Host.click(page, R.id.btn_announcement);
        assertEquals(AnnouncementActivity.class.getName(), Host.nextStarted(page).getComponent().getClassName());
        Host.click(page, R.id.btn_about);
        assertEquals(AboutActivity.class.getName(), Host.nextStarted(page).getComponent().getClassName());

        // Sign-out finishes the page, kills the token on the stub and leaves the service's
        // isAuthExpired true.
        Host.click(page, R.id.btn_logout);
        Host.pumpUntil(page::isFinishing);
        assertFalse(server.tokenLive(token));
        assertTrue(Host.<Boolean>field(service, "isAuthExpired"));
        // Resuming the map after sign-out must swap the driver header for the login button.
        map.resume();
        assertTrue(Host.shown(map.get(), R.id.btn_login));
        assertFalse(Host.shown(map.get(), R.id.ll_info));
    }
}
