/*
 * A screen holding one WebView; subclasses call setUrl only after super.onCreate, since the view
 * is looked up there and is null before.
 */
package space.cymeria.cab.activity;

import android.os.Bundle;
import android.webkit.WebView;

import space.cymeria.cabdriver.R;

/**
 * 简介: 网页界面; subclasses pick the page with setUrl.
 */
public class WebViewActivity extends AppBaseActivity {

    private WebView wvWeb = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        wvWeb = (WebView) findViewById(R.id.wv_web);
    }

    protected void setUrl(String url) {
        wvWeb.loadUrl(url);
    }
}
