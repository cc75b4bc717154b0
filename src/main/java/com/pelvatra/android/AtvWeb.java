/*
 * Hosts a WebView that shows the address passed in the launching intent and decides where each
 * navigation goes. onCreate reads the extras, finds the views, then initWebView sets up settings,
 * the script bridge, clients and cookies before the first loadPage call. AppWebViewClient keeps
 * currentUrl and the title in sync as pages start, and routes navigations in
 * shouldOverrideUrlLoading to other apps, a download task or MainActivity, or back to the WebView.
 * AppWebChromeClient shows script dialogs natively and starts pickers whose callbacks wait in
 * fields until onActivityResult answers them by request code.
 */
package com.pelvatra.android;

import app.pelvatra.api.FileSelectionBridge;
import app.pelvatra.api.MenuPrefs;
import app.pelvatra.api.WebUtil;

import app.task.FileDownloadTask;

import app.dialog.DialogHelper;
import app.dialog.Logger;
import app.dialog.StringUtil;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Browser;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Map;

import app.listener.DialogClickListener;

public class AtvWeb extends Activity {

    /**
     * Title bar text view; onPageStarted looks it up again if it is still null when a page starts.
     */
    private TextView titleView = null;
    private WebView webView = null;
    private ImageButton closeButton = null;
    private ImageButton copyUrlButton = null;
    /**
     * Start address from the KEY_BUNDLE_URL extra; onCreate finishes the activity before any setup
     * when it is blank.
     */
    private String url = "";
    /**
     * Taken from KEY_TYPE with a default of 1; only the value 2 fills in the title and currentUrl
     * before the first load.
     */
    private int type = -1;

    /**
     * Single-Uri callback stored by openFileChooser and answered once, then cleared, when request
     * code 4 returns.
     */
    private ValueCallback uploadMessage;
    /**
     * Uri-array callback stored by onShowFileChooser and answered once, then cleared, when request
     * code 44 returns.
     */
    private ValueCallback fileChooserCallback;

    private CookieSyncManager cookieSyncManager;
    private CookieManager cookieManager;

    /**
     * Set in onCreate for type 2 and on every onPageStarted, redirects included; the copy button
     * copies this value, not the original extra.
     */
    private String currentUrl = ""; // 현재 로딩중인 최종 url

