// Stand-in for Mob's SMS verification SDK: it asks the project's stand-in SMS service
// (stub.server.StubServer, POST /sms/send) to send the code.
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import space.cymeria.clib.net.http.HttpUtil;

public class SMSSDK {

    private static final String TAG = "SMSSDK";
    private static final String SEND_URL = "https://ride-service.example:8888/sms/send";

    /** The stand-in service needs no key, so nothing is kept. */
    public static void initSDK(Context context, String appKey, String appSecret) {
    }

    /** Asks for a code for that phone, on a new thread; a failure is only logged. */
    public static void getVerificationCode(final String country, final String phone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtil.postForStringWithParams(SEND_URL, "country", country, "phone", phone);
                } catch (Exception e) {
                    Log.w(TAG, "sms/send failed: " + e);
                }
            }
        }, "SMSSDK").start();
    }
}
