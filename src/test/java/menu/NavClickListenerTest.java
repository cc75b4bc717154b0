/*
 * Clicks the bottom navigation buttons of a MainActivity launched through MainActivityTest.launch.
 * Each test checks what a button does to the WebView, its shadow and the activity's state. click()
 * performs the click and then runs the main looper for one second, so posted and delayed work
 * finishes before the assertions. Fields such as loadingProgress, startPageShown and pcMode are
 * set directly to put the activity into a given state.
 */
package menu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;


import com.pelvatra.android.MainActivity;
import com.pelvatra.android.MainActivityTest;
import com.pelvatra.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NavClickListenerTest {
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;

    @Before
    public void launchMain() {
        activity = MainActivityTest.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        webView = activity.findViewById(R.id.webview);
        web = shadowOf(webView);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // idleFor moves the main looper's clock forward one second and runs whatever the click
        // posted or scheduled within that time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void backStopsLoadingFirstThenGoesBackOrToTheStartPage() {
        // While a page loads, back only stops loading: the progress drops to 0 and the done button
        // hides, with no navigation.
        activity.setLoading("https://m.community.example/new/bbs_list.php?id=freeboard");
        click(R.id.nav_back);
        assertEquals(0, MainActivity.loadingProgress);
        assertEquals(View.GONE, activity.findViewById(R.id.nav_loading_done).getVisibility());

        // With history available, back calls goBack exactly once.
        web.setCanGoBack(true);
        click(R.id.nav_back);
        assertEquals(1, web.getGoBackInvocations());

        web.setCanGoBack(false);
        webView.loadUrl("https://m.community.example/new/a.php");
        // With no history and the start page shown, back does nothing, so the last loaded URL
        // stays the same. Off the start page, back loads the start page.
        activity.startPageShown = true;
        click(R.id.nav_back);
        assertEquals("https://m.community.example/new/a.php", web.getLastLoadedUrl());
        activity.startPageShown = false;
        click(R.id.nav_back);
        assertEquals("https://m.community.example/new/", web.getLastLoadedUrl());
    }

    @Test
    public void pageButtons() {
        // PC mode is set both in preferences and on the field, so home loads the PC start page and
        // startPagePcMode records that.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_pcmode", true).commit();
        activity.pcMode = true;
        click(R.id.nav_home);
        assertEquals("https://www.community.example/?ismobile=1", web.getLastLoadedUrl());
        assertTrue(activity.startPagePcMode);

        click(R.id.nav_gateway);
        assertEquals("https://m.community.example/new/pop_gateway.php", web.getLastLoadedUrl());
        click(R.id.nav_next);
        // The next and comment-list buttons run JavaScript in the page by loading javascript:
        // URLs.
        assertEquals("javascript:$(\"a.next\").click();", web.getLastLoadedUrl());
        click(R.id.nav_comment_list);
        assertEquals("javascript:ViewBotNavi.moveToCmtList();", web.getLastLoadedUrl());
    }

    @Test
    public void menuSearchAndSettingsButtons() {
        click(R.id.nav_menu);
        assertTrue(MainActivityTest.drawerOpen(activity));

        click(R.id.nav_search);
        assertEquals("com.pelvatra.android.SearchActivity", shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        activity.newestVersion = "2.0.1";
        click(R.id.nav_setting);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelvatra.android.UserPreferencesActivity", settings.getComponent().getClassName());
        // The settings screen gets newestVersion under the extra key newstVersion, spelled as in
        // the code.
        assertEquals("2.0.1", settings.getStringExtra("newstVersion"));
    }

    @Test
    public void loadingButtonsClearTheLoadingState() {
        // Both loading buttons are visible after setLoading, and each one clears the loading state
        // the same way.
        for (int id : new int[]{R.id.nav_loading_done, R.id.nav_loading_close}) {
            activity.setLoading("https://m.community.example/new/");
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            click(id);
            assertEquals(0, MainActivity.loadingProgress);
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void onTheNetworkErrorPageBackStartMenuAndSearchReload() {
        // A timeout does not count as a network failure, but a refused connection swaps in the
        // bundled error page.
        web.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", "https://m.community.example/new/");
        assertFalse(activity.isNetworkErrorPage());
        web.getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", "https://m.community.example/new/");
        assertEquals("file:///android_asset/network_fail.html", web.getLastLoadedUrl());
        web.setCanGoBack(true);
        // On the error page, back does not go back even with history. Back, home, menu and search
        // each reload instead, four reloads in all, and neither the drawer nor search opens.
        click(R.id.nav_back);
        assertEquals(0, web.getGoBackInvocations());
        click(R.id.nav_home);
        click(R.id.nav_menu);
        click(R.id.nav_search);
        assertEquals(4, web.getReloadInvocations());
        assertFalse(MainActivityTest.drawerOpen(activity));
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }
}
