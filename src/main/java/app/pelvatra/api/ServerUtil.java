/*
 * Performs the app's blocking HTTP calls to the community server. Form posts run through post,
 * postWithRetry (up to three attempts), postRequest and postRequestSafe, ending in postMultipart,
 * which sends an OkHttp multipart request. The profile GET runs through getWithRetry and
 * executeGet on HttpURLConnection with cookie and user-agent headers. The left-menu and app-info
 * loaders fetch JSON with a bare OkHttp GET, store it through AppConfig and fall back to the
 * cached copy. Requests run on the calling thread, except registerGcm's post, which gets its own
 * thread.
 */
package app.pelvatra.api;

import app.dialog.AppConfig;
import app.dialog.JsonUtil;
import app.dialog.Logger;
import app.dialog.StringUtil;
import app.model.GuestProfile;
import app.model.UserProfile;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public abstract class ServerUtil {

    public static final String TAG = "i";

    /**
     * Sends turn=off only when turn is false; with true, no turn field is sent at all. app_version
     * drops its dots, so "2.3.1" is sent as "231". A null turn throws on unboxing inside the try
     * and is only logged.
     */
    public static void postEtcAlarm(Context context, Boolean turn) {
        try {
            Map<String, String> map = new HashMap<>();

            if (turn == false){
                map.put("turn", "off");
            }

            map.put("app_type", "Android");
            map.put("app_version",WebUtil.getAppVersionName(context).replace(".", ""));

            String requestUrl = "https://m.community.example/api/gcm/etc_alarm.php";

            post(context, requestUrl, map);

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Same fields and turn handling as postEtcAlarm, posted to the hot-article endpoint.
     */
    public static void postHotArticleAlarm(Context context, Boolean turn) {
        try {
            Map<String, String> map = new HashMap<>();
            if (turn == false){
                map.put("turn", "off");
            }
            map.put("app_type", "Android");
            map.put("app_version",WebUtil.getAppVersionName(context).replace(".", ""));

            String requestUrl = "https://m.community.example/api/gcm/hot_article.php";

            post(context, requestUrl, map);

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Same fields and turn handling as postEtcAlarm, posted to the keyword endpoint.
     */
    public static void postKeywordAlarm(Context context, Boolean turn) {
        try {

            Map<String, String> map = new HashMap<>();
            if (turn == false){
                map.put("turn", "off");
            }
            map.put("app_type", "Android");
            map.put("app_version",WebUtil.getAppVersionName(context).replace(".", ""));

            String requestUrl = "https://m.community.example/api/gcm/keyword_alarm.php";

            post(context, requestUrl, map);

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Same fields and turn handling as postEtcAlarm, posted to the memo endpoint.
     */
    public static void postMemoAlarm(Context context, Boolean turn) {
        try {

            Map<String, String> map = new HashMap<>();
            if (turn == false){
                map.put("turn", "off");
            }
            map.put("app_type", "Android");
            map.put("app_version",WebUtil.getAppVersionName(context).replace(".", ""));

            String requestUrl = "https://m.community.example/api/gcm/memo.php";

            post(context, requestUrl, map);

        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Tries executeGet up to three times and stops at the first non-null result. Only a thrown
     * exception is followed by a 500 ms pause, so three failures cost about 1.5 s of sleeping plus
     * the requests. The "" that executeGet returns for 400/401 is non-null and ends the loop at
     * once. Returns null when all three attempts throw.
     */
    private static String getWithRetry(Context context, String url, Map<String, String> map) {
        String responseMessage = null;
        int tryCount = 0;
        do {
            tryCount++;
            Logger.logError("=============================================================================================================");
            Logger.logError("PPOMServerUtil [GET], tryCount : " + tryCount + ", url : " + url);
            try {
                responseMessage = executeGet(context, url, map);
            } catch (Exception e) {
                Logger.logException(e);

                //  retry after a short pause.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    Logger.logException(e1);
                }
            }

        } while (responseMessage == null && tryCount < 3);

        return responseMessage;
    }


    /**
     * Fetches app info on every call, with no age check, and saves it via saveAppInfo. Any failure
     * in the fetch is swallowed silently, leaving appInfoJson null. If the result is blank, the
     * cached left-menu JSON from getCachedLeftMenu is returned instead. The stream holds the
     * text's bytes in the platform default charset, or is null when both strings are blank.
     */
    public static InputStream getLeftMenuSearchXml(final Context context) {
        Logger.logInfo("xml getLeftMenuSearchXml1");
        String leftMenuSearchCache = AppConfig.getInstance().getLeftMenuUpdatedAt(context);
        String leftMenuSearchStart = StringUtil.currentTimestamp();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);

        Logger.logInfo("xml getLeftMenuSearchXml2");

        try {
            StringUtil.diffMillis(dateFormat.parse(leftMenuSearchCache), dateFormat.parse(leftMenuSearchStart));
        } catch (ParseException e) {
            Logger.logException(e);
        } catch (Exception e) {
            Logger.logException(e);
        }

        Logger.logInfo("xml getLeftMenuSearchXml3");

        String appInfoJson = null;
        final String xmlStr = AppConfig.getInstance().getCachedLeftMenu(context);
        try {
            Logger.logInfo("Search  json -------------------" + " 1");

            appInfoJson = fetchOkHttpString(context,"https://m.community.example/api/board/app_info.php?iscache=1",
                    new HashMap<String, String>() {
                    }
            );

            Logger.logInfo("Search  json -------------------");
            Logger.logInfo(appInfoJson);

            AppConfig.getInstance().saveAppInfo(context, appInfoJson);
        } catch (Exception e) {
        }

        if (StringUtil.isBlank(appInfoJson) && !StringUtil.isBlank(xmlStr)) {
            appInfoJson = xmlStr;
        }

        return !StringUtil.isBlank(appInfoJson) ? new ByteArrayInputStream(appInfoJson.getBytes()) : null;
    }

    /**
     * Returns the whole body on 200, "" on 400 or 401, and throws IOException on any other status.
     * A malformed URL becomes an IllegalArgumentException, which getWithRetry also catches and
     * retries. With an empty map the URL is used unchanged. The connection is disconnected in
     * finally on every path.
     */
    private static String executeGet(Context context, String url, Map<String, String> map) throws IOException {

        if (!map.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder();
            Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();//Map의 EntrySet Iterator
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                stringBuilder.append(entry.getKey());// QueryString KEY
                stringBuilder.append('=');
                stringBuilder.append(entry.getValue());// QueryString Value
                if (iterator.hasNext()) {
                    stringBuilder.append('&');
                }
            }
            //stringBuilder에 담긴 map안의 값을 Encoded..
            String query = URLEncoder.encode(stringBuilder.toString(), "UTF-8");
            //기존 URL과 QueryString을 합침.
            url = url + "?" + query;
        }

        Logger.logInfo("==============================================================================================");
        Logger.logInfo("REQUEST >>>>>>>>>>>>>>>>>>>>>>>>>>>>>> ");
        Logger.logInfo(url);

        URL mURL;
        try {
            mURL = new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + url);
        }

        HttpURLConnection conn = null;
        String response = null;

        try {
            conn = (HttpURLConnection) mURL.openConnection();
            conn.setUseCaches(false);
            conn.setRequestMethod("GET");
            // Headers must be set before getResponseCode below, because that call sends the
            // request and HttpURLConnection rejects header changes after connecting.
            conn.setRequestProperty("Host", WebUtil.UserAgentHelper.HOST);
            conn.setRequestProperty("Cookie", WebUtil.CookieHelper.getCookies());
            conn.setRequestProperty("Referer", "http://m.community.example");
            conn.setRequestProperty("User-Agent", WebUtil.UserAgentHelper.buildUserAgent(context));

            int responseCode = conn.getResponseCode();

            // 400 and 401 answer with an empty response instead of an error
            if (responseCode == HttpURLConnection.HTTP_BAD_REQUEST || responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                response = "";
            } else if (responseCode != HttpURLConnection.HTTP_OK) {
                Logger.logErrorWithTag(TAG, "Get failed with error code " + responseCode);
                Logger.logErrorWithTag(TAG, "error endpoint : " + url);
                throw new IOException("Get failed with error code " + responseCode);
            }

            // Reads in 1024-byte chunks until read returns -1, then decodes the bytes with the
            // platform default charset.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream instream = conn.getInputStream();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                byte[] buffer = new byte[1024];

                while (true) {
                    int len = instream.read(buffer, 0, buffer.length);
                    if (len == -1) {
                        break;
                    }
                    baos.write(buffer, 0, len);
                }

                byte[] data = baos.toByteArray();
                response = new String(data);

                Logger.logInfo("RESPONSE >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
                Logger.logInfo("RES : " + response);
                Logger.logInfo("RESPONSE <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            }
        } finally {
            if (conn != null) conn.disconnect();
        }

        return response;
    }

    /**
     * Refetches the board list only when there is no cache or diff exceeds a day. diff stays -1 if
     * parsing fails, and a -1 never triggers a refetch on its own.
     */
    public static InputStream getLeftMenuXml(Context context) {
        Logger.logInfo("xml getLeftMenuXml1");
        String leftMenuCache = AppConfig.getInstance().getLeftMenuUpdatedAt(context);
        String leftMenuStart = StringUtil.currentTimestamp();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);

        Logger.logInfo("xml getLeftMenuXml2");

        // Example: a cache stamped at 10:00 and a current time of 11:00 the next day give
        // 90,000,000 ms, which is above 86,400,000, so the list is refetched.
        long diff = -1;
        try {
            diff = StringUtil.diffMillis(dateFormat.parse(leftMenuCache), dateFormat.parse(leftMenuStart));
        } catch (ParseException e) {
            Logger.logException(e);
        } catch (Exception e) {
            Logger.logException(e);
        }

        Logger.logInfo("xml getLeftMenuXml3");

        String appInfoJson = null;
        final String xmlStr = AppConfig.getInstance().getCachedLeftMenu(context);
        // diff comes from diffMillis: a day is 86400 seconds in milliseconds.
        if (StringUtil.isBlank(xmlStr) || diff > 86400L * 1000) {

            try {
                Logger.logInfo("xml -------------------" + " 1");

                appInfoJson = fetchOkHttpString(context, "https://m.community.example/api/board/board_list.php?iscache=1", new HashMap<String, String>() {
                    }
                );

                Logger.logInfo("xml -------------------");
                // The cache and its timestamp are saved after any fetch that did not throw, even
                // one with a blank body. A thrown fetch leaves both untouched, so the next call
                // tries again.
                AppConfig.getInstance().saveCachedLeftMenu(context, appInfoJson);
                AppConfig.getInstance().saveLeftMenuUpdatedAt(context);
            } catch (Exception e) {
            }

        }

        // Covers two cases: a fresh cache, where no fetch ran and appInfoJson is still null, and a
        // failed or blank fetch. xmlStr is the value read before any save above.
        if ((StringUtil.isBlank(appInfoJson) && !StringUtil.isBlank(xmlStr))) {
            appInfoJson = xmlStr;
        }

        return !StringUtil.isBlank(appInfoJson) ? new ByteArrayInputStream(appInfoJson.getBytes()) : null;
    }

    /**
     * Any exception replaces the partly filled profile with a GuestProfile; one example is the
     * JSONException from the "" that executeGet returns for 400/401.
     */
    public static UserProfile fetchUserProfile(Context context) {
        UserProfile profile = new UserProfile();

        try {
            String json = getWithRetry(context, "https://m.community.example/api/users/profile.php", new HashMap<String, String>());

            JSONObject object = new JSONObject(json);

            profile.setNickname(JsonUtil.getString(object, "nickname"));
            profile.setPoint(JsonUtil.getInt(object, "point"));
            profile.setLevel(JsonUtil.getString(object, "level"));
            profile.setRank(JsonUtil.getInt(object, "rank"));

            String pictureUrl = JsonUtil.getString(object, "picture");
            if (!StringUtil.isBlank(pictureUrl)) {
                profile.setPicture(pictureUrl);
            }

            // Server flags become the four alarm preferences that registerGcm later reads; each
            // stores getIntOr(..., 0) > 0, so 0 or below stores false.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_gcm_keyword_enable", JsonUtil.getIntOr(object, "keyword", 0) > 0).apply();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_gcm_memo_enable", JsonUtil.getIntOr(object, "get_memo", 0) > 0).apply();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_gcm_hot_article_enable", JsonUtil.getIntOr(object, "hot_article", 0) > 0).apply();
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_gcm_etc_enable", JsonUtil.getIntOr(object, "etc_alarm", 0) > 0).apply();

            // Runs only after every field above has parsed without throwing.
            AppConfig.getInstance().saveUserInfo(context, object);
        } catch (Exception e) {
            profile = new GuestProfile();
        }

        return profile;
    }

    /**
     * Builds a new OkHttp client per call, with a logging interceptor that writes into a ByteSink,
     * and sends a plain GET. It returns the body text whatever the status code, since OkHttp does
     * not throw on non-2xx responses. try-with-resources closes the response.
     */
    private static String fetchOkHttpString(Context context,String url,Map bodys) throws IOException {
        String json = null;
        ByteSink byteSink = new ByteSink();

        //add log interceptor
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(byteSink);

        //add log interceptor
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        MediaType.parse("text/html; charset=euc-kr");

        Logger.logInfo("postOkHttpd ------------------------- ");
        Logger.logInfo("url : " + url);

        Request request = new Request.Builder()
                .url(url)
                .build();


        try (Response response = okHttpClient.newCall(request).execute()) {

            json = response.body().string();

        }

        return json;
    }


    /**
     * The server calls run first, and post catches their failures, so the local logged-in state
     * and user info are cleared even when the network is down.
     */
    public static void logout(Context context) {
        unregisterGcm(context);
        logoutSite(context);

        AppConfig.getInstance().setLoggedIn(context, false);
        AppConfig.getInstance().clearUserInfo(context);
    }


    /**
     * Delegates with an empty file map, so postMultipart sends form fields only.
     */
    public static String post(Context context, String url, Map<String, String> params) {
        return postWithRetry(context, url, params, new HashMap<String, Uri>());
    }

    /**
     * Makes up to three attempts and ends at the first non-null response. postRequestSafe catches
     * its own exceptions and returns null, so a failed attempt usually comes back as null rather
     * than reaching the catch here, and the next try then starts without the 500 ms pause. Returns
     * null after three failures.
     */
    public static String postWithRetry(Context context, String url, Map<String, String> params, Map<String, Uri> files) {
        String responseMessage = null;
        int tryCount = 0;
        do {
            tryCount++;
            Logger.logError("=============================================================================================================");
            Logger.logError("PPOMServerUtil [POST], tryCount : " + tryCount + ", url : " + url);
            try {
                responseMessage = postRequest(context, url, params, files);
                Logger.logError("PPOMServerUtil [POST], responseMessage : " + responseMessage);
            } catch (Exception e) {
                Logger.logException(e);

                //  retry after a short pause.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }

        } while (responseMessage == null && tryCount < 3);

        return responseMessage;
    }

    public static String postRequest(Context context, String url, Map<String, String> params, Map<String, Uri> files) {
        return postRequestSafe(context, url, params, files, true);
    }

    /**
     * Swallows every exception from postMultipart and returns null instead; that null is what
     * drives postWithRetry's retry.
     */
    public static String postRequestSafe(final Context context, final String url, final Map<String, String> params, final Map<String, Uri> files, boolean isSSL) {


        String json = null;
        try {

            json = postMultipart(context, url, params, files);

            Logger.logInfo("==============================================================================================");
            Logger.logInfo("REQUEST >>>>>>>>>>>>>>>>>>>>>>>>>>>>>> ");
            Logger.logInfo(json);

        } catch (Exception e) {
            Logger.logException(e);
        }

        return json;
    }

    public static String postMultipart(Context context, String url, Map<String, String> bodys, Map<String, Uri> bodyFiles) throws IOException {
        String json = null;
        ByteSink byteSink = new ByteSink();

        //add log interceptor
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor(byteSink);

        //add log interceptor
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .build();

        MediaType.parse("text/html; charset=euc-kr");
        MultipartBody.Builder body = new MultipartBody.Builder();
        body.setType(MultipartBody.FORM);

        // Each string pair becomes a plain form field.
        for (Map.Entry<String, String> entry : bodys.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            body.addFormDataPart(key, value);
        }

        for (Map.Entry<String, Uri> entry : bodyFiles.entrySet()) {
            String key = entry.getKey();
            Uri value = entry.getValue();

            // The Uri's string form is used directly as a filesystem path, so the Uri must hold a
            // plain path such as /sdcard/a.png.
            File file = new File(value.toString());

            String mimeType = "image/jpeg";
            // The suffix check is case-sensitive: "a.png" is sent as image/png, but "a.PNG" or
            // "a.gif" is sent as image/jpeg.
            if (file.getName().endsWith("png")) {
                mimeType = "image/png";
            }

            body.addFormDataPart(key, file.getName(),
                    RequestBody.create(MediaType.parse(mimeType), file));
        }

        Logger.logInfo("postOkHttpd ------------------------- ");
        Logger.logInfo("url : " + url);
        Logger.logInfo(bodys.toString());

        // With no fields and no files, an empty body is sent instead, because building a
        // MultipartBody with no parts throws IllegalStateException.
        Request request = new Request.Builder().url(url).post(bodys.isEmpty() && bodyFiles.isEmpty() ? RequestBody.create(new byte[0]) : body.build()).build();

        // Returns the body text for any status; network errors propagate as IOException.
        try (Response response = okHttpClient.newCall(request).execute()) {
            json = response.body().string();
        }

        return json;
    }

    /**
     * Reads the four alarm preferences on the caller's thread and sends 1 or 0 for each; when
     * never set, memo and hot-article default to off, and keyword and etc default to on. The post
     * runs on a new thread, so this returns at once, and the "success" log below is written before
     * the request finishes, whatever its outcome.
     */
    public static void registerGcm(final Context context, final String regid) {
        final Map<String, String> map = new HashMap<>();
        map.put("reg_id", regid);
        map.put("app_type", "Android");
        map.put("app_version",WebUtil.getAppVersionName(context).replace(".", ""));

        map.put("get_memo", PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_gcm_memo_enable", false) ? "1" : "0");
        map.put("hot_article", PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_gcm_hot_article_enable", false) ? "1" : "0");
        map.put("keyword", PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_gcm_keyword_enable", true) ? "1" : "0");
        map.put("etc_alarm", PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_gcm_etc_enable", true) ? "1" : "0");

        new Thread(() -> {
            String requestUrl = "https://m.community.example/api/gcm/regist_v2.php";
            post(context, requestUrl, map);
        }).start();

        // the registration token itself is kept out of the log
        Log.w("callApi_RegistGCM_User", "reg_id => (hidden)");
        Log.w("callApi_RegistGCM_User", "app_type => Android");
        Log.w("callApi_RegistGCM_User", "success");
    }

    /**
     * Posts with no fields, so postMultipart sends an empty body.
     */
    private static void logoutSite(Context context) {
        try {
            post(context, "https://m.community.example/nzboard/logout.php?s_url=/new/", new HashMap<String, String>());
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Same empty-body post, to the unregister endpoint; a failure is logged and the caller
     * continues.
     */
    public static void unregisterGcm(Context context) {
        try {
            post(context, "https://m.community.example/api/gcm/unregist.php", new HashMap<String, String>());

        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
