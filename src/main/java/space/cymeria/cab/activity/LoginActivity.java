/*
 * Signs the user in with account and password, and reports the result to the screen that opened it
 * through flags in a shared static map instead of a result intent. Creating this screen records
 * that login was shown. A successful login sets the logged-in flag and closes the screen, while a
 * failure shows the error and keeps the form open. The forgot-password link opens the reset
 * screen.
 */
package space.cymeria.cab.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import space.cymeria.cab.model.UserManager;
import space.cymeria.cab.model.entity.UserSelf;
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.CStaticMapManager;
import space.cymeria.clib.common.UICallback;

/**
 * 简介: 用户登录界面
 */
public class LoginActivity extends AppBaseActivity implements View.OnClickListener{

    public static final String LOGGEDIN = "logged_in";
    public static final String LASTISLOGIN = "last_is_login";		// 配合使用presence能判断用户的上一个界面是否是登录界面
    private EditText etAccount = null;
    private EditText etPassword = null;
    private String KEY_SECONDARY_LOGIN = "key_secondary_login";
    private boolean isSecondaryLogin = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // This is set on every creation, before any attempt; MyOrdersActivity reads it together
        // with LOGGEDIN on resume to tell a skipped login from a finished one.
        CStaticMapManager.put(LASTISLOGIN, true);

        initBaseData();
        initViews();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_login:
                onLogin();
                break;
            case R.id.tv_forgotpassword:
                onForgetPassword();
                break;
        }

    }

    private void initBaseData(){
        isSecondaryLogin = getIntent().getBooleanExtra(KEY_SECONDARY_LOGIN, false);
    }

    private void initViews(){
        etAccount = (EditText)findViewById(R.id.et_account);
        etPassword = (EditText)findViewById(R.id.et_password);
        initViewEvents();
    }

    private void initViewEvents(){
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_forgotpassword).setOnClickListener(this);
    }

    private void onLogin(){
        showProgressDialog();
        UserManager.getUserManager().login(this, etAccount.getText().toString(), etPassword.getText().toString(), new UICallback<UserSelf>() {
            @Override
            public void onFinished(UserSelf userSelf) {
                // The progress dialog is not hidden here because the finish override in
                // BaseActivity dismisses it directly.
                CStaticMapManager.put(LOGGEDIN, true);
                LoginActivity.this.finish();
            }
            @Override
            public void onException(Exception e) {
                // The dialog is hidden after the error is shown so the user can try again with the
                // form still filled in.
                processException(e);
                hideProgressDialog();
            }
        });
    }

    private void onForgetPassword(){
        Intent intent = new Intent (this, ResetPasswordActivity.class);
        startActivity(intent);
    }
}
