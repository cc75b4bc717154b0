/*
 * Posts an on/off flag to the server through ServerUtil.postEtcAlarm off the main thread, with no
 * result.
 */
package app.task;

import app.pelvatra.api.ServerUtil;

import android.content.Context;
import android.os.AsyncTask;

public class AlarmSettingTask extends AsyncTask<Boolean, Void, Void> {
    private Context context;

    public AlarmSettingTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        return applyAlarmSetting(params);
    }

    /**
     * Reads only params[0], so execute must be given at least one Boolean.
     */
    protected Void applyAlarmSetting(Boolean... params) {
        Boolean activate = params[0];
        ServerUtil.postEtcAlarm(context, activate);
        return null;
    }
}
