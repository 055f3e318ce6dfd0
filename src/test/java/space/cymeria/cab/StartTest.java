/*
 * Starts the app as the launcher would, from the package's launch intent, and checks the first
 * screen with no saved session.
 */
package space.cymeria.cab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import space.cymeria.cab.activity.OrderMapActivity;
import space.cymeria.cabdriver.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.bindService();
    }

    /** The launcher opens the map; not signed in, only the login button shows. */
    @Test
    public void launcherOpensMapWithOnlyLoginButton() {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        assertEquals(OrderMapActivity.class.getName(), launch.getComponent().getClassName());
        Activity map = Robolectric.buildActivity(OrderMapActivity.class, launch).setup().get();
        // Half a second of idling lets the map finish whatever it posts during start-up before
        // visibility is checked. Without a session, both the duty switch and the driver panel must
        // stay hidden.
        Host.idle(500);
        assertTrue(Host.shown(map, R.id.btn_login));
        assertFalse(Host.shown(map, R.id.ll_info));
        assertFalse(Host.shown(map, R.id.rg_duty));
    }
}
