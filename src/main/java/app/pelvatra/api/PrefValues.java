/*
 * Wraps default SharedPreferences reads so that a null context, a null preference object or an
 * exception from the read each yield the caller's default instead of failing. Writes go through
 * two Runnable savers that the caller can run on any thread or executor. Each saver checks the
 * context the same way and saves with apply().
 */
package app.pelvatra.api;

import app.dialog.Logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class PrefValues {

    /**
     * A key stored with a different type makes getBoolean throw ClassCastException, and the catch
     * turns that into defaultVal; for example, a key saved as the string "true" reads as
     * defaultVal.
     */
    public static Boolean getBooleanPref(Context context, String key, boolean defaultVal){
        Logger.logDebug("getPrefValueOf(Boolean)");

        if(context == null){
            Logger.logError("why context is null....33");
            return defaultVal;
        }
        SharedPreferences defaultSharedPref = null;
        defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        if(defaultSharedPref == null){
            Logger.logError("wtf getRecentPosition defaultSharedPref is null");
            return defaultVal;
        }

        Boolean result = defaultVal;
        try{
            result =  defaultSharedPref.getBoolean(key, defaultVal);
        }catch (Exception e){
            Logger.logError("wtf getPrefValueOf error");
            e.printStackTrace();
            result = defaultVal;
        }

        return result;
    }

    /**
     * Same checks as getBooleanPref; an int key that was saved as a long or a string also falls
     * back to defaultVal through the catch.
     */
    public static int getIntPref(Context context, String key, int defaultVal){
        Logger.logDebug("getPrefValueOf(int)");

        if(context == null){
            Logger.logError("why context is null....33");
            return defaultVal;
        }
        SharedPreferences defaultSharedPref = null;
        defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        if(defaultSharedPref == null){
            Logger.logError("wtf getRecentPosition defaultSharedPref is null");
            return defaultVal;
        }

        int result = defaultVal;
        try{
            result =  defaultSharedPref.getInt(key, defaultVal);
        }catch (Exception e){
            Logger.logError("wtf getPrefValueOf error");
            e.printStackTrace();
            result = defaultVal;
        }

        return result;
    }

    public static String getStringPref(Context context, String key, String defaultVal){
        Logger.logDebug("getPrefValueOf(String)");


        if(context == null){
            Logger.logError("why context is null....33");
            return defaultVal;
        }
        SharedPreferences defaultSharedPref = null;
        defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        if(defaultSharedPref == null){
            Logger.logError("wtf getRecentPosition defaultSharedPref is null");
            return defaultVal;
        }

        String result = defaultVal;
        try{
            String stored =  defaultSharedPref.getString(key, defaultVal);
            // A missing key already yields defaultVal from getString itself; this branch maps any
            // remaining null result to defaultVal as well.
            if(stored == null){
                Logger.logError("wtf getRecentPosition null");
                return defaultVal;
            }
            result = stored;

        }catch (Exception e){
            Logger.logError("wtf getPrefValueOf error");
            e.printStackTrace();
            result = defaultVal;
        }

        return result;
    }

    /**
     * Captures context, key and value at construction and writes them only when run() executes; a
     * null context or preferences object makes run() log and skip the write.
     */
    public static class PrefBooleanSaver implements Runnable{

        private final Context context;
        private final String key;
        private final Boolean value;

        public PrefBooleanSaver(Context context, String key, Boolean value) {
            this.context = context;
            this.key = key;
            this.value = value;
        }

        @Override
        public void run() {
            if(context == null){
                Logger.logError("why context is null....2");
                return;
            }


            SharedPreferences defaultSharedPref = null;
            defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            if(defaultSharedPref == null){
                Logger.logError("why context is null....44");
                return;
            }

            // apply() updates the in-memory preferences at once and persists to disk
            // asynchronously, so a read right after run() already sees the new value.
            defaultSharedPref.edit().putBoolean(this.key, this.value).apply();
        }
    }

    /**
     * String counterpart of PrefBooleanSaver, with the same null checks and apply() write.
     */
    public static class PrefStringSaver implements Runnable{

        private final Context context;
        private final String key;
        private final String value;

        public PrefStringSaver(Context context, String key, String value) {
            this.context = context;
            this.key = key;
            this.value = value;
        }

        @Override
        public void run() {
            if(context == null){
                Logger.logError("why context is null....2");
                return;
            }


            SharedPreferences defaultSharedPref = null;
            defaultSharedPref = PreferenceManager.getDefaultSharedPreferences(context);

            if(defaultSharedPref == null){
                Logger.logError("why context is null....44");
                return;
            }

            // putString with a null value removes the key, after which getStringPref returns its
            // defaultVal.
            defaultSharedPref.edit().putString(this.key, this.value).apply();
        }
    }

}
