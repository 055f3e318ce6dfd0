/*
 * Shows the signed-in driver's profile from the locally stored UserSelf and offers three buttons:
 * announcements, about and sign-out. While the screen is in front it keeps a connection to the
 * app's service, started in onResume and stopped in onPause, and sign-out uses that connection's
 * messenger. Sign-out first asks UserManager to end the token, then deletes the stored UserSelf,
 * sends CLEAR_AUTH to the service and closes the screen.
 */
package space.cymeria.cab.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import space.cymeria.cab.exception.AppException;
import space.cymeria.cab.model.UserManager;
import space.cymeria.cab.model.entity.DriverInfo;
import space.cymeria.cab.model.entity.UserSelf;
import space.cymeria.cab.service.AppServiceAdapter;
import space.cymeria.cab.service.DriverService;
import space.cymeria.cab.view.CabNumTextView;
import space.cymeria.cabdriver.R;
import space.cymeria.clib.common.UICallback;

/**
 * 简介: 个人中心. The signed-in driver's details, the announcement and about pages, and sign-out.
 */
public class PersonalActivity extends AppBaseActivity implements View.OnClickListener {

    /**
     * Replaced with a fresh adapter on every onResume; it is null only before the first resume.
     */
    private AppServiceAdapter mServiceConnector = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);
        findViewById(R.id.btn_announcement).setOnClickListener(this);
        findViewById(R.id.btn_about).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);
        // The profile is read only here, so changes made while the screen stays open are not shown
        // until it is created again.
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bound while shown, so sign-out can tell the service to drop the token.
        mServiceConnector = new AppServiceAdapter(getApplicationContext()) {
            @Override
            public void handleMessageFromService(Message msg) {
            }

            @Override
            public void onBound(Messenger msng) {
            }
        };
        mServiceConnector.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mServiceConnector != null) {
            // Each resume makes a new adapter, so stopping here ends the binding made by the
            // matching onResume.
            mServiceConnector.stop();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_announcement:
                startActivity(new Intent(this, AnnouncementActivity.class));
                break;
            case R.id.btn_about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.btn_logout:
                onLogout();
                break;
        }
    }

    private void initData() {
        try {
            DriverInfo driver = UserManager.getUserManager().getUserSelf(this).getDriverInfo();
            ImageView ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
            String url = driver.getAvatar();
            // An absent or empty avatar address shows the bundled default image instead of going
            // through the image loader.
            if (url == null || url.length() < 1) {
                ivAvatar.setImageResource(R.drawable.ic_def_avatar);
            } else {
                ImageLoader.getInstance().displayImage(url, ivAvatar);
            }
            ((TextView) findViewById(R.id.tv_name)).setText(driver.getName());
            ((TextView) findViewById(R.id.tv_phone)).setText(driver.getPhoneNum());
            ((CabNumTextView) findViewById(R.id.tv_cab_num)).setNumText(driver.getCabNum());
            ((TextView) findViewById(R.id.tv_cab_type)).setText(driver.getTypeInString());
            ((TextView) findViewById(R.id.tv_score)).setText(driver.getScoreInString());
        } catch (AppException e) {
            // If the stored user can't be read, the views keep their layout defaults and
            // processException handles the error.
            processException(e);
        }
    }

    /**
     * Ends the token at the server, then forgets the session here and in the service, and closes.
     */
    private void onLogout() {
        // Read before the request so the token can be sent and the same object deleted in the
        // callback; if reading fails, no request is made and no progress dialog shows.
        final UserSelf self;
        try {
            self = UserManager.getUserManager().getUserSelf(this);
        } catch (AppException e) {
            processException(e);
            return;
        }
        showProgressDialog();
        UserManager.getUserManager().logout(this, self.getToken(), new UICallback<Boolean>() {
            @Override
            public void onFinished(Boolean result) {
                // onFinished runs whatever the Boolean says; a failure while deleting goes to
                // processException, and the flow still goes on to the service message and finish.
                try {
                    self.delete(PersonalActivity.this);
                } catch (AppException e) {
                    processException(e);
                }
                Messenger msng = mServiceConnector.getMsgToServiceMsng();
                // When no messenger is available the message is skipped and the screen still
                // closes.
                if (msng != null) {
                    Message msg = Message.obtain();
                    msg.what = DriverService.CLEAR_AUTH;
                    try {
                        msng.send(msg);
                    } catch (android.os.RemoteException e) {
                    }
                }
                finish();
            }

            @Override
            public void onException(Exception e) {
                // On failure the stored session is kept and the screen stays open, so the user can
                // try again.
                hideProgressDialog();
                processException(e);
            }
        });
    }
}