    /**
     * Called last in onCreate, after the buttons have been found, so neither reference is null
     * here.
     */
    private void setupListeners() {

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Returns result code 1234 with the launching intent; the close-popup navigation
                // in shouldOverrideUrlLoading returns the same pair.
                setResult(1234, getIntent());
                finish();
            }
        });

        copyUrlButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final DialogHelper dialogHelper = new DialogHelper();
                // 복사하기
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText("copied url", currentUrl));
                dialogHelper.showAlertButtons(v.getContext(), "URL이 복사되었습니다.", false, "완료");
            }
        });
    }

    /**
     * Runs once from onCreate; settings, the script bridge, both clients and the cookies are all
     * in place before loadPage starts the first request.
     */
    private void initWebView() {

        // Init WebView Settting
        Logger.logDebug("AtvWeb, initWebview");

        WebSettings webSettings = webView.getSettings();
        // Compatibility mode lets an https page load some http subresources instead of blocking
        // all of them.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // File URLs are closed to pages; showNetworkErrorPage still works because android_asset
        // URLs are not covered by the file-access setting.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(false);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Used only for pages whose charset is not declared.
        webSettings.setDefaultTextEncodingName("EUC-KR");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSavePassword(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // Font, Image Loading Priority 설정
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // With multiple windows off, a window.open or target=_blank link loads in this same
        // WebView.
        webSettings.setSupportMultipleWindows(false);

        // 사용해야 확대/축소 UI가 나옴
        webSettings.setSupportZoom(true);

        // WebView의 Cache 설정
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Add interface for WebView
        webView.addJavascriptInterface(new JavaScriptInterfaceSecured(this, webView), "HTMLOUT");

        webView.setWebViewClient(new AppWebViewClient());
        webView.setWebChromeClient(new AppWebChromeClient());

        cookieSyncManager = WebUtil.CookieHelper.getSyncManager(this);
        cookieManager = WebUtil.CookieHelper.getCookieManager();

        // Marks requests as coming from the app; for a version name such as 1.2.3, app_version
        // becomes 123 while app_version_str keeps 1.2.3.
        WebUtil.CookieHelper.setCookie("ppombrowser=true");
        WebUtil.CookieHelper.setCookie("app_type=Android");
        WebUtil.CookieHelper.setCookie("app_version=" + WebUtil.getAppVersionName(getBaseContext()).replace(".", ""));
        WebUtil.CookieHelper.setCookie("app_version_str=" + WebUtil.getAppVersionName(getBaseContext()));

        // WebView 설정
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        Logger.logDebug("loadUrl, mUrl : " + url);
        // Loaded last so the first request already carries the cookies and goes through both
        // clients.
        loadPage(url);
    }

    /**
     * Caps a title at 42 characters: a 50-character address becomes its first 39 characters plus
     * "...", while one of exactly 40 is returned unchanged; the argument must not be null.
     */
    static String abbreviateUrl(String url) {

        if (url.length() > 40) {
            return url.substring(0, 39).concat("...");
        }
        return url;
    }

    /**
     * Gives the inner client classes and helpers the activity itself as their Context.
     */
    public Context getContext() {

        return this;
    }

    /**
     * Returns false without loading when the WebView does not exist yet; otherwise it loads the
     * dark or light bundled error page to match the theme. onPageStarted recognises both pages and
     * leaves the title alone.
     */
    public boolean showNetworkErrorPage() {

        if (webView == null) {
            return false;
        }

        String strLoadUrl = MenuPrefs.isDarkTheme(getContext()) ? "file:///android_asset/network_data_fail_dark.html" : "file:///android_asset/network_data_fail.html";
        webView.loadUrl(strLoadUrl);
        return true;
    }

    /**
     * A blank address, the two shopping host prefixes, or an address ending in ismobile get a user
     * agent chosen from the PC-mode preference, a stopped current load and a Referer header. Every
     * other address is loaded plainly with the agent left as it was.
     */
    public void loadPage(String url) {

        Logger.logDebug("loadUrl, url : " + url);
        if (webView == null) return;

        if (StringUtil.isBlank(url)
                || url.startsWith("https://m.shopping.example")
                || url.startsWith("http://www.shopping.example")
                || url.endsWith("ismobile")
        ) {
            boolean bPCVersion = MenuPrefs.isPcMode(getContext());
            webView.getSettings().setUserAgentString(bPCVersion ? WebUtil.UserAgentHelper.buildPcUserAgent(getContext()) : WebUtil.UserAgentHelper.buildWebViewUserAgent(getContext()));
            // Stops any load in progress so the new user agent applies to a fresh request rather
            // than one already in flight.
            webView.stopLoading();
            Map<String, String> extraHeaders = WebUtil.UserAgentHelper.getExtraHeaders();
            extraHeaders.put("Referer", "http://www.shopping.example");
            webView.loadUrl(url, extraHeaders);
        } else {

            webView.loadUrl(url);
        }
    }

    /**
     * Picker results come back here, and the request code selects which pending callback or bridge
     * receives the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        Logger.logDebug("requestCode=" + requestCode + " resultCode=" + resultCode + " intent data=" + intent);

        Uri selectedUri;

        // Request 4 answers the single-Uri callback; a cancel or a missing intent delivers null so
        // the page's pick still completes.
        if (requestCode == 4) {

            if (uploadMessage == null) return;
            selectedUri = null;
            if (intent != null && resultCode == Activity.RESULT_OK) {

                selectedUri = intent.getData();
            }
            Logger.logDebug("FILECHOOSER uri=" + selectedUri);
            uploadMessage.onReceiveValue(selectedUri);
            // Cleared so a later result with the same code cannot answer an already used callback.
            uploadMessage = null;

        } else if (requestCode == 44) {

            if (fileChooserCallback == null) return;
            // parseResult turns the result into a Uri array, or null on cancel, matching what the
            // WebView expects.
            fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            fileChooserCallback = null;

        } else if (requestCode == 3001) {

            selectedUri = null;
            if (intent != null && resultCode == Activity.RESULT_OK) {

                selectedUri = intent.getData();
            }
            // A final copy is needed for the anonymous Runnable to capture the value.
            final Uri uri = selectedUri;
            Logger.logDebug("FILECHOOSER uri=" + uri);
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    FileSelectionBridge fileSelectionBridge = FileSelectionBridge.getInstance(getContext(), webView);
                    fileSelectionBridge.updateSelectedFile(uri);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {

        Logger.logDebug("onBackPressed");

        // Walks back through the page history first; only when none is left does the default back
        // action close the activity.
        if (webView.canGoBack()) {

            webView.goBack();
        } else {

            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Called before super.onCreate to turn off the opening transition animation.
        overridePendingTransition(0, 0);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.atv_web);

        titleView = findViewById(R.id.titlebar);
        webView = findViewById(R.id.webview);
        closeButton = findViewById(R.id.close);
        copyUrlButton = findViewById(R.id.copy_url);

        Logger.logIntent(getIntent());

        url = getIntent().getStringExtra("KEY_BUNDLE_URL");
        type = getIntent().getIntExtra("KEY_TYPE", 1);

        // The return stops onCreate here, so initWebView never runs with a blank address.
        if (StringUtil.isBlank(url)) {

            DialogHelper.showToast(getApplication(), "유효한 접근이 아닙니다.");
            finish();
            return;
        }

        switch (type) {

            case 2:

                currentUrl = url;
                titleView.setText(currentUrl);
                // Overwrites the previous setText, so the title shows the abbreviated form while
                // currentUrl keeps the full address.
                titleView.setText(abbreviateUrl(url));
                break;
        }

        // initWebView finds webView already assigned above; setupListeners follows once the page
        // load has been started.
        initWebView();
        setupListeners();
    }

    /**
     * Turns script dialogs into app dialogs and starts the file pickers that onActivityResult
     * later answers.
     */
    public class AppWebChromeClient extends WebChromeClient {

        /**
         * Returning true tells the WebView the alert is handled, so the page's script waits until
         * the listener calls confirm or cancel; button index 1 confirms and any other index
         * cancels.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

            Logger.logError("onJsAlert : url : " + url);
            Logger.logError("onJsAlert : message : " + message);

            DialogHelper dialogHelper = new DialogHelper();
            dialogHelper.showAlertWithCancel(getContext(), message, false);
            dialogHelper.setListener(new DialogClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == 1) {

                        result.confirm();
                    } else {

                        result.cancel();
                    }
                }
            });
            return true;
        }

        /**
         * Same pattern as onJsAlert but with two buttons; index 1 makes the script's confirm()
         * return true and any other index makes it return false.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

            Logger.logError("onJsConfirm : url : " + url);
            Logger.logError("onJsConfirm : message : " + message);

            DialogHelper dialogHelper = new DialogHelper();
            dialogHelper.showAlertButtons(getContext(), message, false, "확인", "취소");
            dialogHelper.setListener(new DialogClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == 1) {

                        result.confirm();
                    } else {

                        result.cancel();
                    }
                }
            });
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {

            Logger.logDebug("PPOMWebChromeClient, onReceivedTitle : " + title);

            super.onReceivedTitle(view, title);
        }

        /**
         * A still-pending callback is answered with null before it is replaced, so the earlier
         * request does not hang. Any openable file type is offered, the result returns under code
         * 44, and true means the app owns the callback.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {

            Logger.logDebug("onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)");

            if (fileChooserCallback != null) {

                fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = null;
            }

            fileChooserCallback = filePathCallback;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, "File Chooser"), 44);
            return true;
        }

        /**
         * Stores the single-Uri callback, replacing any earlier one, and opens a picker for any
         * openable type that returns under request code 4.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            Logger.logDebug("openFileChooser(ValueCallback<Uri> uploadMsg)");

            uploadMessage = uploadMsg;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(Intent.createChooser(i, getResources().getString(R.string.atv_sub_file_chooser_title)), 4);
        }

        /**
         * acceptType is ignored, so the picker still offers every type.
         */
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType) {

            Logger.logDebug("openFileChooser(ValueCallback<Uri> uploadFile, String acceptType)");

            openFileChooser(uploadFile);
        }

        /**
         * acceptType and capture are ignored; this forwards through the two-argument overload to
         * the same picker.
         */
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

            Logger.logDebug("openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)");

            openFileChooser(uploadMsg, acceptType);
        }
    }

    public class AppWebViewClient extends WebViewClient {


        /**
         * Resends the form data at once, without asking the user, whenever the WebView reports a
         * form resubmission.
         */
        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {

            Logger.logDebug("AtvWeb, onFormResubmission()");
            resend.sendToTarget();
        }

        // 웹페이지 로딩 완료 이벤트 발생
        @Override
        public void onPageFinished(WebView view, String url) {

            Logger.logDebug("AtvWeb, onPagefinished(), url : " + url);

            // Runs after every finished page, bundled error pages included, passing the html
            // element's inner markup to the HTMLOUT bridge.
            view.loadUrl("javascript:window.HTMLOUT.getHtml(document.getElementsByTagName('html')[0].innerHTML);");


            // Syncs after each page so cookies set during the load persist.
            WebUtil.CookieHelper.syncCookies();

            super.onPageFinished(view, url);
        }

        // 웹페이지 로딩 시작 이벤트 발생
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            Logger.logDebug("AtvWeb, onPageStarted(), url : " + url);

            // Updated at load start, so currentUrl follows redirects and in-page navigations, not
            // just the first address.
            currentUrl = url;
            if (titleView == null) {
                titleView = findViewById(R.id.titlebar);
            }

            // On the four bundled error pages the title is left as it was, so it keeps showing the
            // address that failed.
            if (url != null && (url.startsWith("file:///android_asset/network_data_fail.html") || url.startsWith("file:///android_asset/network_fail.html") || url.startsWith("file:///android_asset/network_fail_dark.html") || url.startsWith("file:///android_asset/network_data_fail_dark.html"))) {

                Logger.logDebug("AtvWeb, onPageStarted(), url : " + url + " [network error]");
            } else {

                titleView.setText(abbreviateUrl(url));
            }

            super.onPageStarted(view, url, favicon);
        }

        // 웹페이지 로딩 에러
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            Logger.logDebug("AtvWeb, onReceivedError, errorCode : " + errorCode);
            Logger.logDebug("AtvWeb, onReceivedError, description : " + description);
            Logger.logDebug("AtvWeb, onReceivedError, failingUrl : " + failingUrl);

            super.onReceivedError(view, errorCode, description, failingUrl);
            try {

                // Only host-lookup and connection failures swap in the bundled error page; every
                // other error code is only logged.
                switch (errorCode) {

                    case ERROR_HOST_LOOKUP:
                    case ERROR_CONNECT:
                        showNetworkErrorPage();
                        break;

                    default:
                        Logger.logInfo("AtvWeb, what error " + errorCode);
                }
            } catch (Exception e) {

                Logger.logException(e);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            Logger.logDebug("AtvWeb, shouldOverrideUrlLoading() url = " + url);

            Uri link = Uri.parse(url);
            String path = link.getPath();
            Logger.logDebug("path : " + path);

            String host = link.getHost();
            Logger.logDebug("host : " + host);

            // Address prefixes that the branches below compare against with startsWith.
            String closePopupUrl = "https://shoppingclosedomain.example/new/close_popup_app";
            String facebookMobileUrl = "http://m.facebook.com";
            String facebookMobileSecureUrl = "https://m.facebook.com";
            String facebookClosePopupUrl = "http://www.facebook.com/plugins/close_popup.php";
            String facebookClosePopupSecureUrl = "https://www.facebook.com/plugins/close_popup.php";
            String niceCheckplusUrl = "https://nice.checkplus.co.kr";
            String vnoCertUrl = "https://cert.vno.co.kr";

            // The close-popup address ends the screen with the same 1234 result as the close
            // button.
            if (url != null && url.startsWith(closePopupUrl)) {

                setResult(1234, getIntent());
                finish();
                return true;
            } else if (url.startsWith(facebookMobileUrl) || url.startsWith(facebookMobileSecureUrl) || url.startsWith(facebookClosePopupUrl) || url.startsWith(facebookClosePopupSecureUrl) || url.startsWith(niceCheckplusUrl) || url.startsWith(vnoCertUrl)) {

                // These login and identity-check pages stay inside this WebView.
                return false;
            } else if (url.startsWith("vnd.youtube")) {
                // vnd.youtube
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
                return true;
            } else if (url.startsWith("sms:")) {
                // sms
                Intent callIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    startActivity(callIntent);
                } catch (ActivityNotFoundException e) {
                }
                return true;
            } else if (url.startsWith("tel:")) {
                // phone call
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(callIntent);
                } catch (ActivityNotFoundException e) {
                }
                return true;
            } else if (url.startsWith("mailto:")) {

                Intent callIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                try {
                    startActivity(callIntent);
                } catch (ActivityNotFoundException e) {
                }
                return true;
            } else if (url.startsWith("market:")) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                return true;
            } else if (url.startsWith("elevenst:")) {

                try {

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    // Finishes only when the app launched; otherwise the catch shows a toast and
                    // opens that app's store page.
                    finish();
                } catch (ActivityNotFoundException e) {

                    try {

                        DialogHelper.showToast(getContext(), getResources().getString(R.string.toast_11st_app_noexist));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.elevenst&hl=ko"));
                        startActivity(intent);

                    } catch (Exception ex) {
                    }
                }
                return true;
            } else if (url.startsWith("kakaolink:")) {

                try {

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
                    startActivity(i);
                } catch (ActivityNotFoundException e) {

                    try {

                        DialogHelper.showToast(getContext(), getResources().getString(R.string.toast_kakao_app_noexist));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.kakao.talk&hl=ko"));
                        startActivity(intent);

                    } catch (Exception ex) {
                    }
                }
                return true;
            } else if ("s.shopping.example".equals(host)) {

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else if (url.startsWith("intent://msg/text")) {

                String PARAM_PELVATRA_LINE_URL_SPLIT = "#";
                String[] requestUrl = url.split(PARAM_PELVATRA_LINE_URL_SPLIT);

                try {

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl[0].replace("intent:", "line:")));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {

                    try {

                        DialogHelper.showToast(getContext(), getResources().getString(R.string.toast_line_app_noexist));
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=jp.naver.line.android&hl=ko"));
                        startActivity(intent);
                    } catch (Exception ex) {
                    }
                }
                return true;
            } else if (url.startsWith("intent://")) {
                // intent:// 스킴은 대상 앱을 열거나, 없으면 마켓으로 이동
                try {

                    // Component and selector are cleared so the parsed intent can name only an
                    // action, data and package, and BROWSABLE limits it to activities that accept
                    // links.
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.setComponent(null);
                    intent.setSelector(null);

                    intent.addCategory(Intent.CATEGORY_BROWSABLE);

                    // Check if the app is installed; an intent without a package goes to any app that takes it
                    if (intent.getPackage() == null || getPackageManager().getLaunchIntentForPackage(intent.getPackage()) != null) {
                        // App is installed, launch it
                        startActivity(intent);
                    } else {
                        // App is not installed, open Play Store
                        Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
                        playStoreIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                        startActivity(playStoreIntent);
                    }
                    finish();
                    return true;
                } catch (Exception e) {

                    e.printStackTrace();
                }
            } else if (path != null && (path.endsWith("/nzboard/download2.php") || path.endsWith("/zboard/download2.php"))) {

                Logger.logInfo("path savable: " + path);
                Logger.logInfo("url savable: " + url);

                FileDownloadTask fileDownloadTask = new FileDownloadTask();
                fileDownloadTask.setContext(getApplicationContext());
                fileDownloadTask.setCharset("UTF-8");
                fileDownloadTask.execute(url);
                Logger.logInfo("url complate savable: " + url);
                return true;
            } else if (!StringUtil.isBlank(url) && !url.toLowerCase().startsWith("http")) {

                Logger.logInfo("외부브라우져 바로열기 : " + url);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.setPackage("com.android.chrome");
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    try {
                        startActivity(i.setPackage(null));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            } else if ("m.shopping.example".equals(host)) {

                // Addresses on the main shopping host open in MainActivity under the OPEN_URL
                // action with the address as an extra, and this screen then finishes.
                Intent intent = new Intent(getApplication(), MainActivity.class);
                intent.putExtra("isMain", false);
                intent.setAction("com.pelvatra.andorid.OPEN_URL");
                intent.putExtra("com.pelvatra.andorid.OPEN_URL", url);

                intent.setSelector(null);

                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                startActivityForResult(intent, 9999);
                finish();
                return true;
            } else {

                Logger.logInfo(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                Logger.logInfo("url : " + url);
                Logger.logInfo("path : " + path);
            }
            // Plain web addresses reach here; the default WebViewClient result is false, so the
            // WebView loads them itself.
            invalidateOptionsMenu();
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
