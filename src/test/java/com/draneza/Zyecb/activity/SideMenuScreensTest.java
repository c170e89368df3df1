/*
 * Checks three small side-menu screens. The web pages load fixed paths under GlobalConfig.SERVER,
 * the first-run guide swaps from DrawIndecatorView to IndecatorSearch on the first tap and
 * finishes on the second, and the about screen shows the version label.
 */
package com.draneza.Zyecb.activity;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.view.DrawIndecatorView;
import com.draneza.Zyecb.view.IndecatorSearch;
import com.quavovik.minipay.lib.business.utility.GlobalConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SideMenuScreensTest {

    private static String loadedUrl(Class<? extends Activity> screen) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Robolectric's WebView fetches nothing; its shadow only records the URL given to the last
        // load call.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void questionsHelpAndPayPasswordLoadTheirPagesFromTheServer() {
        assertEquals(GlobalConfig.SERVER + "/app/bchj/android/questions.html", loadedUrl(CommonProActivity.class));
        assertEquals(GlobalConfig.SERVER + "/app/bchj/android/help.html", loadedUrl(HelpActivity.class));
        assertEquals(GlobalConfig.SERVER + "/app/bchj/android/payvalidate.html", loadedUrl(SetPayValidateActivity.class));
    }

    @Test
    public void guideClosesAfterTwoTaps() {
        IndecatorActivity guide = Robolectric.buildActivity(IndecatorActivity.class).setup().get();
        ViewGroup content = guide.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof DrawIndecatorView);
        content.getChildAt(0).performClick();
        // The first tap replaces the content view, so the second tap lands on the new view and
        // must finish the guide.
        assertTrue(content.getChildAt(0) instanceof IndecatorSearch);
        assertFalse(guide.isFinishing());
        content.getChildAt(0).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aboutShowsVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本 1.0 (1)", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }
}
