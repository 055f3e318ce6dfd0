/*
 * Checks that the announcement screen ends up showing the newest driver announcement and that the
 * about screen loads its page URL into the WebView, with each test starting from fresh server and
 * app state.
 */
package space.cymeria.cab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import space.cymeria.cab.activity.AboutActivity;
import space.cymeria.cab.activity.AnnouncementActivity;
import space.cymeria.cabdriver.R;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementAboutTest {
    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.bindService();
    }

    /** The announcement page shows the newest text; the about page loads its URL. */
    @Test
    public void announcementTextAndAboutPage() {
        AnnouncementActivity ann = Host.launch(AnnouncementActivity.class, new Intent()).get();
        // The text arrives after a fetch, so the looper is stepped until it matches the constant
        // from AnnouncementPopupTest.
        Host.pumpUntil(() -> Host.text(ann, R.id.tv_text).equals(AnnouncementPopupTest.NEWEST));

        AboutActivity about = Host.launch(AboutActivity.class, new Intent()).get();
        WebView web = about.findViewById(R.id.wv_web);
        // Robolectric's WebView shadow records the URL handed to loadUrl.
        assertEquals("http://cdn.example/user_about.html", shadowOf(web).getLastLoadedUrl());
    }
}
