/*
 * Pushes a chosen file's URI into the page shown by a WebView. The URI is escaped, a jQuery
 * snippet writes it into the selectedFileUri field, and the snippet then hides the not-selected
 * block and shows the selected one.
 */
package app.pelvatra.api;

import app.dialog.Logger;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import java.util.Locale;

public class FileSelectionBridge  {

    private static FileSelectionBridge instance;

    /**
     * Only the first call creates the instance and stores its webView; later calls return that
     * same instance and ignore both arguments.
     */
    public static final FileSelectionBridge getInstance(Context context, WebView webView) {

        if(instance == null){
            instance = new FileSelectionBridge(context);

            instance.webView = webView;
        }

        return instance;
    }

    private WebView webView;
    private Context context;


    private FileSelectionBridge(Context context) {
        this.context = context;
    }


    public final void updateSelectedFile(Uri uri) {
        Logger.logDebug("updateContent : " + uri.toString());
        String javaScript = "javascript:{$(\"#selectedFileUri\").val('" + escapeJsString(uri.toString()) + "');$(\"div[id='fileNotSelected']\").hide();$(\"div[id='fileSelected']\").show();};";
        Logger.logDebug("javascript : " + javaScript);
        webView.loadUrl(javaScript);
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
}
