/*
 * Drives UserPreferencesHelpActivity under Robolectric and checks how its WebView treats links.
 * Each test builds a fresh activity through start(). It then takes the WebViewClient registered on
 * the WebView through client() and calls shouldOverrideUrlLoading directly, reading the started
 * intents and toasts back from Robolectric shadows. Non-web schemes must be consumed and handed to
 * another app, and web links must be left to the WebView. A link that no installed app can open
 * must not throw out of the client.
 */
package com.pelvatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesHelpActivityTest {

    /**
     * setup() runs the activity through create, start and resume, so the WebView already has its
     * client and first URL before any assertion.
     */
    private UserPreferencesHelpActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserPreferencesHelpActivity.class);
        return Robolectric.buildActivity(UserPreferencesHelpActivity.class, intent).setup().get();
    }

    private WebViewClient client(UserPreferencesHelpActivity activity) {
        // Reads back whichever client the activity registered, so the tests call its methods the
        // way the WebView would.
        return shadowOf((WebView) activity.findViewById(R.id.WebView)).getWebViewClient();
    }

    @Test
    public void loadsTheHelpPage() {
        UserPreferencesHelpActivity activity = start();
        WebView wv = activity.findViewById(R.id.WebView);
        assertEquals("https://m.forum.example/api/static/help/help.php", shadowOf(wv).getLastLoadedUrl());
        assertTrue(wv.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void handsSchemesToOtherAppsAndKeepsWebLinks() {
        UserPreferencesHelpActivity activity = start();
        WebViewClient client = client(activity);
        WebView wv = activity.findViewById(R.id.WebView);

        // Each row pairs a URL with the intent action its scheme must be handed to: dial for tel,
        // send-to for sms and mailto, and view for the rest.
        String[][] cases = {
                {"tel:0101234", Intent.ACTION_DIAL},
                {"sms:0101234", Intent.ACTION_SENDTO},
                {"mailto:a@b.example", Intent.ACTION_SENDTO},
                {"market://details?id=x", Intent.ACTION_VIEW},
                {"vnd.youtube:abc", Intent.ACTION_VIEW},
        };
        for (String[] c : cases) {
            assertTrue(c[0], client.shouldOverrideUrlLoading(wv, c[0]));
            // getNextStartedActivity takes the entry off the queue, so each pass of the loop sees
            // only the intent started for its own URL.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[0], c[1], started.getAction());
            assertEquals(c[0], started.getDataString());
        }
        // A web link returns false, which means the WebView loads it itself, and no intent is
        // queued.
        assertFalse(client.shouldOverrideUrlLoading(wv, "https://m.forum.example/other.php"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // On a device without the app for a link, the link is dropped and the help page stays.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves an intent. The client still returns true for every row, so it catches
        // that failure and consumes the link.
        for (String[] c : cases) {
            assertTrue(c[0], client.shouldOverrideUrlLoading(wv, c[0]));
        }
    }

    @Test
    public void kakaoLinkWithoutKakaoAppAsksToInstallItFromTheMarket() {
        UserPreferencesHelpActivity activity = start();
        // Nothing resolves here except the market intent registered below, so the kakaolink intent
        // has no handler.
        shadowOf(activity.getApplication()).checkActivities(true);
        android.content.pm.ResolveInfo market = new android.content.pm.ResolveInfo();
        market.activityInfo = new android.content.pm.ActivityInfo();
        market.activityInfo.packageName = "com.market.example";
        market.activityInfo.name = "Market";
        // The resolve entry is registered for this exact intent, so the client must build its
        // market intent with the same action and the same data, query included.
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.kakao.talk&hl=ko"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(marketIntent, market);

        assertTrue(client(activity).shouldOverrideUrlLoading(activity.findViewById(R.id.WebView), "kakaolink://send?x=1"));

        // Both the install notice and the market intent come from the single override call above.
        assertEquals(activity.getString(R.string.toast_loading_kakao_appinstall), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.kakao.talk&hl=ko", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
