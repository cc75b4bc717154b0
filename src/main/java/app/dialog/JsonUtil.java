/*
 * Null-tolerant wrappers around org.json that turn missing input, absent keys and JSONException
 * into a null or a fallback value instead of throwing. Caught exceptions go to
 * AppLog.logException, which prints them only while logging is enabled. Callers must therefore
 * check results rather than rely on errors surfacing.
 */
package app.dialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtil {

    public static JSONArray parseJsonArray(String jsonString) {
        // Null, empty and unparsable text all yield null, so the caller cannot tell them apart.
        if (jsonString == null || "".equals(jsonString)) {
            return null;
        }

        try {
            return new JSONArray(jsonString);
        } catch (JSONException e) {
            AppLog.logException(e);
            return null;
        }
    }

    public static JSONObject parseJsonObject(String jsonString) {
        if (jsonString == null || "".equals(jsonString)) {
            return null;
        }

        try {
            return new JSONObject(jsonString);
        } catch (JSONException e) {
            AppLog.logException(e);
            return null;
        }
    }

    public static int getInt(JSONObject jsonObject, String key) {
        // Integer.MIN_VALUE is the sentinel for a null object, a missing key or a value that
        // getInt rejects.
        return getIntOr(jsonObject, key, Integer.MIN_VALUE);
    }

    public static int getIntOr(JSONObject jsonObject, String key, int fallback) {
        if (jsonObject == null) {
            return fallback;
        }

        if (jsonObject.has(key)) {
            try {
                return jsonObject.getInt(key);
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        }

        return fallback;
    }

    public static JSONObject getJsonObjectAt(JSONArray jsonArray, int position) {
        if (jsonArray == null) {
            return null;
        }

        // An empty array and an element that is not an object both give null.
        if (jsonArray.length() == 0) {
            return null;
        }

        try {
            return jsonArray.getJSONObject(position);
        } catch (JSONException e) {
            AppLog.logException(e);
        }

        return null;
    }

    public static String getString(JSONObject jsonObject, String key) {
        return getStringOr(jsonObject, key, "");
    }

    public static String getStringOr(JSONObject jsonObject, String key, String fallback) {
        if (jsonObject == null) {
            return fallback;
        }

        if (jsonObject.has(key)) {
            try {
                // Only a value whose whole text is null is blanked to an empty string; a value
                // such as nullable is kept as it is.
                return jsonObject.getString(key).replaceAll("^null$", "");
            } catch (JSONException e) {
                AppLog.logException(e);
            }
        }

        return fallback;
    }

    /**
     * Returns the same object so calls can be chained; a null object stays null, and a failed put
     * leaves the object unchanged.
     */
    public static JSONObject putValue(JSONObject jo, String key, Object value) {
        if (jo == null) {
            return null;
        }

        try {
            jo.put(key, value);
        } catch (Exception e) {
            AppLog.logException(e);
        }

        return jo;
    }

    public static JSONObject replaceValue(JSONObject jo, String key, Object value) {
        if (jo == null) {
            return null;
        }

        try {
            // An existing key is removed before the new value is put back under the same name.
            if (jo.has(key)) {
                jo.remove(key);
                jo.put(key, value);
            } else {
                jo.put(key, value);
            }
        } catch (Exception e) {
            AppLog.logException(e);
        }

        return jo;
    }
}
