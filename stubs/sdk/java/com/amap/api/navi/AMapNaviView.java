// Stand-in for AMap's navigation SDK (a renderer, a route server and the device's GPS, which cannot
// run here): only the members NavigationActivity uses.
package com.amap.api.navi;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

/**
 * A plain view in place of the navigation map; it takes the lifecycle calls and draws nothing.
 */
public class AMapNaviView extends View {
    public AMapNaviView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void setAMapNaviViewListener(AMapNaviViewListener listener) {
    }

    public void setViewOptions(AMapNaviViewOptions options) {
    }
}
