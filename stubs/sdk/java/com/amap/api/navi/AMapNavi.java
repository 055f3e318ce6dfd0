// Stand-in for AMap's navigation SDK (a renderer, a route server and the device's GPS, which cannot
// run here): only the members NavigationActivity uses.
package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviLatLng;

import java.util.List;

/**
 * One navigator for the process. A route request with a start and an end is answered with the
 * listener's onCalculateRouteSuccess, posted to the main thread; there is no route engine here.
 */
public class AMapNavi {
    private static AMapNavi instance;

    private AMapNaviListener listener;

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

    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to,
                                       List<NaviLatLng> wayPoints, int strategy) {
        if (from == null || from.isEmpty() || to == null || to.isEmpty()) {
            return false;
        }
        final AMapNaviListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onCalculateRouteSuccess();
                }
            }
        });
        return true;
    }

    /**
     * Accepts navigation of the given type (1 GPS, 2 emulated); nothing is driven here.
     */
    public boolean startNavi(int type) {
        return true;
    }
}
