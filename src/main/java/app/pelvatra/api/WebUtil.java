/*
 * Gathers what the app uses to talk to the site: the installed version name, the cookies and user
 * agents, and full page URLs built from paths. The version name also ends every user agent.
 * Cookies go to both the mobile and PC hosts of the shared WebView CookieManager. CookieHelper and
 * UrlHelper share the two host constants.
 */
package app.pelvatra.api;

import app.dialog.AppLog;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's version, the site's cookies, user agents and URLs.
 */
public abstract class WebUtil {
    private static final String MOBILE_URL = "https://m.community.example";
    private static final String WWW_URL = "https://www.forum.example";

    public static String getAppVersionName(Context context) {
        try {
            // Logs a failed package lookup and returns an empty name instead of throwing.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.logException(e);
            return "";
        }
    }

    /** The WebView cookie store, shared with the app's own requests. */
    public static abstract class CookieHelper {

        public static CookieManager getCookieManager() {
            return CookieManager.getInstance();
        }

        @SuppressWarnings("deprecation")
        public static CookieSyncManager getSyncManager(Context context) {
            // Creates the sync manager for this context; MainActivity calls this before setting
            // any cookie.
            return CookieSyncManager.createInstance(context);
        }

        /**
         * The same cookie string is stored for both hosts, so pages on either one send it.
         */
        public static void setCookie(String cookie) {
            getCookieManager().setCookie(MOBILE_URL, cookie);
            getCookieManager().setCookie(WWW_URL, cookie);
        }

        /**
         * Joins one name=value pair, so a and 1 give a=1, and flushes at once so it is stored
         * before the next request.
         */
        public static void overwriteCookie(String name, String value) {
            setCookie(name + "=" + value);
            syncCookies();
        }

        public static String getCookies() {
            // Reads only the mobile host's cookies; setCookie keeps both hosts in step for cookies
            // set through it.
            return getCookieManager().getCookie(MOBILE_URL);
        }

        public static void syncCookies() {
            // flush() writes the in-memory cookies to persistent storage.
            getCookieManager().flush();
        }
    }

    /** User agents that tell the site the app and its version. */
    public static abstract class UserAgentHelper {
        public static final String HOST = "m.community.example";
        private static final String MOBILE = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
        private static final String PC = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Safari/537.36";

        /** The newest agent built, sent with downloads. */
        public static String userAgent = MOBILE;

        public static String buildUserAgent(Context context) {
            // Also updates the shared userAgent field; buildPcUserAgent does not, so after a PC
            // build the field still holds the last mobile agent.
            userAgent = appendUserAgent(context, MOBILE);
            return userAgent;
        }

        public static String buildWebViewUserAgent(Context context) {
            return buildUserAgent(context);
        }

        public static String buildPcUserAgent(Context context) {
            return appendUserAgent(context, PC);
        }

        public static String appendUserAgent(Context context, String agent) {
            // For example, version 1.2.3 gives the base agent with the app tag and 1.2.3 appended;
            // a failed lookup leaves the tag with nothing after it.
            return agent + " PelvatraApp/" + getAppVersionName(context);
        }

        public static Map<String, String> getExtraHeaders() {
            // A new map on each call, so callers may change it freely.
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Requested-With", "com.pelvatra.android");
            return headers;
        }
    }

    /** Full URLs of the site's mobile and PC pages from their paths. */
    public static abstract class UrlHelper {

        public static String getMobileUrl(String path) {
            // Anything starting with http, which includes https, passes through unchanged; other
            // paths are appended as given, so they need a leading slash, as in /new/ after the
            // mobile host.
            return path != null && path.startsWith("http") ? path : MOBILE_URL + path;
        }

        public static String getWwwUrl(String path) {
            return path != null && path.startsWith("http") ? path : WWW_URL + path;
        }
    }
}
