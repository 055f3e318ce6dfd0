// Stand-in for AMap's navigation SDK (a renderer, a route server and the device's GPS, which cannot
// run here): only the members NavigationActivity uses.
package com.amap.api.navi.model;

public class AMapNaviInfo {
}
