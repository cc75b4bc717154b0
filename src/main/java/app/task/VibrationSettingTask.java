/*
 * Posts an on/off flag to the server through ServerUtil.postHotArticleAlarm off the main thread,
 * with no result.
 */
package app.task;

import app.pelvatra.api.ServerUtil;

import android.content.Context;
import android.os.AsyncTask;

public class VibrationSettingTask extends AsyncTask<Boolean, Void, Void> {
    private Context context;

    public VibrationSettingTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        return applyVibrationSetting(params);
    }

    /**
     * Reads only params[0], so execute must be given at least one Boolean.
     */
    protected Void applyVibrationSetting(Boolean... params) {
        Boolean activate = params[0];
        ServerUtil.postHotArticleAlarm(context, activate);
        return null;
    }
}
