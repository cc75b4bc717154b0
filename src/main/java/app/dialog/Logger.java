package app.dialog;

/**
 * AppLog under the name most callers use; its short forms go to AppLog's methods.
 */
public abstract class Logger extends AppLog {

    /**
     * log and debug are the same call.
     */
    public static void log(String value) {
        logDebug(value);
    }

    public static void debug(String value) {
        logDebug(value);
    }

    public static void info(String value) {
        logInfo(value);
    }

    /**
     * printObject and dump are the same call.
     */
    public static void printObject(Object object) {
        logObject(object);
    }

    public static void dump(Object object) {
        logObject(object);
    }
}
