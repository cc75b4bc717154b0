/*
 * Launches MainActivity under Robolectric and checks what its WebView loads for each launch
 * intent, page event and result from the screens it starts, and how its left board menu behaves.
 * Before each test the board-list cache is seeded with MENU_XML and stamped as fresh, so the menu
 * is built from that XML. launch, web and drawerOpen are also used by
 * JavaScriptInterfaceSecuredTest. Background work is awaited with bounded sleep-and-idle loops,
 * and the drawer is checked only after the screen has been drawn several times.
 */
package com.pelvatra.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.AppConfig;
import app.pelvatra.api.MenuPrefs;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import site.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One category with three menus: two boards with empty sData and a non-board item whose sData
     * is a page path. The mid values are what the favourites string stores.
     */
    static final String MENU_XML = "<menus><category><title>Boards</title><mid>c1</mid><is_board>0</is_board>"
            + "<menu><title>Free</title><mid>freeboard</mid><is_board>1</is_board><sData></sData></menu>"
            + "<menu><title>Hot deals</title><mid>pelvatra</mid><is_board>1</is_board><sData></sData></menu>"
            + "<menu><title>Notice</title><mid>notice</mid><is_board>0</is_board><sData>/new/notice.php</sData></menu>"
            + "</category></menus>";
    static final String START = "https://m.community.example/new/";

    @Before
    public void seedBoardList() {
        // getLeftMenuXml answers from its cache while the cache is fresh.
        AppConfig.getInstance().saveCachedLeftMenu(RuntimeEnvironment.getApplication(), MENU_XML);
        // Stamping the update time right after saving the XML is what makes the cache count as
        // fresh.
        AppConfig.getInstance().saveLeftMenuUpdatedAt(RuntimeEnvironment.getApplication());
    }

    public static MainActivity launch(Intent intent) {
        // setup drives create, start and resume, so the first page load has been issued when this
        // returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Intent main() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    public static ShadowWebView web(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** The board list loads off the main thread; lays the list out once it has rows. */
    static RecyclerView menuList(MainActivity activity) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.left_menu_list);
        // Waits up to 500 rounds of 10 ms for rows. The fixed 600 by 800 measure and layout then
        // creates the child views that getChildAt reads.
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
        // A small bitmap canvas is enough for a draw pass. Each of the four rounds draws and then
        // advances the looper clock 300 ms, so the slide can finish before isDrawerOpen is read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 4; i++) {
            activity.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START);
    }

    @Test
    public void startPageInMobileModeWithBridgeAndCookies() {
        MainActivity activity = launch(main());
        // With no extras and pcmode unset, the mobile root is loaded, the bridge is registered as
        // HTMLOUT, and the app_type cookie is set for it.
        assertEquals(START, web(activity).getLastLoadedUrl());
        assertTrue(web(activity).getJavascriptInterface("HTMLOUT") instanceof JavaScriptInterfaceSecured);
        assertTrue(CookieManager.getInstance().getCookie(START).contains("app_type=Android"));
    }

    @Test
    public void startPageInPcMode() {
        // The default shared preferences are written before launch so onCreate reads pcmode and
        // chooses the PC start page with ismobile=1.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_pcmode", true).commit();
        MainActivity activity = launch(main());
        assertEquals("https://www.community.example/?ismobile=1", web(activity).getLastLoadedUrl());
        assertTrue(activity.pcMode && activity.startPagePcMode);
    }

    @Test
    public void loadsTheUrlsOtherPartsSend() {
        // Three launch forms each load the URL they carry: the OPEN_URL flag with a url extra, the
        // action with its URL in the same-named extra, and deep_link_data as
        // DeepLinkHandlerActivity sends it.
        assertEquals(START + "a.php", web(launch(main().putExtra("OPEN_URL", true).putExtra("url", START + "a.php"))).getLastLoadedUrl());
        assertEquals(START + "b.php", web(launch(main().setAction("com.pelvatra.andorid.OPEN_URL")
                .putExtra("com.pelvatra.andorid.OPEN_URL", START + "b.php"))).getLastLoadedUrl());
        assertEquals("https://m.shopping.example/applink/x", web(launch(main().putExtra("from_deep_link", true)
                .putExtra("deep_link_data", "https://m.shopping.example/applink/x"))).getLastLoadedUrl());
        // A running screen takes a new intent (CLEAR_TOP | SINGLE_TOP from the notifications).
        Activity running = Robolectric.buildActivity(MainActivity.class, main()).setup().newIntent(main().putExtra("OPEN_MEMO", true)).get();
        assertEquals(START + "memo_list.php", web(running).getLastLoadedUrl());
        // OPEN_URL without a url falls back to the start page.
        assertEquals(START, web(launch(main().putExtra("OPEN_URL", true))).getLastLoadedUrl());
    }

    @Test
    public void pageEventsSetTheLoadingStateAndStartPageFlag() {
        MainActivity activity = launch(main());
        WebView webView = activity.findViewById(R.id.webview);
        WebViewClient client = web(activity).getWebViewClient();

        // onPageStarted makes loadingProgress positive and shows the loading view. onPageFinished
        // sets it to zero and hides the view, and sets startPageShown only when the finished URL
        // is the start page.
        client.onPageStarted(webView, START + "bbs_list.php?id=freeboard", null);
        assertTrue(MainActivity.loadingProgress > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_loading_done).getVisibility());
        client.onPageFinished(webView, START);
        assertEquals(0, MainActivity.loadingProgress);
        assertEquals(View.GONE, activity.findViewById(R.id.nav_loading_done).getVisibility());
        assertTrue(activity.startPageShown);
        client.onPageFinished(webView, START + "bbs_list.php?id=freeboard");
        assertFalse(activity.startPageShown);
    }

    @Test
    public void searchAndChatResults() {
        MainActivity activity = launch(main());
        ShadowActivity shadow = shadowOf(activity);
        // The search result comes back with code 201. Board "total" gives an empty id, the keyword
        // is form-encoded so "a b" becomes "a+b", and the event id 77 is appended.
        activity.showEventSearch("event", "77");
        // "total" (every board) leaves the board out of the search.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 201, new Intent().putExtra("search_board_id", "total")
                .putExtra("search_type", "subject").putExtra("search_txt", "a b"));
        assertEquals(START + "bbs_list.php?id=&search_type=subject&keyword=a+b&event_id=77", web(activity).getLastLoadedUrl());

        activity.showChat();
        // The chat screen answers with code 1000, and its result_str picks the page: "login" gives
        // login.php and "main" the start page.
        Intent chat = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(chat, 1000, new Intent().putExtra("result_str", "login"));
        assertEquals(START + "login.php", web(activity).getLastLoadedUrl());
        shadow.receiveResult(chat, 1000, new Intent().putExtra("result_str", "main"));
        assertEquals(START, web(activity).getLastLoadedUrl());
    }

    @Test
    public void fileChooserFillsTheSelectedImagesAndReturnsTheUploadResult() {
        MainActivity activity = launch(main());
        ShadowActivity shadow = shadowOf(activity);
        // A one-slot array lets the lambda keep the last value the callback receives.
        final Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> got[0] = value;

        web(activity).getWebChromeClient().onShowFileChooser(activity.findViewById(R.id.webview), callback, null);
        // An OK pick with one Uri fills selectedUris and starts ImageUploadActivity. Its
        // comma-separated result is split into the array handed to the callback, here with b
        // second.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        assertEquals(1, MainActivity.selectedUris.size());
        Intent upload = shadow.getNextStartedActivityForResult().intent;
        assertEquals(ImageUploadActivity.class.getName(), upload.getComponent().getClassName());
        shadow.receiveResult(upload, Activity.RESULT_OK, new Intent().putExtra("result", "file:///a.jpg,file:///b.jpg"));
        assertEquals("file:///b.jpg", got[0][1].toString());

        // Picking nothing answers the page with null and opens no upload screen.
        web(activity).getWebChromeClient().onShowFileChooser(activity.findViewById(R.id.webview), callback, null);
        // A cancelled pick carries no data.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
        assertNull(shadow.getNextStartedActivityForResult());
    }

    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.titleView)).getText().toString();
    }

    @Test
    public void leftMenuLoadsFavouritesFirstAndOpensABoard() throws Exception {
        MainActivity activity = launch(main());
        RecyclerView list = menuList(activity);
        // The default favourites start with pelvatra, then freeboard; notice is no favourite.
        assertEquals(3, list.getAdapter().getItemCount());
        // Favourites come first in their stored order, pelvatra then freeboard, and the
        // non-favourite Notice follows at row 2.
        assertEquals("Hot deals", title(list, 0));
        assertEquals("Notice", title(list, 2));

        activity.openLeftMenu(null);
        assertTrue(drawerOpen(activity));
        // Row 1 is freeboard; tapping it loads its list page and closes the drawer.
        list.getChildAt(1).findViewById(R.id.itemLayout).performClick();
        assertEquals(START + "bbs_list.php?id=freeboard", web(activity).getLastLoadedUrl());
        assertFalse(drawerOpen(activity));
    }

    @Test
    public void leftMenuEditModeSavesTheCheckedBoardsInTheirNewOrder() throws Exception {
        MainActivity activity = launch(main());
        menuList(activity);
        // Each click on checkActionView switches edit mode. The first click shows a check box on
        // every row. The second saves the checked boards in their current order as a
        // comma-separated string.
        activity.checkActionView.performClick();
        RecyclerView list = menuList(activity);
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.checkBox).getVisibility());
        // Notice joins the favourites, and is dragged to the top.
        list.getChildAt(2).findViewById(R.id.checkBox).performClick();
        menuList(activity);
        ((app.list.CheckListAdapter) list.getAdapter()).onItemMoved(2, 0);
        activity.checkActionView.performClick();
        assertEquals("notice,pelvatra,freeboard", MenuPrefs.getLeftFavoriteMenu(activity));
        assertEquals("Notice", title(menuList(activity), 0));

        // Unchecking a board drops it from the favourites.
        activity.checkActionView.performClick();
        // In the saved order row 1 is pelvatra, so unchecking it leaves notice,freeboard.
        menuList(activity).getChildAt(1).findViewById(R.id.checkBox).performClick();
        activity.checkActionView.performClick();
        assertEquals("notice,freeboard", MenuPrefs.getLeftFavoriteMenu(activity));
    }

    @Test
    public void keywordPushMarksTheLeftMenuButtonUntilTheHistoryIsSeen() throws Exception {
        StandInSite.start();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, main()).setup();
        TextView button = main.get().findViewById(R.id.keyword_alarm);
        assertEquals("키워드 알림", button.getText().toString());

        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("sender@fcm.example")
                .setMessageId("m-1").addData("type", "keyword_alarm").addData("keyword", "gpu").addData("title", "GPU sale").build());
        SharedPreferences prefs = main.get().prefs;
        for (int i = 0; i < 100 && !prefs.getBoolean("ppom_keyword_new", false); i++) Thread.sleep(20);
        main.get().openLeftMenu(null);
        assertTrue(drawerOpen(main.get()));
        assertEquals("키워드 알림 N", button.getText().toString());

        button.performClick();
        // Pausing MainActivity lets its later resume read the flag again, after the history screen
        // has been opened from the intent the button started.
        main.pause();
        ObdeNiaActivity history = Robolectric.buildActivity(ObdeNiaActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        RecyclerView rows = history.findViewById(R.id.obdenia_recycleview);
        // Waits until the history list has loaded its rows and ppom_keyword_new has been cleared,
        // up to 500 rounds of 10 ms.
        for (int i = 0; i < 500 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() < 2 || prefs.getBoolean("ppom_keyword_new", false)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, rows.getAdapter().getItemCount()); // the stored row and the list's footer
        main.resume();
        // Once resumed with the flag cleared, the label drops the N mark.
        assertEquals("키워드 알림", button.getText().toString());
    }
}
