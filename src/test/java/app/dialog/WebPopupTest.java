package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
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
        confirmed = false;
        return last = new JsResult(r -> confirmed = r.getResult());
    }

    @Before
    public void openPopup() {
        activity = MainActivityTest.launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        popup = new WebPopup();
        dialog = popup.showPopup(activity);
    }

    private WebChromeClient chrome() {
        return shadowOf(popup.getWebView()).getWebChromeClient();
    }

    private void click(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithTheBridgeAndClosesByItsButton() {
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(popup.getWebView()).getJavascriptInterface("HTMLOUT") instanceof JavaScriptInterfaceSecured);
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void childWindowOpensInsideThePopupAndCloses() {
        RelativeLayout container = dialog.findViewById(R.id.webview_container);
        WebView.WebViewTransport transport = popup.getWebView().new WebViewTransport();
        chrome().onCreateWindow(popup.getWebView(), false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView child = transport.getWebView();
        assertEquals(2, container.getChildCount());
        assertTrue(shadowOf(child).getJavascriptInterface("HTMLOUT") instanceof JavaScriptInterfaceSecured);

        chrome().onCloseWindow(child);
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void alertAndConfirmAnswerThePage() {
        chrome().onJsAlert(popup.getWebView(), "https://m.community.example/", "saved", result());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(confirmed);
        assertTrue(dialog.isShowing());

        chrome().onJsConfirm(popup.getWebView(), "https://m.community.example/", "delete?", result());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(!confirmed && shadowOf(last).wasCancelled());

        // "Already verified" closes the popup once confirmed.
        chrome().onJsAlert(popup.getWebView(), "https://m.community.example/", "이미 인증되어 있습니다.", result());
        click(AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void alreadySignedInAlertIsConfirmedWithoutADialog() {
        chrome().onJsAlert(popup.getWebView(), "https://m.community.example/", "현재 로그인 되어있습니다.", result());
        assertTrue(confirmed);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void mainPageUrlReturnsToTheMainScreen() {
        WebView main = activity.findViewById(R.id.webview);
        main.loadUrl("https://m.community.example/new/bbs_list.php?id=freeboard");

        shadowOf(popup.getWebView()).getWebViewClient().shouldOverrideUrlLoading(popup.getWebView(), "https://m.community.example/new/join.php?step=2");
        assertTrue(dialog.isShowing());

        shadowOf(popup.getWebView()).getWebViewClient().shouldOverrideUrlLoading(popup.getWebView(), "https://m.samplemall.example/new/");
        assertFalse(dialog.isShowing());
        assertEquals("https://m.community.example/new/", shadowOf(main).getLastLoadedUrl());
    }
}
