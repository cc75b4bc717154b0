package com.pelvatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.dialog.AppConfig;
import app.pelvatra.api.MenuPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String MENU_XML = "<menus><category><title>Boards</title><mid>c1</mid><is_board>0</is_board>"
            + "<menu><title>Free</title><mid>freeboard</mid><is_board>1</is_board><sData></sData></menu>"
            + "<menu><title>Hot deals</title><mid>pelvatra</mid><is_board>1</is_board><sData></sData></menu>"
            + "<menu><title>Notice</title><mid>notice</mid><is_board>0</is_board><sData>/new/notice.php</sData></menu>"
            + "</category></menus>";

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void seedBoardList() {
        // getLeftMenuXml answers from its cache while the cache is fresh.
        AppConfig.getInstance().saveCachedLeftMenu(context, MENU_XML);
        AppConfig.getInstance().saveLeftMenuUpdatedAt(context);
    }

    public static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    static RecyclerView menuList(MainActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.left_menu_list);
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 800);
        return list;
    }

    /** The drawer slides while it is drawn: draw the screen until it settles. */
    public static boolean drawerOpen(Activity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 4; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    private Intent main() {
        return new Intent(context, MainActivity.class);
    }

    @Test
    public void startPageInMobileModeWithBridgeAndCookies() {
        MainActivity activity = launch(main());

        assertEquals("https://m.community.example/new/", web(activity).getLastLoadedUrl());
        assertTrue(web(activity).getJavascriptInterface("HTMLOUT") instanceof JavaScriptInterfaceSecured);
        assertTrue(android.webkit.CookieManager.getInstance().getCookie("https://m.community.example/").contains("app_type=Android"));
        assertTrue(activity.findViewById(R.id.toolbar) != null);
    }

    @Test
    public void startPageInPcMode() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_pcmode", true).commit();
        MainActivity activity = launch(main());

        assertEquals("https://www.community.example/?ismobile=1", web(activity).getLastLoadedUrl());
        assertTrue(activity.H1 && activity.I1);
    }

    @Test
    public void loadsTheUrlsOtherPartsSend() {
        MainActivity activity = launch(main().putExtra("OPEN_URL", true).putExtra("url", "https://m.community.example/new/a.php"));
        assertEquals("https://m.community.example/new/a.php", web(activity).getLastLoadedUrl());

        activity = launch(main().setAction("com.pelvatra.andorid.OPEN_URL").putExtra("com.pelvatra.andorid.OPEN_URL", "https://m.community.example/new/b.php"));
        assertEquals("https://m.community.example/new/b.php", web(activity).getLastLoadedUrl());

        activity = launch(main().putExtra("from_deep_link", true).putExtra("deep_link_data", "https://m.shopping.example/applink/x"));
        assertEquals("https://m.shopping.example/applink/x", web(activity).getLastLoadedUrl());

        // A running screen takes a new intent (CLEAR_TOP | SINGLE_TOP from the notifications).
        activity = Robolectric.buildActivity(MainActivity.class, main()).setup().newIntent(main().putExtra("OPEN_MEMO", true)).get();
        assertEquals("https://m.community.example/new/memo_list.php", web(activity).getLastLoadedUrl());

        // OPEN_URL without a url falls back to the start page.
        activity = launch(main().putExtra("OPEN_URL", true));
        assertEquals("https://m.community.example/new/", web(activity).getLastLoadedUrl());
    }

    @Test
    public void networkErrorPageOnlyOnHostOrConnectErrors() {
        MainActivity activity = launch(main());
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = web(activity).getWebViewClient();

        client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "timeout", "https://m.community.example/new/");
        assertFalse(activity.R1());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "https://m.community.example/new/");
        assertEquals("file:///android_asset/network_fail.html", web(activity).getLastLoadedUrl());
        assertTrue(activity.R1());

        // On the error page the back button reloads instead of going back.
        activity.findViewById(R.id.nav_back).performClick();
        assertEquals(1, web(activity).getReloadInvocations());
    }

    @Test
    public void pageEventsSetTheLoadingStateAndStartPageFlag() {
        MainActivity activity = launch(main());
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = web(activity).getWebViewClient();

        client.onPageStarted(webView, "https://m.community.example/new/bbs_list.php?id=freeboard", null);
        assertTrue(MainActivity.f2 > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_loading_done).getVisibility());

        client.onPageFinished(webView, "https://m.community.example/new/");
        assertEquals(0, MainActivity.f2);
        assertEquals(View.GONE, activity.findViewById(R.id.nav_loading_done).getVisibility());
        assertTrue(activity.E1);

        client.onPageFinished(webView, "https://m.community.example/new/bbs_list.php?id=freeboard");
        assertFalse(activity.E1);
    }

    @Test
    public void searchAndChatResults() {
        MainActivity activity = launch(main());
        ShadowActivity shadow = shadowOf(activity);

        activity.E2();
        Intent search = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.pelvatra.android.SearchActivity", search.getComponent().getClassName());
        shadow.receiveResult(search, 201, new Intent().putExtra("search_board_id", "freeboard")
                .putExtra("search_type", "subject").putExtra("search_txt", "a b"));
        assertEquals("https://m.community.example/new/bbs_list.php?id=freeboard&search_type=subject&keyword=a+b", web(activity).getLastLoadedUrl());

        activity.showEventSearch("event", "77");
        search = shadow.getNextStartedActivityForResult().intent;
        assertEquals("Y", search.getStringExtra("mode"));
        shadow.receiveResult(search, 201, new Intent().putExtra("search_board_id", "total")
                .putExtra("search_type", "sub_memo").putExtra("search_txt", "x"));
        assertEquals("https://m.community.example/new/bbs_list.php?id=&search_type=sub_memo&keyword=x&event_id=77", web(activity).getLastLoadedUrl());

        activity.showChat();
        Intent chat = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.pelvatra.android.PpomChatActivity", chat.getComponent().getClassName());
        shadow.receiveResult(chat, 1000, new Intent().putExtra("result_str", "login"));
        assertEquals("https://m.community.example/new/login.php", web(activity).getLastLoadedUrl());
        shadow.receiveResult(chat, 1000, new Intent().putExtra("result_str", "main"));
        assertEquals("https://m.community.example/new/", web(activity).getLastLoadedUrl());
    }

    @Test
    public void fileChooserFillsTheSelectedImagesAndReturnsTheUploadResult() {
        MainActivity activity = launch(main());
        ShadowActivity shadow = shadowOf(activity);
        final Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> got[0] = value;

        web(activity).getWebChromeClient().onShowFileChooser(activity.findViewById(R.id.webview), callback, null);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(1, MainActivity.selectedUris.size());

        Intent upload = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.pelvatra.android.ImageUploadActivity", upload.getComponent().getClassName());
        shadow.receiveResult(upload, Activity.RESULT_OK, new Intent().putExtra("result", "file:///a.jpg,file:///b.jpg"));
        assertEquals(2, got[0].length);
        assertEquals("file:///b.jpg", got[0][1].toString());

        // Picking nothing answers the page with null and opens no upload screen.
        web(activity).getWebChromeClient().onShowFileChooser(activity.findViewById(R.id.webview), callback, null);
        chooser = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void leftMenuLoadsFavouritesFirstAndOpensABoard() throws Exception {
        MainActivity activity = launch(main());
        RecyclerView list = menuList(activity);

        assertEquals(3, list.getAdapter().getItemCount());
        // The default favourites start with pelvatra, then freeboard; notice is no favourite.
        assertEquals("Hot deals", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.titleView)).getText());
        assertEquals("Notice", ((android.widget.TextView) list.getChildAt(2).findViewById(R.id.titleView)).getText());

        activity.openLeftMenu(null);
        assertTrue(drawerOpen(activity));
        list.getChildAt(1).findViewById(R.id.itemLayout).performClick();
        assertEquals("https://m.community.example/new/bbs_list.php?id=freeboard", web(activity).getLastLoadedUrl());
        assertFalse(drawerOpen(activity));
    }

    @Test
    public void leftMenuEditModeSavesTheCheckedBoardsInTheirNewOrder() throws Exception {
        MainActivity activity = launch(main());
        RecyclerView list = menuList(activity);

        activity.checkActionView.performClick();
        list = menuList(activity);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.checkBox).getVisibility());
        // Notice joins the favourites, and is dragged to the top.
        list.getChildAt(2).findViewById(R.id.checkBox).performClick();
        menuList(activity);
        ((app.list.CheckListAdapter) list.getAdapter()).onItemMoved(2, 0);
        activity.checkActionView.performClick();

        assertEquals("notice,pelvatra,freeboard", MenuPrefs.getLeftFavoriteMenu(activity));
        assertEquals(activity.getString(R.string.left_menu_edit), activity.checkActionView.getText().toString());

        // Unchecking a board drops it from the favourites.
        activity.checkActionView.performClick();
        menuList(activity).getChildAt(1).findViewById(R.id.checkBox).performClick();
        activity.checkActionView.performClick();
        assertEquals("notice,freeboard", MenuPrefs.getLeftFavoriteMenu(activity));
    }
}
