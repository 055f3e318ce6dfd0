/*
 * Shows the about page by pointing the inherited web view at a fixed remote HTML page.
 */
package space.cymeria.cab.activity;

import android.os.Bundle;

/**
 * <p/>
 * 简介:关于详情页面
 */
public class AboutActivity extends WebViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUrl("http://cdn.example/user_about.html");
    }
}
