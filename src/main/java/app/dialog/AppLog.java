/*
 * Static logging helpers that turn ints, booleans, strings, intents, JSON and Gson-serialised
 * objects into text under a shared default tag. Each typed overload converts its value by string
 * concatenation and forwards to the matching tag variant, so every path ends in one of three
 * sinks. Error text reaches Log.e, and exceptions print their stack trace, only while the private
 * enabled flag is true. The debug and info tag variants have empty bodies and print nothing, and
 * the intent and JSON dumps check the flag before building any text.
 */
package app.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class AppLog {
    /**
     * Read by the error, exception, intent and JSON paths; as a static boolean it starts out
     * false.
     */
    private static boolean enabled;
    private static String TAG = "SAMPLEMALL_LOG";

    public static void logIntDebug(int value) {
        logDebug("" + value);
    }

    public static void logDebug(String value) {
        // Concatenating with an empty string turns a null argument into the text null instead of
        // throwing.
        logDebugWithTag(TAG, "" + value);
    }

    @SuppressWarnings("UnusedParameters")
    public static void logDebugWithTag(String TAG, String value) {
    }

    public static void logBooleanDebug(boolean value) {
        logDebug("" + value);
    }

    public static void logIntError(int value) {
        logError("" + value);

    }

    public static void logError(String value) {
        logErrorWithTag(TAG, "" + value);
    }

    /**
     * The TAG parameter shadows the static field, so the caller's tag is the one used here.
     */
    public static void logErrorWithTag(String TAG, String value) {
        if (enabled) {
            Log.e(TAG, value);
        }
    }

    public static void logIntInfo(int value) {
        logInfo("" + value);
    }

    public static void logInfo(String value) {
        logInfoWithTag(TAG, "" + value);
    }

    @SuppressWarnings("UnusedParameters")
    public static void logInfoWithTag(String TAG, String value) {
    }

    public static void logIntent(Intent intent) {
        logIntentWithTag(TAG, intent);
    }

    public static void logIntentWithTag(String TAG, Intent intent) {
        // Returns before reading the intent or its extras when logging is off.
        if (!enabled) {
            return;
        }

        logInfoWithTag(TAG, "intent S =============================================================================================================================");

        // A null intent still gets both framing lines, so the start and end markers stay paired.
        if (intent == null) {
            logDebugWithTag(TAG, "intent is null");
            logInfoWithTag(TAG, "intent E =============================================================================================================================");
            return;
        }

        if (intent.getData() != null) {
            logDebugWithTag(TAG, "intent data : " + intent.getData().toString());
        }

        // Any exception while reading the action or extras is swallowed, so logging an intent
        // cannot throw into the caller, and the end marker is still written.
        try {
            logDebugWithTag(TAG, "intent action : " + intent.getAction());
            Bundle bundle = intent.getExtras();

            // Each extra prints as key : value for String, Integer, Boolean, Long and ArrayList
            // values; for example, key count holding 3 gives count : 3. Any other type, including
            // a null value, prints a fixed placeholder.
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    if (value instanceof String) {
                        logDebugWithTag(TAG, key + " : " + value);
                    } else if (value instanceof Integer) {
                        logDebugWithTag(TAG, key + " : " + value);
                    } else if (value instanceof Boolean) {
                        logDebugWithTag(TAG, key + " : " + value);
                    } else if (value instanceof Long) {
                        logDebugWithTag(TAG, key + " : " + value);
                    } else if (value instanceof ArrayList<?>) {
                        logDebugWithTag(TAG, key + " : " + value.toString());
                    } else {
                        logDebugWithTag(TAG, key + " : " + "Unknown Type..");
                    }
                }
            }
        } catch (Exception ignored) {
        }

        logInfoWithTag(TAG, "intent E =============================================================================================================================");

    }

    @SuppressWarnings("UnusedParameters")
    public static void logJsonWithTag(String TAG, JSONObject json) {
        if (!enabled) {
            return;
        }

        logDebugWithTag(TAG, "JSON Start =============================================================================");

        if (json == null) {
            logDebugWithTag(TAG, "json is null");
        } else {
            logDebugWithTag(TAG, json.toString());
        }

        logDebugWithTag(TAG, "JSON End ===============================================================================");

    }

    public static void logJson(JSONObject json) {
        logJsonWithTag(TAG, json);
    }

    public static void logObject(Object object) {
        // Gson serialisation runs before logDebug is reached, whatever the enabled flag says.
        logDebug(new GsonBuilder().setPrettyPrinting().create().toJson(object));
    }

    public static void logException(Exception e) {
        if (enabled) {
            // Goes to standard error through printStackTrace, not through the Android Log tag.
            e.printStackTrace();
        }
    }
}
