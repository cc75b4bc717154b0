/*
 * Resolves a download URL with HEAD requests, working out the final URL and the file name, then
 * hands the transfer to Android's DownloadManager, which saves it in the public Downloads folder.
 * doInBackground runs requestDownload and always returns "", which reaches the onDownloadResult
 * hook on the main thread. setContext must be called before execute, because the context is used
 * for the system service and for toasts. setCharset changes how the file name is URL-decoded.
 */
package app.task;

import app.dialog.AppLog;

import app.pelvatra.api.WebUtil;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class FileDownloadTask extends AsyncTask<String, Void, String> {

    /**
     * Charset passed to URLDecoder.decode for the file name.
     */
    String charset = "EUC-KR";
    Context context;

    @Override
    protected String doInBackground(String... arg) {
        return startDownload(arg);
    }

    protected String startDownload(String... arg){
        requestDownload(arg);
        return "";
    }

    /**
     * arg[0] is the URL. At most one redirect (301, 302 or 303) is followed by hand. Any other
     * non-200 code counts as no redirect, and the original URL is used.
     */
    public void requestDownload(String[] arg) {
        try {
            URL url = new URL(arg[0]);
            HttpURLConnection conn;
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            conn.setRequestProperty("Referer", arg[0]);
            String userAgent = WebUtil.UserAgentHelper.userAgent;
            conn.setRequestProperty("User-Agent", userAgent);
            // Automatic redirects are off so the Location header can be read. The Referer on every
            // request stays the original URL.
            conn.setInstanceFollowRedirects(false);
            conn.connect();

            int responseCode = conn.getResponseCode();
            boolean isRedirect = false;

            // For example, 302 marks a redirect, while 404 falls through and continues with
            // arg[0].
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
                    isRedirect = true;
            }

            Uri downloadUri;

            AppLog.logInfo("getHeaders : " + conn.getHeaderFields());

            String newUrl = null;

            if (isRedirect) {
                // The Location value becomes both the second HEAD target and the later download
                // URL.
                newUrl = conn.getHeaderField("Location");
                AppLog.logInfo("newUrl : " + newUrl);
                conn.disconnect();
                conn = (HttpURLConnection) new URL(newUrl).openConnection();
                conn.setRequestMethod("HEAD");
                conn.setRequestProperty("Referer", arg[0]);
                conn.setRequestProperty("User-Agent", userAgent);
                conn.setInstanceFollowRedirects(false);
                conn.connect();
                AppLog.logInfo("new getHeaders : " + conn.getHeaderFields());
            }

            String fileName = null;

            String disposition = conn.getHeaderField("Content-Disposition");
            // Only headers are needed from a HEAD response, so the connection is closed right
            // after reading them.
            conn.disconnect();
            if (disposition != null && disposition.contains("filename=")) {
                // Takes the text after the first "filename=". For example, attachment;
                // filename="a%20b.zip" gives a%20b.zip, decoded below to "a b.zip". A header
                // without a file name leaves the name to the URL, as no header does.
                String value = disposition.split("filename=")[1];
                fileName = value.replace("filename=", "").replace("\"", "").trim();
            } else if (isRedirect) {
                fileName = newUrl;
            } else {
                fileName = arg[0];
            }

            // Decodes the whole string and keeps the part after the last '/'. For example,
            // /files/report%20v2.pdf becomes "report v2.pdf".
            fileName = URLDecoder.decode(fileName, charset);
            String[] items = fileName.split("/");
            fileName = items[items.length - 1];

            if (isRedirect) {
                downloadUri = Uri.parse(newUrl);
            } else {
                downloadUri = Uri.parse(arg[0]);
            }

            AppLog.logDebug("download start - ");
            AppLog.logDebug(downloadUri.toString());

            // The request repeats the Referer and User-Agent sent with HEAD. The notification
            // stays after completion, and the media scanner indexes the file.
            DownloadManager.Request req = new DownloadManager.Request(downloadUri);
            req.addRequestHeader("Referer", isRedirect ? newUrl:arg[0]);
            req.addRequestHeader("User-Agent", userAgent);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            req.allowScanningByMediaScanner();
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);  // 다운로드 중 알림 표시
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns at once. The download continues in the system service, and its
            // outcome is not reported to onDownloadResult.
            dm.enqueue(req);

            AppLog.logDebug("download end - ");

        } catch (MalformedURLException e) {
            e.printStackTrace();
            AppLog.logDebug("download MalformedURLException - ");
            // Toasts on the main thread, as the worker thread has no Looper; the message is the
            // exception text.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show());
        } catch (IOException e) {
            AppLog.logDebug("download IOException - ");
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Hook on the main thread. It always receives "", whatever the outcome.
     */
    protected void onDownloadResult(String result) {
    }

    @Override
    protected void onPostExecute(String result) {
        onDownloadResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setCharset(String strCharset) {
        this.charset = strCharset;
    }

}
