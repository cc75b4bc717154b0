/*
 * Hosts the site in a WebView and wires the screen around it. onCreate sets up the WebView, its
 * JavaScript bridge and app cookies, and gives the bottom-bar buttons one NavClickListener. It
 * then loads the board menu on a worker thread and opens the URL an intent carries, or else the
 * start page. Search, chat, file choosing and image upload run as child activities whose answers
 * come back through onActivityResult. There they are told apart first by result code, then by
 * request code. The static selectedUris and loadingProgress are shared with other screens and with
 * the page callbacks.
 */
package com.pelvatra.android;

import app.dialog.AppConfig;
import app.dialog.FormatUtil;
import app.dialog.Logger;
import app.dialog.WebPopup;
import app.list.CheckListAdapter;
import app.list.DragStartListener;
import app.list.SwipeDragCallback;
import app.model.MenuItem2;
import app.model.MenuItemSink;
import app.pelvatra.api.MenuPrefs;
import app.pelvatra.api.ServerUtil;
import app.pelvatra.api.WebUtil;
import app.task.SignInTask;

import callbacks.MenuCallback;

import menu.MenuFactory;
import menu.NavClickListener;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main web screen: the site in a WebView with the JS bridge, the left board menu and the
 * bottom bar (NavClickListener).
 */
public class MainActivity extends AppCompatActivity implements DragStartListener {
    /**
     * Start page of mobile mode; onPageFinished also tests loaded URLs against it to set
     * startPageShown.
     */
    public static final String MOBILE_START_URL = "https://m.community.example/new/";
    public static final String PC_START_URL = "https://www.community.example/?ismobile=1";
    /**
     * Search and chat answers are recognised by their result codes 201 and 1000, which are checked
     * before these request codes.
     */
    static final int REQUEST_FILE_CHOOSER = 44;
    static final int REQUEST_IMAGE_UPLOAD = 45;
    static final int REQUEST_SEARCH = 200;
    static final int REQUEST_CHAT = 1001;

    /** Images picked for the page's file chooser; ImageUploadActivity and CropGalleryFragment show them. */
    public static ArrayList<Uri> selectedUris = new ArrayList<>();
    /** The page's load progress: positive while a page loads, 0 when nothing loads. */
    public static int loadingProgress = 0;

    /**
     * Default shared preferences, read here for the search history and the keyword-alarm flag.
     */
    public SharedPreferences prefs;
    public boolean hasEmbeddedMedia = false;
    public TextView checkActionView;
    private TextView keywordAlarmView;
    /** True while the start page is shown. */
    public boolean startPageShown = false;
    /** The PC-mode setting as last read. */
    public boolean pcMode = false;
    /** The mode the start page was last loaded in. */
    public boolean startPagePcMode = false;
    /** The newest app version the site reports; settings shows it. */
    public String newestVersion = null;

