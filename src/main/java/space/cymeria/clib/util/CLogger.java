package space.cymeria.clib.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Logging that can be switched on for debugging; errors are always logged.
 */
public class CLogger {
    private static final String TAG = "CLogger";
    private static boolean mDebugging = false;

    public static void setStaticDebugging(boolean debugging) {
        mDebugging = debugging;
    }

    public static void d(String tag, String msg) {
        if (mDebugging) {
            Log.d(tag, "" + msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, "" + msg);
    }

    /**
     * Runs the snippet on the main thread, only while debugging.
     */
    public static void codeSnippet(Runnable snippet) {
        if (mDebugging) {
            new Handler(Looper.getMainLooper()).post(snippet);
        }
    }
}
