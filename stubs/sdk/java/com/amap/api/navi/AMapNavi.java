// Stand-in for AMap's navigation SDK (a renderer, a route server and the device's GPS, which cannot
// run here): only the members NavigationActivity uses, and what the tests read of the route.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviLatLng;

import java.util.Arrays;
import java.util.List;

/**
 * One navigator for the process. A route request with a start and an end is answered with the
 * listener's onCalculateRouteSuccess, posted to the main thread; there is no route engine here, so
 * the route is the points asked for. Guidance can start only once that route exists.
 */
public class AMapNavi {
    private static AMapNavi instance;

    private AMapNaviListener listener;
    private List<List<NaviLatLng>> route; // start, end and way points; null while one is calculated
    private boolean navigating;

    private AMapNavi() {
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi();
        }
        return instance;
    }

    public void setAMapNaviListener(AMapNaviListener listener) {
        this.listener = listener;
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    public boolean calculateDriveRoute(final List<NaviLatLng> from, final List<NaviLatLng> to,
                                       final List<NaviLatLng> wayPoints, int strategy) {
        if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
            return false;
        }
        route = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                route = Arrays.asList(from, to, wayPoints);
                if (listener != null) {
                    listener.onCalculateRouteSuccess();
                }
            }
        });
        return true;
    }

    /**
     * Starts guidance of the given type (1 GPS, 2 emulated) on the calculated route; false while
     * there is none.
     */
    public boolean startNavi(int type) {
        if (route == null) {
            return false;
        }
        navigating = true;
        return true;
    }

    public void stopNavi() {
        navigating = false;
    }

    /** What the tests read: the route last calculated (start, end and way points), or null. */
    public List<List<NaviLatLng>> getRoute() {
        return route;
    }

    public boolean isNavigating() {
        return navigating;
    }
}
