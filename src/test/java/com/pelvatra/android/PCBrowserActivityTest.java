/*
 * Launches PCBrowserActivity with "url" and "ismobile" extras and inspects its WebView: the URL it
 * loaded, and whether the user agent carries a Windows desktop token, which it must when ismobile
 * is false and must not when true. A blank URL makes the screen load a fixed default address
 * instead.
 */
package com.pelvatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PCBrowserActivityTest {

    private WebView launch(String url, boolean mobile) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PCBrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("ismobile", mobile);
        PCBrowserActivity activity = Robolectric.buildActivity(PCBrowserActivity.class, intent).setup().get();
        return activity.findViewById(R.id.browserWv);
    }

    @Test
    public void loadsUrlWithPcUserAgentUnlessMobile() {
        WebView pc = launch("https://www.community.example/zboard/view.php?id=free&no=1", false);
        assertEquals("https://www.community.example/zboard/view.php?id=free&no=1", shadowOf(pc).getLastLoadedUrl());
        assertTrue(pc.getSettings().getUserAgentString().contains("Windows NT"));

        WebView mobile = launch("https://m.community.example/", true);
        assertFalse(mobile.getSettings().getUserAgentString().contains("Windows NT"));
    }

    @Test
    public void blankUrlOpensDefaultPage() {
        // Two spaces count as blank, so the given string is not loaded.
        WebView webView = launch("  ", false);
        assertEquals("http://www.community.example", shadowOf(webView).getLastLoadedUrl());
    }
}
