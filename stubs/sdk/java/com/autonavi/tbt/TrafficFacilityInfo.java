// Stand-in for AMap's navigation SDK (a renderer, a route server and the device's GPS, which cannot
// run here): only the members NavigationActivity uses.
package com.autonavi.tbt;

public class TrafficFacilityInfo {
}