    private WebView webView;
    private DrawerLayout drawerLayout;
    private View loadingBar;
    private View loadingClose;
    private CheckListAdapter menuAdapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * The left menu's rows, the same list the adapter holds; it is only changed in place with
     * clear and addAll, so the adapter keeps seeing it.
     */
    private final List<MenuItem2> menuItems = new ArrayList<>();
    /**
     * Flipped by the check-action button; while true, rows can be ticked as favourites.
     */
    private boolean menuEditMode = false;
    /**
     * The page's pending file-chooser request; WebView expects one onReceiveValue per request, so
     * sendFileChooserResult answers it once and clears it.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Set only by showEventSearch and cleared by showSearch; loadSearch appends it as event_id
     * when not blank.
     */
    private String eventId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.main_activity);
        setSupportActionBar(findViewById(R.id.toolbar));

        webView = findViewById(R.id.webview);
        drawerLayout = findViewById(R.id.drawer_layout);
        loadingBar = findViewById(R.id.nav_loading_done);
        loadingClose = findViewById(R.id.nav_loading_close);
        checkActionView = findViewById(R.id.check_action);
        keywordAlarmView = findViewById(R.id.keyword_alarm);

        // Must run before NavClickListener and the menu adapter receive the WebView and before any
        // load, so the bridge, clients and cookies are already in place.
        initWebView();

        NavClickListener navClickListener = new NavClickListener(this, webView, findViewById(R.id.web_container), drawerLayout, findViewById(R.id.left_menu_header));
        // All ten bottom-bar and loading controls share one listener instance.
        for (int id : new int[]{R.id.nav_loading_done, R.id.nav_loading_close, R.id.nav_back, R.id.nav_home, R.id.nav_menu,
                R.id.nav_search, R.id.nav_comment_list, R.id.nav_next, R.id.nav_gateway, R.id.nav_setting}) {
            findViewById(id).setOnClickListener(navClickListener);
        }

        initLeftMenu();

        // The start page loads only when the launch intent carries no URL, so a deep link or push
        // does not load the start page first.
        if (!handleIntent(getIntent())) loadStartPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the keyword flag each time the screen returns, so a change made while another
        // screen was open shows.
        showKeywordMark();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent; if it carries no URL, the page
        // already shown stays.
        setIntent(intent);
        handleIntent(intent);
    }

    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Pages that declare no charset are read as EUC-KR.
        webSettings.setDefaultTextEncodingName("EUC-KR");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Exposes the bridge to page scripts as window.HTMLOUT; onPageFinished calls its getHtml
        // with each page's HTML.
        webView.addJavascriptInterface(new JavaScriptInterfaceSecured(this, webView), "HTMLOUT");
        webView.setWebViewClient(new MainWebViewClient());
        webView.setWebChromeClient(new MainWebChromeClient());

        WebUtil.CookieHelper.getSyncManager(this);
        WebUtil.CookieHelper.setCookie("ppombrowser=true");
        WebUtil.CookieHelper.setCookie("app_type=Android");
        // app_version drops the dots, so 1.2.3 becomes 123, while app_version_str keeps the name
        // as it is.
        WebUtil.CookieHelper.setCookie("app_version=" + WebUtil.getAppVersionName(getBaseContext()).replace(".", ""));
        WebUtil.CookieHelper.setCookie("app_version_str=" + WebUtil.getAppVersionName(getBaseContext()));
    }

    /** Loads the mobile or the PC start page by pref_pcmode. */
    void loadStartPage() {
        // pcMode is refreshed from the setting here, and startPagePcMode records which mode this
        // load used.
        pcMode = MenuPrefs.isPcMode(this);
        // The agent is set before loadUrl so the first request already carries the one matching
        // the mode.
        webView.getSettings().setUserAgentString(pcMode ? WebUtil.UserAgentHelper.buildPcUserAgent(this) : WebUtil.UserAgentHelper.buildWebViewUserAgent(this));
        webView.loadUrl(pcMode ? PC_START_URL : MOBILE_START_URL);
        startPagePcMode = pcMode;
    }

    /** Loads a URL another part sent; false when the intent carries none. */
    private boolean handleIntent(Intent intent) {
        if (intent == null) return false;
        String url = null;
        // Checked in order, first match wins: an OPEN_URL flag with a url extra, then the OPEN_URL
        // action or extra, then a deep link, then the memo flag.
        if (intent.getBooleanExtra("OPEN_URL", false)) {
            url = intent.getStringExtra("url");
        } else if ("com.pelvatra.andorid.OPEN_URL".equals(intent.getAction()) || intent.hasExtra("com.pelvatra.andorid.OPEN_URL")) {
            url = intent.getStringExtra("com.pelvatra.andorid.OPEN_URL");
        } else if (intent.getBooleanExtra("from_deep_link", false)) {
            url = intent.getStringExtra("deep_link_data");
        } else if (intent.getBooleanExtra("OPEN_MEMO", false)) {
            url = "https://m.community.example/new/memo_list.php";
        }
        Logger.logDebug("handleIntent, url : " + url);
        // When FormatUtil.isBlank accepts the url, nothing loads and false goes back, so onCreate
        // falls back to the start page.
        if (FormatUtil.isBlank(url)) return false;
        webView.loadUrl(url);
        return true;
    }

    /** Sets the loading state for a URL; "null" means nothing is loading. */
    public void setLoading(String url) {
        // Null or the text null ends loading and resets progress to 0. A new load lifts progress
        // from 0 to 1 so onProgressChanged starts tracking it, for example 1 then 40. A load
        // already counted keeps its value.
        boolean loading = url != null && !"null".equals(url);
        if (!loading) loadingProgress = 0;
        else if (loadingProgress <= 0) loadingProgress = 1;
        loadingBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        loadingClose.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /** True while the network-error page shows. */
    public boolean isNetworkErrorPage() {
        String url = webView.getUrl();
        // The network-error pages are local asset files whose names start with network_, loaded by
        // onReceivedError.
        return url != null && url.startsWith("file:///android_asset/network_");
    }

    /** The bar's left-menu button. */
    public void showLeftMenu() {
        openLeftMenu(findViewById(R.id.toolbar));
    }

    /** The bar's search button. */
    public void showSearch() {
        showSearch("");
    }

    public void openLeftMenu(View view) {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void onMenuItemOpened() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public void showChat() {
        startActivityForResult(new Intent(this, PpomChatActivity.class), REQUEST_CHAT);
    }

    public void showSearch(String searchType) {
        eventId = null;
        // The board id is the id query parameter of the current page. With no page loaded, it is
        // read from the mobile start URL, which has none, so it is null and openSearch sends an
        // empty id. Clearing eventId first keeps an earlier event search out of this one.
        openSearch(Uri.parse(FormatUtil.isBlank(webView.getUrl()) ? MOBILE_START_URL : webView.getUrl()).getQueryParameter("id"), searchType, "N");
    }

    public void showEventSearch(String boardId, String eventId) {
        this.eventId = eventId;
        openSearch(boardId, "", "Y");
    }

    private void openSearch(String boardId, String searchType, String mode) {
        ArrayList<String> history = new ArrayList<>();
        try {
            // History is a JSON array of strings; unparsable text is logged and leaves only what
            // was read before the error.
            org.json.JSONArray array = new org.json.JSONArray(prefs.getString("pref_search_list_history", "[]"));
            for (int i = 0; i < array.length(); i++) history.add(array.getString(i));
        } catch (org.json.JSONException e) {
            Logger.logException(e);
        }
        ArrayList<String> boards = new ArrayList<>();
        // Each board is passed as id||title, so id x with title Y becomes x||Y.
        for (MenuItem2 item : menuItems) boards.add(item.getId() + "||" + item.getTitle());

        Intent intent = new Intent(this, SearchActivity.class);
        intent.putStringArrayListExtra("search_list", history);
        intent.putStringArrayListExtra("menu_list", boards);
        intent.putExtra("search_board_id", boardId == null ? "" : boardId);
        intent.putExtra("search_type", searchType == null ? "" : searchType);
        // Y marks an event search, N a normal one.
        intent.putExtra("mode", mode);
        startActivityForResult(intent, REQUEST_SEARCH);
    }

    /** Loads the search SearchActivity returned (result 201). */
    void loadSearch(String boardId, String searchType, String keyword) {
        String url;
        try {
            // The total board is sent as an empty id, and only the keyword is URL-encoded: board
            // total, type subject and keyword a b give an empty id, search_type=subject and
            // keyword=a+b.
            url = "https://m.community.example/new/bbs_list.php?id=" + ("total".equals(boardId) ? "" : boardId)
                    + "&search_type=" + searchType + "&keyword=" + URLEncoder.encode(keyword == null ? "" : keyword, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is always present in Java, so this branch does not run; if it did, nothing
            // would load.
            return;
        }
        // Only an event search started by showEventSearch adds event_id.
        if (!FormatUtil.isBlank(eventId)) url += "&event_id=" + eventId;
        webView.loadUrl(url);
    }

    /** Signs in with the social account the page sent, stores it, closes the popup and reloads. */
    public void applySocialAccount(final WebPopup popup) {
        // The social type and info saved earlier in AppConfig are the sign-in's inputs; they are
        // empty strings if none were saved.
        final String socialGb = AppConfig.getInstance().getSocialGb(this);
        final String socialInfo = AppConfig.getInstance().getSocialInfo(this);
        SignInTask task = new SignInTask();
        task.addListener(new MenuCallback() {
            @Override
            public void onSignInResult(String userId, String password, String socialType, String info, String sessionId, MenuItemSink user) {
                // A non-blank session id counts as signed in; the popup closes and the page
                // reloads either way, so a failed sign-in still shows the site's current state.
                boolean ok = !FormatUtil.isBlank(sessionId);
                AppConfig.getInstance().setLoggedIn(MainActivity.this, ok);
                if (popup != null) popup.closePopup();
                webView.reload();
            }
        });
        // Passes two empty strings, the /new/ path, the app version, then the social type and
        // info.
        task.execute("", "", "/new/", WebUtil.getAppVersionName(this), socialGb, socialInfo);
    }

    /** A page of the popup reached the site's main page: load it here. */
    public void onReturnToMain(String url) {
        // The given URL is not loaded; the start page for the current PC-mode setting loads
        // instead.
        loadStartPage();
    }

    public boolean isLimitAdTrackingEnabled() {
        try {
            // Any failure, including a call on the main thread, which the library rejects, is
            // logged and reads as not limited.
            return AdvertisingIdClient.getAdvertisingIdInfo(this).isLimitAdTrackingEnabled();
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }
    }

    public String getAdvertisingId() {
        try {
            // Any failure is logged and gives an empty id.
            return AdvertisingIdClient.getAdvertisingIdInfo(this).getId();
        } catch (Exception e) {
            Logger.logException(e);
            return "";
        }
    }

    // ---- left menu

    private void initLeftMenu() {
        RecyclerView list = findViewById(R.id.left_menu_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the same menuItems list, so changes made to it show after refresh.
        menuAdapter = new CheckListAdapter(this, menuItems, webView, this);
        list.setAdapter(menuAdapter);
        // Swipes and drags go through the adapter; onStartDrag lets a row start a drag in this
        // helper.
        itemTouchHelper = new ItemTouchHelper(new SwipeDragCallback(menuAdapter));
        itemTouchHelper.attachToRecyclerView(list);
        checkActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenuEditMode(!menuEditMode);
            }
        });
        keywordAlarmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ObdeNiaActivity.class));
            }
        });
        // Opening the drawer re-reads the keyword flag, as onResume does.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                showKeywordMark();
            }
        });
        // Reads the menu XML off the main thread; a null stream gives an empty menu. The shared
        // list is only changed on the UI thread, so the adapter never sees it half replaced.
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream in = ServerUtil.getLeftMenuXml(MainActivity.this);
                final List<MenuItem2> loaded = in == null ? new ArrayList<MenuItem2>() : MenuFactory.loadMenus(in);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        menuItems.clear();
                        menuItems.addAll(orderByFavorites(loaded));
                        menuAdapter.refresh();
                    }
                });
            }
        }).start();
    }

    /** Marks the keyword-alarm button while a keyword push is new (ppom_keyword_new). */
    private void showKeywordMark() {
        // Reads ppom_keyword_new, which counts as false when unset, to choose between the two
        // labels.
        keywordAlarmView.setText(prefs.getBoolean("ppom_keyword_new", false) ? R.string.left_menu_keyword_new : R.string.left_menu_keyword);
    }

    /** Favourite boards first, in their stored order, then the rest in the site's order. */
    private List<MenuItem2> orderByFavorites(List<MenuItem2> items) {
        // Favourites come from a comma-separated pref, so b,a over items a,b,c gives b,a,c, and
        // unmatched items keep the site's order. contains compares instances, since MenuItem2 has
        // no equals of its own, so repeated ids still add each item once.
        List<MenuItem2> ordered = new ArrayList<>();
        List<String> favorites = Arrays.asList(MenuPrefs.getLeftFavoriteMenu(this).split(","));
        for (String id : favorites) {
            for (MenuItem2 item : items) {
                if (id.equals(item.getId()) && !ordered.contains(item)) ordered.add(item);
            }
        }
        for (MenuItem2 item : items) {
            if (!ordered.contains(item)) ordered.add(item);
        }
        return ordered;
    }

    /** Edit mode checks the favourites; leaving it saves the checked boards in their order. */
    void setMenuEditMode(boolean editMode) {
        if (editMode) {
            // Ticks each row whose id is in the stored list and unticks the rest.
            List<String> favorites = Arrays.asList(MenuPrefs.getLeftFavoriteMenu(this).split(","));
            for (MenuItem2 item : menuItems) item.checked = favorites.contains(item.getId());
        } else {
            List<MenuItem2> checked = new ArrayList<>();
            for (MenuItem2 item : menuItems) if (item.checked) checked.add(item);
            // Saves the ticked rows in their current order, which drags may have changed. The save
            // must come before orderByFavorites, which reads the favourites back from MenuPrefs.
            MenuPrefs.saveLeftFavoriteMenu(this, checked);
            List<MenuItem2> ordered = orderByFavorites(new ArrayList<>(menuItems));
            menuItems.clear();
            menuItems.addAll(ordered);
        }
        menuEditMode = editMode;
        // The adapter's mode and the button label follow only after the list is settled.
        menuAdapter.setCheckMode(editMode);
        menuAdapter.refresh();
        checkActionView.setText(editMode ? R.string.left_menu_save : R.string.left_menu_edit);
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // The adapter received this activity as its DragStartListener; drags start in the shared
        // ItemTouchHelper.
        itemTouchHelper.startDrag(viewHolder);
    }

    // ---- results

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.logDebug("onActivityResult, requestCode=" + requestCode + " resultCode=" + resultCode);
        // Result codes are checked before request codes: 201 is a search to load and 1000 asks for
        // login or the main page, whatever activity sent it.
        if (resultCode == 201 && data != null) {
            loadSearch(data.getStringExtra("search_board_id"), data.getStringExtra("search_type"), data.getStringExtra("search_txt"));
        } else if (resultCode == 1000 && data != null) {
            String result = data.getStringExtra("result_str");
            // Other result_str values are ignored.
            if ("login".equals(result)) webView.loadUrl("https://m.community.example/new/login.php");
            else if ("main".equals(result)) loadStartPage();
        } else if (requestCode == REQUEST_FILE_CHOOSER) {
            // Earlier picks are cleared first; several picks arrive as ClipData, a single one
            // through getData.
            selectedUris.clear();
            if (resultCode == Activity.RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) selectedUris.add(data.getClipData().getItemAt(i).getUri());
                } else if (data.getData() != null) {
                    selectedUris.add(data.getData());
                }
            }
            // Nothing picked, or a cancel, answers the page with null at once; otherwise
            // ImageUploadActivity works on selectedUris before the answer goes back.
            if (selectedUris.isEmpty()) {
                sendFileChooserResult(null);
            } else {
                startActivityForResult(new Intent(this, ImageUploadActivity.class), REQUEST_IMAGE_UPLOAD);
            }
        } else if (requestCode == REQUEST_IMAGE_UPLOAD) {
            // The result is a comma-separated list of URIs, so two parts give a two-element array;
            // a cancel or blank result sends null, which WebView treats as cancelled.
            String result = data == null ? null : data.getStringExtra("result");
            Uri[] uris = null;
            if (resultCode == Activity.RESULT_OK && !FormatUtil.isBlank(result)) {
                String[] parts = result.split(",");
                uris = new Uri[parts.length];
                for (int i = 0; i < parts.length; i++) uris[i] = Uri.parse(parts[i]);
            }
            sendFileChooserResult(uris);
        }
    }

    /**
     * Answers at most once: the callback is cleared after use, so a second call does nothing.
     */
    private void sendFileChooserResult(Uri[] uris) {
        if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(uris);
        fileChooserCallback = null;
    }

    public class MainWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress is tracked only while setLoading has marked a load, and 100 is never
            // stored; onPageFinished resets it to 0 instead.
            if (loadingProgress > 0 && newProgress < 100) loadingProgress = newProgress;
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The activity title follows each page's title.
            setTitle(title);
            super.onReceivedTitle(view, title);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Any request still waiting is answered with null first, so it is not left open when
            // this one replaces it.
            sendFileChooserResult(null);
            fileChooserCallback = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // Images only, several at once; the answer comes back under REQUEST_FILE_CHOOSER.
            i.setType("image/*");
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_CHOOSER);
            // True tells WebView this activity handles the chooser and will answer the callback.
            return true;
        }
    }

    public class MainWebViewClient extends WebViewClient {

        /** The bookmark list's ordering mode, asked for by the page through the bridge. */
        public void startBookmarkOrdering() {
            // Loads the bookmark list in ordering mode in this activity's WebView.
            webView.loadUrl("https://m.community.example/new/bookmark_list.php?ordering=Y");
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A null URL here would read as nothing loading.
            setLoading(url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The text null is setLoading's sign that loading is done.
            setLoading("null");
            // The start page is the mobile start URL with a path of exactly /new/, queries
            // allowed, or exactly the PC start URL. A /new/ page with a query counts; a board list
            // under /new/ does not.
            startPageShown = url != null && (url.startsWith(MOBILE_START_URL) && Uri.parse(url).getPath().equals("/new/") || url.equals(PC_START_URL));
            // Runs page script that hands the inner HTML of the html element to the bridge's
            // getHtml.
            view.loadUrl("javascript:window.HTMLOUT.getHtml(document.getElementsByTagName('html')[0].innerHTML);");
            // Cookies the page set are flushed after every load.
            WebUtil.CookieHelper.syncCookies();
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only host-lookup and connect failures swap in the local error page, dark or light by
            // theme; other errors leave WebView's own page.
            if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT) {
                view.loadUrl(MenuPrefs.isDarkTheme(MainActivity.this) ? "file:///android_asset/network_fail_dark.html" : "file:///android_asset/network_fail.html");
            }
        }
    }
}
