/*
 * Stores the sign-in id and password in the default SharedPreferences under the keys "id" and
 * "pwd", each passed through AesCipher.encrypt first, all on a background thread.
 */
package app.task;

import app.dialog.AppLog;

import app.pelvatra.api.AesCipher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

public class SaveSignInTask extends AsyncTask<String, Void, Void> {
    private static final String TAG = "h";

    private Context context;

    public SaveSignInTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        return saveSignIn(params);
    }

    /**
     * params[0] is the id and params[1] the password. Passing fewer than two throws.
     */
    protected Void saveSignIn(String... params) {
        String id = params[0];
        String pwd = params[1];

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        try {
            id = AesCipher.encrypt(id);
            pwd = AesCipher.encrypt(pwd);
        } catch (Exception e) {
            AppLog.logException(e);
        }

        editor.putString("id", id).putString("pwd", pwd);
        // commit blocks until the write finishes, which is acceptable because this runs off the
        // main thread.
        editor.commit();

        AppLog.logDebugWithTag(TAG, "User Sign Info saved.");
        return null;
    }
}
