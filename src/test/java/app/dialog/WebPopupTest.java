/*
 * Drives a WebPopup shown over a launched MainActivity through its WebView's chrome and view
 * clients, as a page would. Each test opens a fresh popup in openPopup, then calls the client
 * callbacks directly. Results are read from Robolectric shadows: whether the dialog is showing,
 * the container's child views, started intents and loaded URLs. Alerts and confirms get JsResult
 * objects whose callback stores the page's answer in confirmed, so a test can check both what the
 * page was told and whether an AlertDialog appeared.
 */
package app.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.pelvatra.android.JavaScriptInterfaceSecured;
import com.pelvatra.android.MainActivity;
import com.pelvatra.android.MainActivityTest;
import com.pelvatra.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebPopupTest {
    private MainActivity activity;
    private WebPopup popup;
    private Dialog dialog;
    private boolean confirmed;
    private JsResult last;

    /** A page's pending answer: confirm reports to it, cancel shows on its shadow. */
    private JsResult result() {
        // Reset before each prompt, so a true read afterwards can only have come from this result.
        confirmed = false;
        // The callback runs when the result is confirmed or cancelled, and last keeps the object
        // so its shadow can be asked about cancellation.
        return last = new JsResult(r -> confirmed = r.getResult());
    }

    @Before
    public void openPopup() {
        activity = MainActivityTest.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        popup = new WebPopup();
        // This returned dialog is the one the tests check with isShowing.
        dialog = popup.showPopup(activity);
    }

    private WebChromeClient chrome() {
        return shadowOf(popup.getWebView()).getWebChromeClient();
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs the work the click posts before the assertions read its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithTheBridgeAndClosesByItsButton() {
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(popup.getWebView()).getJavascriptInterface("HTMLOUT") instanceof JavaScriptInterfaceSecured);
        // Scripts over plain http can't reach the bridge from an https page.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, popup.getWebView().getSettings().getMixedContentMode());
        // The close button dismisses the dialog itself, not only the WebView.
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void childWindowOpensInsideThePopupAndCloses() {
        RelativeLayout container = dialog.findViewById(R.id.webview_container);
        // The new window is passed back through this transport, and the child WebView is read from
        // it after onCreateWindow has handled the message.
        WebView.WebViewTransport transport = popup.getWebView().new WebViewTransport();
        // The arguments are not a dialog window and a user gesture, and the message targets the
        // main looper.
        chrome().onCreateWindow(popup.getWebView(), false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView child = transport.getWebView();
        // The container holds the popup's own WebView plus the child, so two views, and closing
        // the child brings it back to one.
        assertEquals(2, container.getChildCount());
        assertTrue(shadowOf(child).getJavascriptInterface("HTMLOUT") instanceof JavaScriptInterfaceSecured);

        chrome().onCloseWindow(child);
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void alertAndConfirmAnswerThePage() {
        // The site's "already signed in" alert is confirmed without a dialog.
        chrome().onJsAlert(popup.getWebView(), "https://m.community.example/", "현재 로그인 되어있습니다.", result());
        assertTrue(confirmed);
        // A null latest AlertDialog shows that no dialog was built for this message.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        chrome().onJsAlert(popup.getWebView(), "https://m.community.example/", "saved", result());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(confirmed);
        // An ordinary alert leaves the popup open after it is confirmed.
        assertTrue(dialog.isShowing());

        chrome().onJsConfirm(popup.getWebView(), "https://m.community.example/", "delete?", result());
        click(AlertDialog.BUTTON_NEGATIVE);
        // The negative button cancels the result, so confirmed stays false.
        assertTrue(!confirmed && shadowOf(last).wasCancelled());

        // "Already verified" closes the popup once confirmed.
        chrome().onJsAlert(popup.getWebView(), "https://m.community.example/", "이미 인증되어 있습니다.", result());
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void otherSchemesGoToOtherAppsNotIntoThePopup() {
        WebViewClient client = shadowOf(popup.getWebView()).getWebViewClient();
        // Loaded first so the test can show that the popup's page is unchanged after a tel: link.
        popup.getWebView().loadUrl("https://m.community.example/new/join.php");
        assertTrue(client.shouldOverrideUrlLoading(popup.getWebView(), "tel:0212345678"));
        // The tel: link leaves as an activity intent carrying the same Uri as its data.
        assertEquals(Uri.parse("tel:0212345678"), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("https://m.community.example/new/join.php", shadowOf(popup.getWebView()).getLastLoadedUrl());

        // An app that isn't installed, on a device without a store: the link is dropped.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, nothing resolves the intent, yet the override still returns
        // true, so the WebView never loads the link and the popup stays open.
        assertTrue(client.shouldOverrideUrlLoading(popup.getWebView(), "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end"));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void mainPageUrlReturnsToTheMainScreen() {
        WebView main = activity.findViewById(R.id.webview);
        // The main screen is set to a board page first, so its later reload shows up as a
        // different URL.
        main.loadUrl("https://m.community.example/new/bbs_list.php?id=freeboard");

        // Another page on the popup's own site stays inside the popup.
        shadowOf(popup.getWebView()).getWebViewClient().shouldOverrideUrlLoading(popup.getWebView(), "https://m.community.example/new/join.php?step=2");
        assertTrue(dialog.isShowing());

        shadowOf(popup.getWebView()).getWebViewClient().shouldOverrideUrlLoading(popup.getWebView(), "https://m.samplemall.example/new/");
        // A URL on another host closes the popup, and the main WebView then loads the site's /new/
        // page, not the URL that was passed in.
        assertFalse(dialog.isShowing());
        assertEquals("https://m.community.example/new/", shadowOf(main).getLastLoadedUrl());
    }
}
