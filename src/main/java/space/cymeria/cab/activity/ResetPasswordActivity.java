/*
 * Lets a user reset a forgotten password in two steps: the code button asks the SMS SDK to text a
 * verification code to the mobile typed in, and the confirm button sends the mobile, code and new
 * password to UserManager.resetPW. On success a toast is shown and the screen closes; on failure
 * the progress dialog is hidden and processException handles the error.
 */
package space.cymeria.cab.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.smssdk.SMSSDK;
import space.cymeria.cab.conf.Conf;
import space.cymeria.cab.model.UserManager;
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.UICallback;

/**
 * 简介: 找回密码界面. A code sent by SMS to the mobile lets the user set a new password.
 */
public class ResetPasswordActivity extends AppBaseActivity implements View.OnClickListener {

    private EditText etMobile = null;
    private EditText etVCode = null;
    private EditText etPassword = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        // The SDK is set up with the app key and secret before the listeners are attached, so the
        // code button never fires before it is ready.
        SMSSDK.initSDK(this, Conf.MOB_APP_KEY, Conf.MOB_APP_SECRET);
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_vcode:
                // 86 is sent as the country code, and the number is passed exactly as typed,
                // without checks here.
                SMSSDK.getVerificationCode("86", etMobile.getText().toString());
                break;
            case R.id.btn_confirm:
                onConfirm();
                break;
        }
    }

    private void initViews() {
        etMobile = (EditText) findViewById(R.id.et_mobile);
        etVCode = (EditText) findViewById(R.id.et_vcode);
        etPassword = (EditText) findViewById(R.id.et_password);
        findViewById(R.id.btn_vcode).setOnClickListener(this);
        findViewById(R.id.btn_confirm).setOnClickListener(this);
    }

    private void onConfirm() {
        showProgressDialog();
        // The three texts are passed as typed, even when empty; no field is checked here before
        // the request.
        UserManager.getUserManager().resetPW(this, etMobile.getText().toString(),
                etVCode.getText().toString(), etPassword.getText().toString(),
                new UICallback<Boolean>() {
                    @Override
                    public void onFinished(Boolean result) {
                        Toast.makeText(ResetPasswordActivity.this, R.string.success,
                                Toast.LENGTH_LONG).show();
                        finish();
                    }

                    @Override
                    public void onException(Exception e) {
                        hideProgressDialog();
                        processException(e);
                    }
                });
    }
}
