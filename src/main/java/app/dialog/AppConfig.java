/*
 * Keeps app-wide settings in one private SharedPreferences file, reached through one shared
 * instance. Each getter reads a single key with a fallback: false for flags and an empty string
 * for text. Each setter writes a single key with apply(), which updates the in-memory values at
 * once and writes the file in the background. Every call takes a Context only to open the file, so
 * the instance itself holds no state.
 */
package app.dialog;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * App-wide settings kept in one SharedPreferences file: the permission flag, the social sign-in
 * info, the left-menu cache and its time, the app info, the user info and the logged-in flag.
 */
public class AppConfig {
    private static final String PREFS = "AppConfig";
    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static final AppConfig INSTANCE = new AppConfig();

    private AppConfig() {
    }

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Looks the file up on each call; the same name and mode give the same SharedPreferences
     * object in the process, so a write from one method is seen by the others.
     */
    private SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isPermissionGranted(Context context) {
        return prefs(context).getBoolean("permission_granted", false);
    }

    public void setPermissionGranted(Context context, boolean granted) {
        prefs(context).edit().putBoolean("permission_granted", granted).apply();
    }

    public void setSocialGb(Context context, String socialGb) {
        prefs(context).edit().putString("social_gb", socialGb).apply();
    }

    public void setSocialInfo(Context context, String socialInfo) {
        prefs(context).edit().putString("social_info", socialInfo).apply();
    }

    public String getSocialGb(Context context) {
        return prefs(context).getString("social_gb", "");
    }

    public String getSocialInfo(Context context) {
        return prefs(context).getString("social_info", "");
    }

    public String getCachedLeftMenu(Context context) {
        return prefs(context).getString("left_menu", "");
    }

    public void saveCachedLeftMenu(Context context, String xml) {
        prefs(context).edit().putString("left_menu", xml).apply();
    }

    public String getLeftMenuUpdatedAt(Context context) {
        return prefs(context).getString("left_menu_updated_at", "");
    }

    public void saveLeftMenuUpdatedAt(Context context) {
        // Stores the moment of saving, as FormatUtil formats it, rather than a value the caller
        // passes; it marks when the menu cache was written only if called together with
        // saveCachedLeftMenu.
        prefs(context).edit().putString("left_menu_updated_at", FormatUtil.currentTimestamp()).apply();
    }

    public void saveAppInfo(Context context, String appInfo) {
        prefs(context).edit().putString("app_info", appInfo).apply();
    }

    /**
     * Keeps the object as its JSON text; clearUserInfo removes the key rather than writing an
     * empty value.
     */
    public void saveUserInfo(Context context, JSONObject userInfo) {
        prefs(context).edit().putString("user_info", userInfo.toString()).apply();
    }

    public void clearUserInfo(Context context) {
        prefs(context).edit().remove("user_info").apply();
    }

    public boolean isLoggedIn(Context context) {
        return prefs(context).getBoolean("logged_in", false);
    }

    public void setLoggedIn(Context context, boolean loggedIn) {
        prefs(context).edit().putBoolean("logged_in", loggedIn).apply();
    }
}
