/*
 * Signs in through the map and login screens against the stub server and checks what a session
 * means: a token the server still honours, the map switching to the driver panel, the server's own
 * message on a wrong password, and refusal of accounts that are not usable drivers.
 */
package space.cymeria.cab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import space.cymeria.cab.activity.LoginActivity;
import space.cymeria.cab.activity.OrderMapActivity;
import space.cymeria.cab.exception.NoDriverPerException;
import space.cymeria.cab.model.UserManager;
import space.cymeria.cab.model.entity.UserSelf;
import space.cymeria.cabdriver.R;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        Host.bindService();
    }

    /**
     * Opens LoginActivity from the map's login button, and fails at once if the button started
     * anything else. It then fills in the account and password and submits, returning without
     * waiting for the answer.
     */
    private LoginActivity typeAndSignIn(OrderMapActivity map, String account, String password) {
        Host.click(map, R.id.btn_login);
        Intent started = Host.nextStarted(map);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        LoginActivity login = Host.launch(LoginActivity.class, started).get();
        ((EditText) login.findViewById(R.id.et_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        Host.click(login, R.id.btn_login);
        return login;
    }

    /** The right account is saved as the session and the map shows the driver. */
    @Test
    public void rightAccountSavesSessionAndMapShowsDriver() throws Exception {
        ActivityController<OrderMapActivity> map = Host.launch(OrderMapActivity.class, new Intent());
        LoginActivity login = typeAndSignIn(map.get(), "driver01", "pass123");
        Host.pumpUntil(login::isFinishing);

        UserSelf saved = new UserSelf();
        saved.sync(Host.app());
        // The synced token must still be a key in the stub server's tokens map, that is, one
        // issued by its signIn and not removed by a logout.
        assertTrue(server.tokenLive(saved.getToken()));
        assertFalse(server.requestUris().toString().contains("pass123")); // the password goes in the body
        // The map is expected to show the session only after it resumes, not while LoginActivity
        // covers it. The name is therefore awaited after the pause and resume rather than checked
        // straight away.
        map.pause().resume();
        Host.pumpUntil(() -> Host.text(map.get(), R.id.tv_driver_name).equals("张伟"));
        assertTrue(Host.shown(map.get(), R.id.ll_info));
        assertFalse(Host.shown(map.get(), R.id.btn_login));
    }

    @Test
    public void wrongPasswordShowsServersMessage() {
        OrderMapActivity map = Host.launch(OrderMapActivity.class, new Intent()).get();
        LoginActivity login = typeAndSignIn(map, "driver01", "wrong");
        // The toast must be the stub's err_msg for err_num 102, which its login throws when the
        // account matches but the password does not. The login screen has to stay open so the user
        // can retry.
        Host.pumpUntil(() -> "密码错误".equals(Host.toast()));
        assertFalse(login.isFinishing());
    }

    /** Only an account with driver info that is not blocked becomes the session. */
    @Test
    public void passengerAndBlockedDriverAreRefused() throws Exception {
        // The stub's login checks only the account and password. Turning these two accounts away,
        // and keeping their tokens, is therefore up to the app's check of the answer.
        for (String account : new String[] {"rider01", "driver02"}) {
            Host.Result<UserSelf> r = new Host.Result<>();
            UserManager.getUserManager().login(Host.app(), account, "pass123", r);
            assertTrue(account, r.error() instanceof NoDriverPerException);
        }
        UserSelf saved = new UserSelf();
        saved.sync(Host.app());
        // Neither refused attempt may leave a token in the saved session.
        assertNull(saved.getToken());
    }
}
