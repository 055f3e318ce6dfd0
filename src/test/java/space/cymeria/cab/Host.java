package space.cymeria.cab;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.APSService;
import com.amap.api.navi.AMapNavi;
import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import space.cymeria.cab.model.UserManager;
import space.cymeria.cab.model.entity.Order;
import space.cymeria.cab.model.entity.UserSelf;
import space.cymeria.cab.service.DriverService;
import space.cymeria.clib.common.UICallback;
import space.cymeria.longcnn.SplConnection;
import stub.server.StubServer;

/**
 * Plays the parts of Android that Robolectric leaves to the caller (service binding, a GPS fix, the
 * TTS engine, time passing on the main looper) and gives each test fresh app and server state.
 */
public final class Host {
    public static final double LAT = 30.25;
    public static final double LNG = 120.15;

    /** The last test's service outlives it; its connection is closed quietly when the next test starts. */
    private static DriverService lastService;

    private Host() {
    }

    /**
     * Fresh stand-in state and app singletons, the SD card mounted, location allowed, and
     * DriverService ready to be bound as the system would.
     */
    public static StubServer start() throws Exception {
        SplConnection last = lastService == null ? null : field(lastService, "mSplConnection");
        if (last != null) {
            last.destroy();
        }
        resetAppSingletons();
        Thread.setDefaultUncaughtExceptionHandler(null); // the last test's reporter, which passes on to older ones
        AMapNavi.getInstance(app()).stopNavi(); // the navigator is one for the process too
        StubServer server = StubServer.startFresh();
        Application app = app();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        PackageInfo pi = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        pi.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x01, 0x02, 0x03})};
        ttsReady();
        return server;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Creates DriverService and hands its binder to the app's bindService calls, as the system does;
     * AMap's location client, which binds its own APSService, gets that one's.
     */
    public static DriverService bindService() {
        Intent aps = new Intent(app(), APSService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), APSService.class),
                Robolectric.buildService(APSService.class, aps).create().get().onBind(aps));
        Intent i = new Intent(app(), DriverService.class);
        DriverService service = Robolectric.buildService(DriverService.class, i).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                i, new ComponentName(app(), DriverService.class), service.onBind(i));
        lastService = service;
        return service;
    }

    /** Signs the seed driver in through the app's own UserManager. */
    public static UserSelf signIn() {
        Result<UserSelf> r = new Result<>();
        UserManager.getUserManager().login(app(), "driver01", "pass123", r);
        return r.value();
    }

    /** A UICallback that keeps what it is given; value() and error() wait for it. */
    public static class Result<T> implements UICallback<T> {
        private volatile boolean done;
        private T value;
        private Exception error;

        @Override
        public void onFinished(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onException(Exception e) {
            error = e;
            done = true;
        }

        public T value() {
            pumpUntil(() -> done);
            if (error != null) {
                throw new AssertionError(error);
            }
            return value;
        }

        public Exception error() {
            pumpUntil(() -> done);
            return error;
        }
    }

    public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Steps the main looper's clock while real threads work, until done or about 20 s. */
    public static void pumpUntil(BooleanSupplier done) {
        for (int k = 0; k < 1000; k++) {
            if (done.getAsBoolean()) {
                return;
            }
            idle(100);
        }
        fail("timed out waiting");
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reports a GPS fix at (lat, lng) until done, as the device would keep doing. */
    public static void fixUntil(double lat, double lng, BooleanSupplier done) {
        ShadowLocationManager slm = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        slm.setLocationEnabled(true);
        slm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        pumpUntil(() -> {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(lat);
            l.setLongitude(lng);
            l.setAccuracy(5f);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            slm.simulateLocation(l);
            return done.getAsBoolean();
        });
    }

    /** The engine reports ready; Robolectric never does. */
    public static void ttsReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    public static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** The order as the server holds it, in the app's model. */
    public static Order order(StubServer server, String oid) {
        return new Gson().fromJson(server.order(oid), Order.class);
    }

    /** Opens the screen with the server's order, as the screen before it does. */
    public static <T extends Activity> T open(Class<T> screen, StubServer server, String oid) {
        return launchWithOrder(screen, server, oid).get();
    }

    public static <T extends Activity> ActivityController<T> launchWithOrder(Class<T> screen, StubServer server, String oid) {
        return launch(screen, new Intent(app(), screen).putExtra("order", order(server, oid)));
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A private field of the app's, where nothing on screen shows it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object target, String name) {
        try {
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The app keeps process-wide singletons; Robolectric keeps them from test to test. */
    private static void resetAppSingletons() throws Exception {
        String[][] fields = {
                {"space.cymeria.cab.model.UserManager", "mUserManager"},
                {"space.cymeria.cab.model.UserManager", "mUserSelf"},
                {"space.cymeria.cab.model.OrderManager", "mOrderManager"},
                {"space.cymeria.cab.model.ExceptionManager", "mExceptionManager"},
                {"space.cymeria.cab.model.db.UserDBHelper", "mUserDBHelper"},
                {"space.cymeria.cab.model.db.ExcDBHelper", "mExcDBHelper"},
                {"space.cymeria.cab.model.db.ContactDBHelper", "mContactDBHelper"},
        };
        for (String[] f : fields) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field map = Class.forName("space.cymeria.clib.common.CStaticMapManager").getDeclaredField("mMap");
        map.setAccessible(true);
        ((Map<?, ?>) map.get(null)).clear();
    }
}
