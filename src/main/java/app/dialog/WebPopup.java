/*
 * Shows a full-screen, non-cancelable dialog hosting a WebView with JavaScript, DOM storage, zoom,
 * multiple windows and a JavaScript bridge named HTMLOUT, and routes its navigation and page
 * dialogs into the app. showPopupWithAgent binds every view field and installs the clients, so
 * setTitle and getWebView need it to have run first. Network and javascript URLs load inside the
 * view. Reaching one of a fixed set of main-page addresses hands control to the hosting
 * MainActivity and closes the dialog, and other schemes become Android intents. A page that opens
 * a new window gets one child WebView stacked in the container, tracked in newWebView and torn
 * down by closeNewWebView. JavaScript alerts and confirms are answered through app dialogs.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvatra.android.JavaScriptInterfaceSecured;
import com.pelvatra.android.MainActivity;
import com.pelvatra.android.R;

import app.pelvatra.api.MenuPrefs;
import app.pelvatra.api.WebUtil.UserAgentHelper;

import app.listener.DialogClickListener;

import java.net.URISyntaxException;

@SuppressWarnings("unused")
public class WebPopup {

    /**
     * Set by showPopupWithAgent and used to start activities and build the child view. It is cast
     * to Activity for the bridge and to MainActivity on the main-page return.
     */
    private Context _context = null;

    private Dialog _dialog = null;
    private RelativeLayout webViewContainer = null;
    private TextView titleText = null;
    private WebView webView = null;
    /**
     * The child window opened by a page, or null when there is none; at most one exists, because
     * onCreateWindow closes the previous one first.
     */
    private WebView newWebView = null;
    private LinearLayout _layout = null;

    /**
     * Stops and destroys the child, detaches it from the container and clears the field, so later
     * calls do nothing until another window is created.
     */
    private void closeNewWebView() {
        AppLog.logDebug("closeNewWebView");
        if (newWebView != null) {
            newWebView.stopLoading();
            newWebView.destroy();
            webViewContainer.removeView(newWebView);
            newWebView = null;
        }
    }

    private Context currentContext() {
        return _context;
    }

    /**
     * Tears down the child window first, then dismisses the dialog; the null check skips a dialog
     * that was never built.
     */
    public void closePopup() {

        AppLog.logDebug("closePopup");
        closeNewWebView();
        if (_dialog != null) {
            _dialog.dismiss();
        }

    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * titleText is null until showPopupWithAgent has bound the layout.
     */
    public void setTitle(String title) {
        titleText.setText(title);
    }

    /**
     * A null agent makes showPopupWithAgent pick the agent from the PC-mode preference.
     */
    public Dialog showPopup(Context context) {
        return showPopupWithAgent(context, null);
    }

    public Dialog showPopupWithAgent(Context context, String userAgent) {

        // Each call replaces the context, dialog and view fields, so one instance tracks only its
        // latest popup.
        _context = context;
        _dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        _dialog.setContentView(R.layout.popup_web_dlg);
        // Back presses and outside touches do not cancel the dialog. The close button, the
        // page-driven paths and closePopup are the only ways to close it.
        _dialog.setCancelable(false);

        LinearLayout layout = (LinearLayout) _dialog.findViewById(R.id.layout);
        ImageButton closeButton = (ImageButton) _dialog.findViewById(R.id.btn_close);
        titleText = (TextView) _dialog.findViewById(R.id.title_txt);
        webView = (WebView) _dialog.findViewById(R.id.web_view);
        webViewContainer = (RelativeLayout) _dialog.findViewById(R.id.webview_container);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // Used to decode pages that do not declare their own character set.
        webSettings.setDefaultTextEncodingName("EUC-KR");
        webSettings.setSupportZoom(true);
        // With both multi-window settings on, a page's window.open goes to
        // PopupChromeClient.onCreateWindow instead of loading in this view.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // The bridge needs an Activity, so a context of any other kind fails this cast with
        // ClassCastException.
        webView.addJavascriptInterface(new JavaScriptInterfaceSecured((Activity) context, webView), "HTMLOUT");
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // Without a caller agent, the PC-mode preference chooses between a desktop agent and a
        // WebView agent. With one, the caller's agent is passed through appendUserAgent.
        if (userAgent == null) {
            boolean isPcMode = MenuPrefs.isPcMode(context);
            if (isPcMode)
                webSettings.setUserAgentString(UserAgentHelper.buildPcUserAgent(currentContext()));
            else
                webSettings.setUserAgentString(UserAgentHelper.buildWebViewUserAgent(currentContext()));
        } else {
            webSettings.setUserAgentString(UserAgentHelper.appendUserAgent(currentContext(), userAgent));
        }
        AppLog.logDebug("user agent => " + webView.getSettings().getUserAgentString());

        // Compatibility mode lets an HTTPS page load some insecure subresources, such as images,
        // while blocking others.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        webView.setWebViewClient(new WebViewClient() {

            // Returning true tells the WebView the app has handled the URL. For network and
            // javascript URLs the app does this by loading them into the same view itself, so the
            // main-page check below runs on each such navigation.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AppLog.logDebug("shouldOverrideUrlLoading[1], url : " + url);
                if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) {
                    view.loadUrl(url);
                    if (url.contains("/join.php?cmd=auth_res&uno")) {

                    } else {
                        // Reaching the site's main page hands control back to the activity and closes the popup
                        if (url.equals("http://m.samplemall.example/") || url.equals("http://m.samplemall.example/new/") || url.equals("http://m.samplemall.example/new/index.php") || url.equals("https://m.samplemall.example/") || url.equals("https://m.samplemall.example/new/") || url.equals("https://m.samplemall.example/new/index.php")) {
                            // The main-page match is exact string equality, so an address carrying
                            // a query string or fragment does not close the popup. _context must
                            // be a MainActivity here, or the cast throws.
                            MainActivity activity = (MainActivity) _context;
                            if (activity != null) {
                                activity.onReturnToMain(null);
                            }
                            closePopup();
                        }
                    }
                    return true;
                } else {
                    // Other schemes, such as tel: or mailto:, are handed to Android; a parse
                    // failure returns false and lets the WebView try the URL itself.
                    Uri uri;
                    try {
                        uri = Uri.parse(url);
                    } catch (Exception ignored) {
                        return false;
                    }
                    if ("intent".equals(uri.getScheme())) {
                        return handleIntentUrl(url);
                    }
                    try {
                        // If no app accepts the ACTION_VIEW intent, the exception is swallowed and
                        // false is returned.
                        _context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return true;
                    } catch (Exception ignored) {
                    }

                    return false;
                }
            }

            // Turns an intent: URL into an Intent, limits it to browsable activities and clears
            // any explicit component and selector the page supplied, so Android resolves it by
            // matching. If nothing handles it and the URL names a package, a market: details link
            // for that package is opened. True is then returned even if that launch also fails, so
            // the WebView does not load the intent: URL; without a package, false is returned.
            private boolean handleIntentUrl(String url) {
                Intent intent;
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    return false;
                }
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);

                try {
                    _context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    String packageName = intent.getPackage();
                    if (!TextUtils.isEmpty(packageName)) {
                        try {
                            _context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (ActivityNotFoundException ignored) {
                        }
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                AppLog.logDebug("onPageFinished[1], url : " + url);
                // Only logs the cookies for the finished URL; no popup state changes here.
                CookieManager cookieManager = CookieManager.getInstance();
                String cookie = cookieManager.getCookie(url);
                AppLog.logDebug("onPageFinished[1], cookie : " + cookie);
            }

        });

        // Handles window.open, window.close and JavaScript alerts and confirms for the main view.
        webView.setWebChromeClient(new PopupChromeClient());
        // Because the dialog is not cancelable, this runs only when cancel() is called on it
        // directly.
        _dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

                closePopup();

            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                closePopup();

            }
        });

        // The dialog is shown before it is returned, so the caller receives a visible dialog.
        _dialog.show();

        return _dialog;

    }

    /**
     * An inner class rather than a static one, so it can read and change the popup's fields and
     * call closePopup.
     */
    public class PopupChromeClient extends WebChromeClient {

        /**
         * Called when a page in the main view calls window.close; the child window is torn down
         * and the given view is also removed from the container.
         */
        @Override
        public void onCloseWindow(WebView window) {
            AppLog.logDebug("onCloseWindow, webview[2] : " + (window == null ? "null" : window.toString()));
            closeNewWebView();
            webViewContainer.removeView(window);
            super.onCloseWindow(window);
        }

        /**
         * Replaces any existing child with a new WebView that fills the container and answers
         * window.open. The new view differs from the main one in four ways: it has no default
         * encoding, keeps the media gesture requirement, does not let scripts open windows
         * automatically, and always takes the WebView agent, even in PC mode or when a caller
         * agent was given.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            AppLog.logDebug("onCreateWindow, webview[2] : " + (view == null ? "null" : view.toString()));
            AppLog.logDebug("onCreateWindow, webview url[2] : " + (view != null ? view.getUrl() : "null"));

            closeNewWebView();
            newWebView = new WebView(currentContext());

            final WebSettings newWebViewSettings = newWebView.getSettings();
            newWebView.setVisibility(WebView.VISIBLE);
            newWebViewSettings.setJavaScriptEnabled(true);
            newWebViewSettings.setUseWideViewPort(true);
            newWebViewSettings.setLoadWithOverviewMode(true);
            newWebViewSettings.setDomStorageEnabled(true);
            newWebViewSettings.setBuiltInZoomControls(true);
            newWebViewSettings.setSupportZoom(true);
            // Same bridge name as the main view, bound to the child so scripts in the opened
            // window can reach it.
            newWebView.addJavascriptInterface(new JavaScriptInterfaceSecured((Activity) _context, newWebView), "HTMLOUT");
            newWebViewSettings.setSupportMultipleWindows(true);
            newWebViewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            newWebViewSettings.setUserAgentString(UserAgentHelper.buildWebViewUserAgent(_context));

            newWebViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            newWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Returning false lets the child load network and javascript URLs itself;
                    // unlike the main view, no main-page check is made here.
                    if (URLUtil.isNetworkUrl(url) || URLUtil.isJavaScriptUrl(url)) {
                        return false;
                    }

                    Uri uri;
                    try {
                        uri = Uri.parse(url);
                    } catch (Exception ignored) {
                        return false;
                    }
                    if ("intent".equals(uri.getScheme())) {
                        return handleIntentUrl(url);
                    }
                    try {
                        _context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        return true;
                    } catch (Exception ignored) {
                    }

                    return false;
                }

                // Same handling as the main client's intent: URL path, repeated for the child.
                private boolean handleIntentUrl(String url) {
                    Intent intent;
                    try {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        return false;
                    }
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);

                    try {
                        _context.startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException e) {
                        String packageName = intent.getPackage();
                        if (!TextUtils.isEmpty(packageName)) {
                            try {
                                _context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                            } catch (ActivityNotFoundException ignored) {
                            }
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            });
            // The child handles window.close and alerts; its confirms fall back to the WebView's
            // default behaviour.
            newWebView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onCloseWindow(WebView window) {
                    AppLog.logDebug("onCloseWindow, webview[3] : " + (window == null ? "null" : window.toString()));
                    closeNewWebView();
                    webViewContainer.removeView(window);
                    super.onCloseWindow(window);
                }

                // Returning true keeps the page's script waiting until the result is confirmed or
                // cancelled from the app dialog; a which value of 1 confirms and any other value
                // cancels.
                @Override
                public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                    AppLog.logError("onJsAlert[2] : url : " + url);
                    AppLog.logError("onJsAlert[2] : message : " + message);

                    final DialogHelper dialog = new DialogHelper();
                    dialog.showAlertWithCancel(currentContext(), message, false);
                    dialog.setListener(new DialogClickListener() {

                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {

                            switch (which) {
                                case 1:
                                    result.confirm();
                                    // After confirming, either of two completion messages closes
                                    // the whole popup, not just the child window.
                                    if (message.contains("이미 인증되어") && message.contains("있습니다.")) {
                                        closePopup();
                                    } else if (message.contains("이미 샘플몰에 가입하셨습니다")) {
                                        closePopup();
                                    }
                                    break;
                                default:
                                    result.cancel();
                                    break;
                            }

                        }
                    });
                    return true;
                }
            });

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            newWebView.setLayoutParams(layoutParams);
            webViewContainer.setVisibility(RelativeLayout.VISIBLE);
            webViewContainer.addView(newWebView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
            // Handing the child to the transport and sending the message binds the new window to
            // it, and returning true declares that the window was created.
            resultMsg.sendToTarget();

            // Resets the main view's scroll to the top while the child is shown.
            webView.scrollTo(0, 0);

            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {

            AppLog.logError("onJsAlert : url : " + url);
            AppLog.logError("onJsAlert : message : " + message);

            // One exact message is confirmed at once with no dialog; any other message gets an app
            // dialog whose choice resolves the result.
            if (message.equals("현재 로그인 되어있습니다.")) {
                result.confirm();
                return true;
            }

            final DialogHelper dialog = new DialogHelper();
            dialog.showAlertWithCancel(currentContext(), message, false);
            dialog.setListener(new DialogClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    switch (which) {
                        case 1:
                            result.confirm();
                            if (message.contains("이미 인증되어") && message.contains("있습니다.")) {
                                closePopup();
                            } else if (message.equals("현재 로그인 되어있습니다.")) {
                                closePopup();
                            }
                            break;
                        default:
                            result.cancel();
                            break;
                    }

                }
            });

            return true;
        }

        /**
         * Shows a two-button dialog with the labels given below. A which value of 1 confirms and
         * every other value cancels, and returning true makes the page wait for that answer.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, final String message, final JsResult result) {

            AppLog.logError("onJsConfirm : url : " + url);
            AppLog.logError("onJsConfirm : message : " + message);

            final DialogHelper dialog = new DialogHelper();
            dialog.showAlertButtons(currentContext(), message, false, "확인", "취소");
            dialog.setListener(new DialogClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {

                    switch (which) {
                        case 1:
                            result.confirm();
                            break;
                        default:
                            result.cancel();
                            break;
                    }
                }
            });

            return true;
        }
    }
}
