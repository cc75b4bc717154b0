/*
 * Bridges script in a WebView page to the hosting MainActivity. Its methods cover an in-app popup,
 * display save mode, chat, menu, search, settings, board write posting, social login storage,
 * bookmark reordering and advertising identifiers. Bridge calls arrive on the WebView's own
 * thread: those that touch views hop to the UI thread, and mobileWrite uploads on a thread it
 * starts. getIsLimitAdTrackingEnabled and getAdId answer at once with values from the activity.
 * The static alertWeb links popups to social login, because setSocialAccountInfo passes on the
 * last popup opened.
 */
package com.pelvatra.android;

import app.pelvatra.api.ServerUtil;
import app.pelvatra.api.UrlParams;
import app.pelvatra.api.WebUtil.UrlHelper;

import app.dialog.AppConfig;
import app.dialog.FormatUtil;
import app.dialog.Logger;
import app.dialog.WebPopup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JavaScriptInterfaceSecured implements JavascriptCallback {
    private WebView webView;
    private Activity activity;
    /**
     * One popup reference shared by all instances; openInAppPopup writes it on the UI thread, and
     * it is later handed to applySocialAccount.
     */
    private static WebPopup alertWeb;

    public JavaScriptInterfaceSecured(Activity activity, WebView webView) {
        this.webView = webView;
        this.activity = activity;
    }

    /**
     * Has no bridge annotation, so it serves Java callers rather than page script.
     */
    public int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Opens the given URL in an in-app popup.
     */
    @android.webkit.JavascriptInterface
    public void openInAppPopup(final String url) {
        Logger.logDebug("openInAppPopup : " + url);
        // A blank URL returns before any popup is created.
        if (FormatUtil.isBlank(url)) return;
        final String popupUrl = url + (url.contains("?") ? "&" : "?") + "dev=Y";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertWeb = new WebPopup();
                alertWeb.showPopup(activity);
                alertWeb.getWebView().loadUrl(popupUrl);
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void setSaveMode() {
        // The prefs flag decides. When it is off, auth_save_mode('web') runs in the page. When it
        // is on, an alert asks the user to clear the system display mode option in app settings,
        // then window.HTMLOUT.openSetting() is called.
        if (!((MainActivity) activity).prefs.getBoolean("pref_system_display_mode_use", false)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:auth_save_mode('web');");
                 }
            });
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl("javascript:alert(\"하단 앱설정 메뉴에서 '시스템 디스플레이 모드 적용' 옵션 해제 후 이용하실 수 있습니다.\");window.HTMLOUT.openSetting();");
                }
            });
        }
    }

    @android.webkit.JavascriptInterface
    public void getHtml(String html) {

    }
    /**
     * A plain Java helper that script cannot call. It sets the embedded-media flag on MainActivity
     * when the HTML mentions "youtube", "iframe" or "<embed", and clears it otherwise, so each
     * call overwrites the previous result.
     */
    public void processHTML(final String html) {
        if (html.contains("youtube") || html.contains("iframe") || html.contains("<embed")) {
            ((MainActivity) activity).hasEmbeddedMedia = true;
        } else {
            ((MainActivity) activity).hasEmbeddedMedia = false;
        }

    }

    /**
     * Logs the platform level and returns null to the caller.
     */
    @android.webkit.JavascriptInterface
    public Uri uploadFile(String filedata, String selectedFileUri) {
        Logger.logDebug("uploadFile, Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
        return null;
    }

    /**
     * The comment count from the page is logged, and nothing else is done with it.
     */
    @android.webkit.JavascriptInterface
    public void viewCommentCnt(String cnt) {
        Logger.logDebug("viewCommentCnt :" + cnt + ", Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void viewNextUseYN(String flagYn) {
        Logger.logDebug("viewNextUseYN :" + flagYn + ", Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void viewPrevUseYN(String flagYn) {
        Logger.logDebug("viewPrevUseYN :" + flagYn + ", Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void openChat() {
        Logger.logDebug("openChat, Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Exceptions, including a failed MainActivity cast, are swallowed, so a bad call
                // from the page never propagates.
                try{
                    ((MainActivity)activity).showChat();
                } catch (Exception ignore) {
                }
            }
        });
    }

    @android.webkit.JavascriptInterface
    public void openLeftMenu() {
        Logger.logDebug("openLeftMenu, Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    ((MainActivity)activity).openLeftMenu(((MainActivity)activity).findViewById(R.id.toolbar));
                } catch (Exception ignore) {
                }
            }
        });

    }

    @android.webkit.JavascriptInterface
    public void openSearch(String type) {

        final String search_type = type;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    ((MainActivity)activity).showSearch(search_type);
                } catch (Exception ignore) {
                }
            }
        });

    }

    /**
     * The two-argument form forwards the board and event ids to showEventSearch instead of
     * showSearch.
     */
    @android.webkit.JavascriptInterface
    public void openSearch(String board_id, String event_id) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    ((MainActivity)activity).showEventSearch(board_id, event_id);
                } catch (Exception ignore) {
                }
            }
        });

    }

    @android.webkit.JavascriptInterface
    public void mobileWrite(String serializedParams) {
        Logger.logDebug("mobileWrite , serializedParams : " + serializedParams);
        // Values are URL-decoded one by one into formParams; the file lookup below still reads the
        // undecoded params map.
        Map<String, String> params = UrlParams.parseQuery(serializedParams);
        Set<String> keys = params.keySet();
        Map<String, String> formParams = new HashMap<String, String>();
        for (String k : keys) {
            formParams.put(k, URLDecoder.decode(params.get(k)));
        }

        Map<String, Uri> files = new HashMap<String, Uri>();

        String selectedFileUri = params.get("selectedFileUri");
        // Only a non-empty selectedFileUri adds a "Filedata" part; with an empty one the form is
        // posted with no file.
        if (!selectedFileUri.equals("")) {
            files.put("Filedata", Uri.parse(URLDecoder.decode(params.get("selectedFileUri"))));
        }

        // The upload runs on its own thread so the bridge call returns at once; the WebView is
        // touched only through runOnUiThread at the end.
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                String url = "https://m.community.example/nzboard/mobile_write_ok.php";
                String result = ServerUtil.postWithRetry(activity, url, formParams, files);

                String boardId = formParams.get("id");

                // When the post yields null, a failure page is loaded that alerts and redirects;
                // for id 7 it goes to /new/bbs_list.php?id=7&slave=off.
                if(result == null) {
                    result = "<script>alert(\"등록하지 못했습니다.\")</script><meta http-equiv=\"refresh\" content=\"0; url=/new/bbs_list.php?id="+ boardId + "&slave=off\">";
                }

                String mobileUrl = UrlHelper.getMobileUrl("/new/bbs_list.php?id=" + boardId);
                final String page = result;
                // The mobile list URL is both base and history URL, so relative links in the
                // response resolve against the board list.
                activity.runOnUiThread(() -> webView.loadDataWithBaseURL(mobileUrl, page, "text/html", "UTF-8", mobileUrl));
            }
        };

        new Thread(myRunnable).start();

    }

    /*
     * 설정화면으로 이동
     * */
    @android.webkit.JavascriptInterface
    public void openSetting() {

        Logger.logDebug("openSetting -- ");

        Intent intent = new Intent(activity, UserPreferencesActivity.class);
        activity.startActivity(intent);

    }



    @android.webkit.JavascriptInterface
    public void setSocialAccountInfo(String socialGb,String socialInfo) {
        Logger.logDebug("setSocialAccountInfo, social_gb : " + socialGb);
        Logger.logDebug("setSocialAccountInfo, social_info : " + socialInfo);

        // Both values go into the AppConfig singleton, keyed by the activity, before the activity
        // is notified.
        AppConfig.getInstance().setSocialGb(activity,socialGb);
        AppConfig.getInstance().setSocialInfo(activity,socialInfo);

        MainActivity mainActivity = (MainActivity)activity;

        Logger.logDebug("setSocialAccountInfo, mAlertWeb : " + (alertWeb==null?"null":"ok"));

        // Passes the last popup that openInAppPopup stored, which is null if none has been opened
        // in this process.
        if(mainActivity != null) {
            mainActivity.applySocialAccount(alertWeb);
        }
    }

    @android.webkit.JavascriptInterface
    public void bookmarkOrderingMode() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the UI thread, where getUrl is read. Ordering starts only when the
                    // current page URL begins with the bookmark list address; the web view client
                    // is then cast to MainActivity.MainWebViewClient. Any other page only logs an
                    // error.
                    if (webView != null && webView.getUrl() != null && webView.getUrl().startsWith("https://m.community.example/new/bookmark_list.php")) {
                            ((MainActivity.MainWebViewClient)webView.getWebViewClient()).startBookmarkOrdering();
                    } else {
                        Logger.logError("xxbxx");
                    }
                } catch (Exception e) {
                    Logger.logError("something wrong......!!!@#$%^!");
                }
            }
        });
    }

    /**
     * Answers at once on the bridge thread, so the script receives the activity's boolean as the
     * call's return value.
     */
    @android.webkit.JavascriptInterface
    public boolean getIsLimitAdTrackingEnabled() {
        return ((MainActivity)activity).isLimitAdTrackingEnabled();
    }

    /**
     * Also answers at once, giving the page the string that MainActivity.getAdvertisingId returns.
     */
    @android.webkit.JavascriptInterface
    public String getAdId() {
        return ((MainActivity)activity).getAdvertisingId();
    }

}
