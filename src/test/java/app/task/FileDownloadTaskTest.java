/*
 * Checks that FileDownloadTask hands links to the system DownloadManager under a file name taken
 * from the response, and reports a bad link in a toast. The download helper runs a task to
 * completion and then reads the newest request in Robolectric's DownloadManager shadow, so each
 * call looks at the request it added itself. StandInSite serves the site before each test, and a
 * test may add its own route with StandInSite.on.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import site.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void site() {
        StandInSite.start();
    }

    /** As the sub-browser hands over a download link. */
    private ShadowDownloadManager.ShadowRequest download(String url) throws Exception {
        FileDownloadTask task = new FileDownloadTask();
        task.setContext(context);
        task.setCharset("UTF-8");
        task.execute(url).get();
        ShadowDownloadManager dm = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        // getRequestCount() - 1 picks the request this call queued, since requests from earlier
        // calls in the same test stay in the shadow.
        return shadowOf(dm.getRequest(dm.getRequestCount() - 1));
    }

    @Test
    public void queuesAttachmentUnderItsNameAndFollowsOldPathRedirect() throws Exception {
        String url = "https://m.community.example/nzboard/download2.php?id=notice&no=1";
        ShadowDownloadManager.ShadowRequest direct = download(url);
        // The attachment is queued at the link itself and named site notice.png from the site's
        // answer.
        assertEquals(url, direct.getUri().toString());
        assertTrue(direct.getDestination().toString().endsWith("/site notice.png"));

        // The old zboard path is redirected, and the queued request uses the final nzboard URL and
        // also carries it among its request headers.
        ShadowDownloadManager.ShadowRequest moved = download("https://m.community.example/zboard/download2.php?id=notice&no=1");
        assertEquals(url, moved.getUri().toString());
        assertTrue(moved.getDestination().toString().endsWith("/site notice.png"));
        assertTrue(moved.getRequestHeaders().toString().contains(url));
    }

    @Test
    public void dispositionWithoutFileNameNamesTheFileFromTheUrl() throws Exception {
        // This route sends a Content-Disposition with no filename, so the name comes from the
        // URL's last path segment, report.txt.
        StandInSite.on("m.community.example/files/report", call -> {
            call.header("Content-Disposition", "inline");
            call.send(200, "text/plain", "report");
        });
        ShadowDownloadManager.ShadowRequest request = download("https://m.community.example/files/report.txt");
        assertTrue(request.getDestination().toString().endsWith("/report.txt"));
    }

    @Test
    public void badLinkIsToldInAToastOnTheMainThread() throws Exception {
        FileDownloadTask task = new FileDownloadTask();
        task.setContext(context);
        // A string with no scheme fails URL parsing, and the exception's name reaches a toast
        // posted to the main looper, which is why the looper is idled before reading it.
        task.execute("no link").get();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("MalformedURLException"));
    }
}
