/*
 * Fetches the current user's profile through ServerUtil.fetchUserProfile off the main thread and
 * returns it as the task result. onPostExecute is not overridden, so callers read the result by
 * subclassing or through get().
 */
package app.task;

import app.dialog.AppLog;

import app.pelvatra.api.ServerUtil;

import app.model.UserProfile;

import android.content.Context;
import android.os.AsyncTask;

public class MyInfoTask extends AsyncTask<Void, Void, UserProfile> {
    private Context context;

    public MyInfoTask(Context context) {
        this.context = context;
    }

    @Override
    protected UserProfile doInBackground(Void... params) {
        return loadMyInfo(params);
    }

    protected UserProfile loadMyInfo(Void... params) {
        AppLog.logDebug("MyInfoAsyncTask");

        return ServerUtil.fetchUserProfile(context);
    }
}
