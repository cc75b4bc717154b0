/*
 * Signs in to the forum by POSTing form fields built from an id/password pair, a social login
 * pair, or both. It then takes the PHPSESSID cookie as the session id, copies every returned
 * cookie through WebUtil.CookieHelper, and parses the response body into a MenuItemSink. The
 * network work runs in doInBackground. The session id, which is null on failure or missing input,
 * reaches each registered MenuCallback on the main thread along with the credentials and the
 * parsed user.
 */
package app.task;

import app.dialog.AppLog;
import app.dialog.FormatUtil;
import app.dialog.JsonUtil;

import app.pelvatra.api.WebUtil;

import app.model.MenuItemSink;

import callbacks.MenuCallback;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SignInTask extends AsyncTask<String, Void, String> {
    /**
     * Created on first use. Null means no callbacks have been registered.
     */
    private List listeners;
    /**
     * These fields are written in signIn on the background thread and read in onSignInResult after
     * AsyncTask hands the result back on the main thread.
     */
    private String response;
    private String sessionId;
    private String userId;
    private String password;
    private String socialType;
    private String socialInfo;

    /**
     * A new MenuItemSink is created on each run. It stays unparsed if signIn returns early.
     */
    private MenuItemSink user;

    public SignInTask() {
    }

    public void addListener(MenuCallback listener) {
        if (listeners == null) {
            listeners = new ArrayList();
        }
        listeners.add(listener);
    }

    /**
     * Passes the stored credentials, the social fields and the parsed user to each callback, in
     * the order they were added.
     */
    protected void onSignInResult(String sessionId) {
        if (listeners != null) {
            for (MenuCallback listener : (List<MenuCallback>) listeners) {
                listener.onSignInResult(userId, password, socialType, socialInfo, sessionId, user);
            }
        }
        super.onPostExecute(sessionId);
    }

    @Override
    protected String doInBackground(String... params) {
        return signIn(params);
    }

    @Override
    protected void onPostExecute(String result) {
        onSignInResult(result);
    }

    /**
     * params[0] is the id, [1] the password, [2] the return URL (null gives "/new/") and [3] the
     * app version. The social fields [4] and [5] are read only when at least six are given, so at
     * least four params are required.
     */
    protected String signIn(String... params) {
        user = new MenuItemSink();

        sessionId = null;
        userId = params[0];
        password = params[1];

        if (params.length >= 6) {
            socialType = params[4];
            socialInfo = params[5];
        }

        AppLog.logInfo("SignInAsyncTask, user_id : " + userId);
        AppLog.logInfo("SignInAsyncTask, password : " + (FormatUtil.isBlank(password) ? "" : "****"));
        AppLog.logInfo("SignInAsyncTask, social_gb : " + socialType);
        AppLog.logInfo("SignInAsyncTask, social_info : " + (FormatUtil.isBlank(socialInfo) ? "" : "****"));

        String returnUrl = params[2];
        if (returnUrl == null) returnUrl = "/new/";

        String appVersion = params[3];
        if (appVersion == null) appVersion = "1111";

        // Returns before any network call when all four inputs are blank. Callbacks are still
        // notified, with a null session id.
        if (FormatUtil.isBlank(userId) &&
            FormatUtil.isBlank(password) &&
            FormatUtil.isBlank(socialType) &&
            FormatUtil.isBlank(socialInfo)) {

            AppLog.logError("SignInAsyncTask, User Info Requried!");
            return null;
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("https://www.forum.example/zboard/login_check.php");

        try {
            httpPost.setHeader("Referer", "http://m.forum.example");

            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();

            // Each pair is sent only when both of its halves are non-blank. For example, an id
            // with a blank password plus a full social pair sends only the social fields.
            if (!FormatUtil.isBlank(userId) && !FormatUtil.isBlank(password)) {
                nameValuePairs.add(new BasicNameValuePair("user_id", userId));     //아이디
                nameValuePairs.add(new BasicNameValuePair("password", password));  //패스워드
            }
            if (!FormatUtil.isBlank(socialType) && !FormatUtil.isBlank(socialInfo)) {
                nameValuePairs.add(new BasicNameValuePair("social_gb", socialType));
                nameValuePairs.add(new BasicNameValuePair("social_info", socialInfo));
            }

            nameValuePairs.add(new BasicNameValuePair("auto_login", "1"));
            nameValuePairs.add(new BasicNameValuePair("s_url", returnUrl));
            nameValuePairs.add(new BasicNameValuePair("app_type", "Android"));
            // Dots are removed from the version, so "1.2.3" is sent as "123".
            nameValuePairs.add(new BasicNameValuePair("app_version", appVersion.replace(".", "")));
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

            HttpResponse resp = httpClient.execute(httpPost);

            response = EntityUtils.toString(resp.getEntity());

            List<Cookie> cookies = httpClient.getCookieStore().getCookies();
            AppLog.logDebug("SignInAsyncTask, cookies size : " + (cookies == null ? "null" : cookies.size()));

            JSONObject json = JsonUtil.parseJsonObject(response);
            String resultMessage = JsonUtil.getStringOr(json, "returnMessage", "");
            AppLog.logDebug("returnMessage : " + resultMessage);

            // If several PHPSESSID cookies are present, the last one wins. Every cookie, including
            // PHPSESSID, is passed to overwriteCookie.
            for (Cookie cookie : cookies) {
                if (cookie.getName().equalsIgnoreCase("PHPSESSID")) {
                    sessionId = cookie.getValue();
                }

                WebUtil.CookieHelper.overwriteCookie(cookie.getName(), cookie.getValue());
            }
        } catch (Exception e) {
            AppLog.logError("SingIn Fail!");
            AppLog.logException(e);
        } finally {
            // Releases the client's connections on both the success and failure paths.
            httpClient.getConnectionManager().shutdown();
        }

        user.sessionId = sessionId;

        // Runs after both success and failure. On a failed first request, parse receives a null
        // response.
        user.parse(response);

        return sessionId;
    }
}
