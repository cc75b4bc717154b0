/*
 * Calls the methods of the JavaScriptInterfaceSecured that MainActivity registers on its WebView
 * as HTMLOUT, the way page script would. Each test starts StandInSite and launches MainActivity
 * through MainActivityTest's helpers. Results are read from the shadow WebView's last URL or data,
 * from started intents, dialogs, preferences and cookies. Calls whose answer reaches the WebView
 * later are awaited with bounded loops that sleep and idle the main looper.
 */
package com.pelvatra.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import app.dialog.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import site.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class JavaScriptInterfaceSecuredTest {
    private MainActivity activity;
    private ShadowWebView web;
    private JavaScriptInterfaceSecured bridge;

    @Before
    public void launchMain() {
        StandInSite.start();
        activity = MainActivityTest.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        web = MainActivityTest.web(activity);
        // Taking the bridge from the WebView by its registered name means the tests call the same
        // instance page script reaches.
        bridge = (JavaScriptInterfaceSecured) web.getJavascriptInterface("HTMLOUT");
    }

    @Test
    public void openInAppPopupShowsThePageInAPopup() {
        // An empty URL opens no dialog. A real one opens a popup whose own WebView loads the page
        // with dev=Y added to the query.
        bridge.openInAppPopup("");
        assertEquals(null, ShadowDialog.getLatestDialog());

        bridge.openInAppPopup("https://m.community.example/new/event.php");
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("https://m.community.example/new/event.php?dev=Y", shadowOf((WebView) popup.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void setSaveModeFollowsTheSystemDisplayModePreference() {
        bridge.setSaveMode();
        assertEquals("javascript:auth_save_mode('web');", web.getLastLoadedUrl());

        // Once pref_system_display_mode_use is true, the script no longer reports a save mode and
        // instead ends by calling openSetting back through the bridge.
        activity.prefs.edit().putBoolean("pref_system_display_mode_use", true).commit();
        bridge.setSaveMode();
        assertTrue(web.getLastLoadedUrl().endsWith("window.HTMLOUT.openSetting();"));
    }

    @Test
    public void pageReportsAndAdvertisingId() {
        // Each call overwrites hasEmbeddedMedia from the HTML it is given: markup with an iframe
        // sets it and a plain paragraph clears it.
        bridge.processHTML("<iframe src=x></iframe>");
        assertTrue(activity.hasEmbeddedMedia);
        bridge.processHTML("<p>text</p>");
        assertFalse(activity.hasEmbeddedMedia);

        assertFalse(bridge.getIsLimitAdTrackingEnabled());
        assertNotNull(bridge.getAdId());
    }

    @Test
    public void pageOpensTheAppScreens() {
        ShadowActivity shadow = shadowOf(activity);
        bridge.openChat();
        // Each open call starts its screen. The one-argument search passes the search type, and
        // the two-argument form sets the board id and mode Y.
        assertEquals(PpomChatActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());

        bridge.openSearch("subject");
        assertEquals("subject", shadow.getNextStartedActivityForResult().intent.getStringExtra("search_type"));
        bridge.openSearch("freeboard", "9");
        Intent search = shadow.getNextStartedActivityForResult().intent;
        assertEquals("freeboard", search.getStringExtra("search_board_id"));
        assertEquals("Y", search.getStringExtra("mode"));

        bridge.openSetting();
        assertEquals(UserPreferencesActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        bridge.openLeftMenu();
        assertTrue(MainActivityTest.drawerOpen(activity));
    }

    /** Calls mobileWrite from a thread of its own, as the page does; its answer reaches the WebView on the UI thread. */
    private ShadowWebView.LoadDataWithBaseURL write(String params) throws Exception {
        // The last load is compared by identity. Because mobileWrite has already returned,
        // assertSame shows its answer was not shown on the calling thread. The loop then idles up
        // to 500 rounds of 10 ms until a newer load appears.
        ShadowWebView.LoadDataWithBaseURL before = web.getLastLoadDataWithBaseURL();
        Thread page = new Thread(() -> bridge.mobileWrite(params));
        page.start();
        page.join();
        assertSame(before, web.getLastLoadDataWithBaseURL());
        for (int i = 0; i < 500 && web.getLastLoadDataWithBaseURL() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return web.getLastLoadDataWithBaseURL();
    }

    @Test
    public void mobileWritePostsToTheSiteAndShowsItsAnswer() throws Exception {
        // The params are form-encoded. The answer is shown with the board list as its base URL and
        // links to the new post's view page.
        ShadowWebView.LoadDataWithBaseURL page = write("id=freeboard&subject=%ED%95%9C%EA%B8%80+title&memo=body&name=guest&selectedFileUri=");
        assertEquals("https://m.community.example/new/bbs_list.php?id=freeboard", page.baseUrl);
        assertTrue(page.data.contains("/new/bbs_view.php?id=freeboard&no="));

        // The site refuses a post without a subject; its answer is shown as it is.
        assertTrue(write("id=freeboard&subject=&selectedFileUri=").data.contains("alert("));
    }

    @Test
    public void socialAccountSignsInClosesThePopupAndReloads() throws Exception {
        bridge.openInAppPopup("https://m.community.example/new/join.php");
        Dialog popup = ShadowDialog.getLatestDialog();

        bridge.setSocialAccountInfo("kakao", "k-77812");
        // Sign-in finishes with a reload, so this waits for the first reload. By then the popup is
        // closed, the app counts as logged in and a session cookie is stored for the site.
        for (int i = 0; i < 500 && web.getReloadInvocations() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, web.getReloadInvocations());
        assertFalse(popup.isShowing());
        assertTrue(AppConfig.getInstance().isLoggedIn(activity));
        assertTrue(CookieManager.getInstance().getCookie("https://m.community.example/").contains("PHPSESSID="));

        // An account the site does not know leaves the app signed out.
        bridge.setSocialAccountInfo("kakao", "nobody");
        // This waits up to about five seconds for the reload count to pass one, then checks that
        // sign-in did not stick.
        for (int i = 0; i < 500 && web.getReloadInvocations() == 1; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(AppConfig.getInstance().isLoggedIn(activity));
    }

    @Test
    public void bookmarkOrderingOnlyOnTheBookmarkList() {
        // Away from the bookmark list, the call loads the start page. On the bookmark list it
        // loads that page with ordering=Y as its only query.
        bridge.bookmarkOrderingMode();
        assertEquals("https://m.community.example/new/", web.getLastLoadedUrl());

        ((WebView) activity.findViewById(R.id.webview)).loadUrl("https://m.community.example/new/bookmark_list.php?page=1");
        bridge.bookmarkOrderingMode();
        assertEquals("https://m.community.example/new/bookmark_list.php?ordering=Y", web.getLastLoadedUrl());
    }
}
