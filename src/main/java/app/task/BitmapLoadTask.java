/*
 * Downloads an image from a URL on a background thread and decodes it into a Bitmap. The Bitmap is
 * then handed to the onBitmapLoaded hook on the main thread, which subclasses override to use it.
 */
package app.task;

import app.dialog.AppLog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = "a";

    @Override
    protected Bitmap doInBackground(String... params) {
        return loadBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        onBitmapLoaded(result);
    }

    /**
     * Sends a fixed Referer header. Any exception is logged and yields null, and decodeStream also
     * returns null for data it cannot decode. The stream is closed by try-with-resources.
     */
    protected Bitmap loadBitmap(String... params) {
        String imgUrl = params[0];

        Bitmap bitmap = null;

        try {
            URL url = new URL(imgUrl);
            URLConnection conn = url.openConnection();

            conn.setRequestProperty("Referer", "http://www.forum.example");

            try (InputStream in = conn.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            AppLog.logErrorWithTag(TAG, e.getMessage());
        }

        return bitmap;
    }

    /**
     * Runs on the main thread and receives the bitmap, which may be null.
     */
    protected void onBitmapLoaded(Bitmap bitmap) {
        // override me
    }
}
