/*
 * Posts an on/off flag to the server through ServerUtil.postKeywordAlarm off the main thread, with
 * no result.
 */
package app.task;

import app.pelvatra.api.ServerUtil;

import android.content.Context;
import android.os.AsyncTask;

public class SoundSettingTask extends AsyncTask<Boolean, Void, Void> {
    private Context context;

    public SoundSettingTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        return applySoundSetting(params);
    }

    /**
     * Reads only params[0], so execute must be given at least one Boolean.
     */
    protected Void applySoundSetting(Boolean... params) {
        Boolean activate = params[0];
        ServerUtil.postKeywordAlarm(context, activate);
        return null;
    }
}
