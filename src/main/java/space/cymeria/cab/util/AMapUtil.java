/*
 * Builds an AMap location client that sends continuous, high-accuracy fixes with addresses to the
 * given listener every interval milliseconds. The client comes back configured but not started, so
 * the caller starts and stops it.
 */
package space.cymeria.cab.util;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class AMapUtil {

    /**
     * 初始化一个定位客户端
     */
    public static AMapLocationClient newClient(Context appContext, AMapLocationListener listener, long interval) {
        AMapLocationClient mLocationClient = new AMapLocationClient(appContext);
        mLocationClient.setLocationListener(listener);
        AMapLocationClientOption opt = new AMapLocationClientOption();

        opt.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        opt.setNeedAddress(true);
        // Repeating mode, so the listener keeps getting fixes at the interval set below instead of
        // a single one.
        opt.setOnceLocation(false);
        opt.setWifiActiveScan(true);// 同时使用Wi-Fi和GPS优化定位
        opt.setMockEnable(true);
        opt.setInterval(interval);

        mLocationClient.setLocationOption(opt);

        return mLocationClient;
    }

}
