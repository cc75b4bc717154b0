/*
 * Posts an on/off flag to the server through ServerUtil.postMemoAlarm off the main thread, with no
 * result.
 */
package app.task;

import app.pelvatra.api.ServerUtil;

import android.content.Context;
import android.os.AsyncTask;

public class PopupSettingTask extends AsyncTask<Boolean, Void, Void> {
    private Context context;

    public PopupSettingTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Boolean... params) {
        return applyPopupSetting(params);
    }

    /**
     * Reads only params[0], so execute must be given at least one Boolean.
     */
    protected Void applyPopupSetting(Boolean... params) {
        Boolean activate = params[0];
        ServerUtil.postMemoAlarm(context, activate);
        return null;
    }
}
