/*
 * Drives AtvWeb, an activity holding a WebView, through its launch intent and its WebView clients
 * as a page would. launch builds the activity with a URL and a type extra, or with neither.
 * override calls the view client's shouldOverrideUrlLoading directly, and its return shows whether
 * the WebView keeps the link (false) or the app handled it (true). Started intents, dialogs,
 * toasts, result codes and loaded URLs are read from Robolectric shadows. The FileChooserParams
 * shadow registered through @Config parses chooser results, so the file chooser path can run to
 * the end.
 */
package com.pelvatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.pelvatra.api.FileSelectionBridge;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import site.StandInSite;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AtvWebTest.ShadowFileChooserParams.class)
public class AtvWebTest {

    private static final String PAGE = "https://m.community.example/zboard/view.php?id=free&no=12345";

    /** Android's own parsing of a file chooser result; Robolectric's WebView has none. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Only an OK result carrying data gives a Uri; a cancel, null data or a null Uri all
            // give null, and the page is then told no file was chosen.
            Uri uri = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
            return uri == null ? null : new Uri[] {uri};
        }
    }

    private AtvWeb launch(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AtvWeb.class);
        // With no URL, neither extra is set, which the blank URL test relies on.
        if (url != null) {
            intent.putExtra("KEY_BUNDLE_URL", url);
            intent.putExtra("KEY_TYPE", 2);
        }
        // setup() takes the activity through create, start and resume, so the first page load has
        // happened before any assertion.
        return Robolectric.buildActivity(AtvWeb.class, intent).setup().get();
    }

    private WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private boolean override(Activity activity, String url) {
        return shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), url);
    }

    @Test
    public void loadsUrlWithTitleAndBridge() {
        AtvWeb activity = launch(PAGE);

        assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
        // The title is cut to PAGE's first 39 characters plus an ellipsis, since PAGE is longer
        // than that.
        assertEquals(PAGE.substring(0, 39) + "...", ((TextView) activity.findViewById(R.id.titlebar)).getText().toString());
        assertTrue(shadowOf(webView(activity)).getJavascriptInterface("HTMLOUT") instanceof JavaScriptInterfaceSecured);
        // The bridge and the mixed content mode match the ones the popup's WebView gets.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView(activity).getSettings().getMixedContentMode());
    }

    @Test
    public void blankUrlShowsToast() {
        launch(null);
        // With no URL extra the activity shows this toast instead of loading a page.
        assertEquals("유효한 접근이 아닙니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeAndCopyUrlButtons() {
        AtvWeb activity = launch(PAGE);
        activity.findViewById(R.id.copy_url).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the page URL in the first clip item and then opens a dialog.
        assertEquals(PAGE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
        // Closing finishes with result code 1234, the same code the close URL sets below.
        assertEquals(1234, shadowOf(activity).getResultCode());
    }

    @Test
    public void schemesGoToTheirApps() {
        AtvWeb activity = launch(PAGE);
        ShadowActivity shadow = shadowOf(activity);

        // A plain web URL returns false, so the WebView loads it in place.
        assertFalse(override(activity, "https://m.facebook.com/dialog"));
        assertTrue(override(activity, "tel:0212345678"));
        // Each scheme maps to its own intent: tel to ACTION_DIAL, sms to ACTION_SENDTO, mailto
        // keeps the link as data and market opens with ACTION_VIEW.
        assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
        assertTrue(override(activity, "sms:0101234"));
        assertEquals(Intent.ACTION_SENDTO, shadow.getNextStartedActivity().getAction());
        assertTrue(override(activity, "mailto:a@b.example"));
        assertEquals("mailto:a@b.example", shadow.getNextStartedActivity().getDataString());
        assertTrue(override(activity, "market://details?id=x.y"));
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
        assertTrue(override(activity, "intent://msg/text/hello#Intent;end"));
        // An intent: link with no scheme or package in its fragment starts an activity with the
        // data string asserted here.
        assertEquals("line://msg/text/hello", shadow.getNextStartedActivity().getDataString());
        assertTrue(override(activity, "foo://bar"));
        // An unknown scheme is handed to the browser package named here.
        assertEquals("com.android.chrome", shadow.getNextStartedActivity().getPackage());
        assertFalse(override(activity, "https://other.example/page"));
        // A page on another site stays in the WebView and starts no activity.
        assertNull(shadow.getNextStartedActivity());

        // On a device without the app for a link, the link is dropped and the page stays.
        shadowOf(activity.getApplication()).checkActivities(true);
        for (String link : new String[] {"vnd.youtube:abc", "sms:0101234", "tel:0212345678", "mailto:a@b.example", "market://details?id=x.y"}) {
            // Each listed link still returns true when no app handles it, so the WebView never
            // loads it and the activity stays open.
            assertTrue(link, override(activity, link));
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void intentSchemeWithoutAppOpensMarketAndCloses() {
        AtvWeb activity = launch(PAGE);
        // The link names a package that isn't installed, so its market page opens and the activity
        // finishes.
        assertTrue(override(activity, "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertEquals("market://details?id=com.example.scanner", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeUrlFinishesAndSiteUrlGoesToMain() {
        AtvWeb closing = launch(PAGE);
        // This close URL returns true and finishes with result code 1234.
        assertTrue(override(closing, "https://shoppingclosedomain.example/new/close_popup_app?r=1"));
        assertTrue(closing.isFinishing());
        assertEquals(1234, shadowOf(closing).getResultCode());

        AtvWeb activity = launch(PAGE);
        override(activity, "https://m.shopping.example/new/bbs_view.php?id=free&no=1");
        // This URL is handed to MainActivity, started for result with the OPEN_URL action and the
        // URL in the extra of the same name, and AtvWeb then finishes.
        Intent main = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("com.pelvatra.andorid.OPEN_URL", main.getAction());
        assertEquals("https://m.shopping.example/new/bbs_view.php?id=free&no=1", main.getStringExtra("com.pelvatra.andorid.OPEN_URL"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadLinkGoesThroughFileDownloadTask() throws Exception {
        // StandInSite serves the download, and the request is queued off the main thread, so the
        // test polls for up to ten seconds until it appears.
        StandInSite.start();
        AtvWeb activity = launch(PAGE);
        String url = "https://m.community.example/nzboard/download2.php?id=notice&no=1";
        assertTrue(override(activity, url));
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long deadline = System.currentTimeMillis() + 10000;
        while (shadowOf(dm).getRequestCount() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(Uri.parse(url), shadowOf(shadowOf(dm).getRequest(0)).getUri());
    }

    @Test
    public void fileChooserResultsReachThePage() throws Exception {
        AtvWeb activity = launch(PAGE);
        final Object[] got = new Object[2];
        AtvWeb.AppWebChromeClient chrome = (AtvWeb.AppWebChromeClient) shadowOf(webView(activity)).getWebChromeClient();
        Uri picked = Uri.parse("content://media/external/images/1");

        // The older single-Uri callback uses request code 4 and the newer array callback 44; each
        // result comes back through receiveResult as a chooser app's would.
        chrome.openFileChooser((ValueCallback<Uri>) value -> got[0] = value);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, got[0]);

        chrome.onShowFileChooser(webView(activity), value -> got[1] = value, null);
        request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(44, request.requestCode);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, ((Uri[]) got[1])[0]);

        Field instance = FileSelectionBridge.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With FileSelectionBridge's static instance cleared by reflection, the 3001 result is
        // written into the page's #selectedFileUri field by a javascript: load.
        instance.set(null, null);
        activity.onActivityResult(3001, Activity.RESULT_OK, new Intent().setData(picked));
        // The script load is posted, so the looper is idled before the last loaded URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().startsWith("javascript:{$(\"#selectedFileUri\").val('content"));
    }

    @Test
    public void hostErrorsShowNetworkPageByTheme() {
        AtvWeb activity = launch(PAGE);
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        client.onReceivedError(webView(activity), WebViewClient.ERROR_TIMEOUT, "timeout", PAGE);
        // A timeout leaves the last loaded URL at the page, while host lookup and connect errors
        // load the network failure page from assets.
        assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadedUrl());
        client.onReceivedError(webView(activity), WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);
        assertEquals("file:///android_asset/network_data_fail.html", shadowOf(webView(activity)).getLastLoadedUrl());

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_theme", "dark").commit();
        client.onReceivedError(webView(activity), WebViewClient.ERROR_CONNECT, "refused", PAGE);
        // Once pref_theme is dark, the same error loads the _dark variant of the failure page.
        assertEquals("file:///android_asset/network_data_fail_dark.html", shadowOf(webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void jsConfirmAnswersByButton() {
        AtvWeb activity = launch(PAGE);
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        final Boolean[] answer = new Boolean[1];
        // Both results write to answer[0], but only the accepted one's value is checked.
        JsResult refused = new JsResult(r -> answer[0] = r.getResult());
        JsResult accepted = new JsResult(r -> answer[0] = r.getResult());

        // onJsConfirm returns true, meaning the app answers the page through its own dialog.
        assertTrue(chrome.onJsConfirm(webView(activity), PAGE, "삭제할까요?", refused));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button cancels the result, while the positive one confirms it and the
        // callback reads true.
        assertTrue(shadowOf(refused).wasCancelled());

        assertTrue(chrome.onJsConfirm(webView(activity), PAGE, "삭제할까요?", accepted));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(accepted).wasCancelled());
        assertTrue(answer[0]);
    }
}
