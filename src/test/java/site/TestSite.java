package site;

import android.webkit.CookieManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

/** Test set-ups: the stand-in site with no session cookie, and a site that can't be reached. */
public final class TestSite {

    /** Starts the stand-in site and drops the app's cookies, so the app is signed out. */
    public static void startSignedOut() {
        StandInSite.start();
        CookieManager.getInstance().removeAllCookies(null);
    }

    /** Sends every connection to a closed local port; gives the selector to put back. */
    public static ProxySelector unreachable() {
        // The caller must hand this back to ProxySelector.setDefault, or every later test in this
        // JVM stays cut off.
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            // Failures go unreported here; the caller only sees the connection error.
            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        return before;
    }
}
