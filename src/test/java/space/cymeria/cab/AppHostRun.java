package space.cymeria.cab;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app on its host (Robolectric) from its real start, the application and
 * launcher activity the manifest names, with the stand-in servers, DriverService bound and a GPS
 * fix as the system would give them, and prints what the first screen shows. Run it with the
 * README's command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHostRun {
    @Test
    public void run() throws Exception {
        Host.start();
        Host.bindService();
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(cls, launch).setup().get();
        Host.fixUntil(Host.LAT, Host.LNG, () -> true);
        Host.idle(2000);
        StringBuilder out = new StringBuilder("\n== " + Host.app().getClass().getSimpleName() + " started "
                + cls.getSimpleName() + "; visible on screen:\n");
        print(screen.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void print(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
            out.append("  ").append(v.getClass().getSimpleName()).append(' ').append(id)
                    .append(": \"").append(((TextView) v).getText()).append("\"\n");
        } else if (v instanceof ViewGroup) {
            if (v.getId() != View.NO_ID && v.getId() > 0x7f000000) {
                out.append("  ").append(v.getClass().getSimpleName()).append(' ')
                        .append(v.getResources().getResourceEntryName(v.getId())).append('\n');
            }
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
