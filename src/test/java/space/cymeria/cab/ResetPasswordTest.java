/*
 * Walks the forgotten-password flow through the real screens against the stub server. It goes from
 * the login screen's link to the reset screen and asks for an SMS code, reads that code back from
 * the server, and submits it with a new password. It then signs in directly with the new password
 * to prove the server stored it.
 */
package space.cymeria.cab;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import space.cymeria.cab.activity.LoginActivity;
import space.cymeria.cab.activity.ResetPasswordActivity;
import space.cymeria.cab.model.UserManager;
import space.cymeria.cab.model.entity.UserSelf;
import space.cymeria.cabdriver.R;
import stub.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.start();
    }

    /** A code by SMS, a new password, and sign-in with it. */
    @Test
    public void codeBySmsSetsNewPasswordThatSignsIn() throws Exception {
        LoginActivity login = Host.launch(LoginActivity.class, new Intent()).get();
        Host.click(login, R.id.tv_forgotpassword);
        ResetPasswordActivity reset = Host.launch(ResetPasswordActivity.class, Host.nextStarted(login)).get();

        ((EditText) reset.findViewById(R.id.et_mobile)).setText("13800000001");
        Host.click(reset, R.id.btn_vcode);
        // The stub sends the code from its own thread, so the test pumps until the server has
        // recorded one for this phone. lastSmsCode still answers after the reset, because useCode
        // removes only the live copy, not the last one sent.
        Host.pumpUntil(() -> server.lastSmsCode("13800000001") != null);
        ((EditText) reset.findViewById(R.id.et_vcode)).setText(server.lastSmsCode("13800000001"));
        ((EditText) reset.findViewById(R.id.et_password)).setText("newpass9");
        Host.click(reset, R.id.btn_confirm);
        Host.pumpUntil(reset::isFinishing);
        assertEquals("操作成功", Host.toast());

        Host.Result<UserSelf> r = new Host.Result<>();
        UserManager.getUserManager().login(Host.app(), "13800000001", "newpass9", r);
        assertEquals("张伟", r.value().getDriverInfo().getName());
    }
}
