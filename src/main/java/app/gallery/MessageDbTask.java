package app.gallery;

import app.pelvatra.api.NotificationDatabase;

import android.content.Context;

import java.util.HashMap;

/**
 * Stores one received push message (the map MyFirebaseMessagingService builds) as a row of
 * NotificationDatabase. It runs on the caller's thread; the service calls it from a worker.
 */
public class MessageDbTask {
    private final Context context;
    private final HashMap values;

    public MessageDbTask(Context context, HashMap values) {
        this.context = context;
        this.values = values;
    }

    /**
     * Runs the insert on the calling thread, so it must not be called from the UI thread.
     */
    public void execute() {
        // The helper is closed as soon as the insert is done. A new helper is opened for every
        // message.
        try (NotificationDatabase database = new NotificationDatabase(context)) {
            database.insertNotification(values);
        }
    }
}
