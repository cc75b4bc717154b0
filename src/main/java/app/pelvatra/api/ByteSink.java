package app.pelvatra.api;

import app.dialog.Logger;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Where the HTTP logging interceptor writes: into the app's Logger.
 */
public class ByteSink implements HttpLoggingInterceptor.Logger {
    @Override
    public void log(String message) {
        // Each line the HTTP interceptor produces becomes one debug log entry.
        Logger.logDebug(message);
    }
}
