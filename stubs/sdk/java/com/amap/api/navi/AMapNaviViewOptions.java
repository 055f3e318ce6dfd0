// Stand-in for AMap's navigation SDK (a renderer, a route server and the device's GPS, which cannot
// run here): only the members NavigationActivity uses.
package com.amap.api.navi;

public class AMapNaviViewOptions {
    public void setAutoChangeZoom(boolean autoChangeZoom) {
    }

    public void setSettingMenuEnabled(boolean settingMenuEnabled) {
    }

    public void setScreenAlwaysBright(boolean screenAlwaysBright) {
    }

    public void setReCalculateRouteForTrafficJam(boolean reCalculate) {
    }

    public void setReCalculateRouteForYaw(boolean reCalculate) {
    }

    public void setTrafficInfoUpdateEnabled(boolean enabled) {
    }

    public void setCameraInfoUpdateEnabled(boolean enabled) {
    }

    public void setNaviViewTopic(int styleId) {
    }
}
