// Stand-in for AMap's navigation SDK (a renderer, a route server and the device's GPS, which cannot
// run here): only the members NavigationActivity uses.
package com.amap.api.navi;

public class AMapNaviViewOptions {
    private boolean autoChangeZoom;
    private boolean settingMenuEnabled;
    private boolean screenAlwaysBright;
    private boolean reCalculateRouteForTrafficJam;
    private boolean reCalculateRouteForYaw;
    private boolean trafficInfoUpdateEnabled;
    private boolean cameraInfoUpdateEnabled;
    private int naviViewTopic;

    public void setAutoChangeZoom(boolean autoChangeZoom) {
        this.autoChangeZoom = autoChangeZoom;
    }

    public void setSettingMenuEnabled(boolean settingMenuEnabled) {
        this.settingMenuEnabled = settingMenuEnabled;
    }

    public void setScreenAlwaysBright(boolean screenAlwaysBright) {
        this.screenAlwaysBright = screenAlwaysBright;
    }

    public void setReCalculateRouteForTrafficJam(boolean reCalculate) {
        this.reCalculateRouteForTrafficJam = reCalculate;
    }

    public void setReCalculateRouteForYaw(boolean reCalculate) {
        this.reCalculateRouteForYaw = reCalculate;
    }

    public void setTrafficInfoUpdateEnabled(boolean enabled) {
        this.trafficInfoUpdateEnabled = enabled;
    }

    public void setCameraInfoUpdateEnabled(boolean enabled) {
        this.cameraInfoUpdateEnabled = enabled;
    }

    public void setNaviViewTopic(int styleId) {
        this.naviViewTopic = styleId;
    }
}
