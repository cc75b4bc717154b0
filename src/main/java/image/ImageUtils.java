/*
 * Prepares camera pictures. One method makes a uniquely named JPEG file in the app's external
 * Pictures folder. The other turns a bitmap upright by building a Matrix from an EXIF orientation
 * value and copying the bitmap through it. Neither method keeps state.
 */
package image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtils {

    /**
     * An empty JPEG file in the app's external Pictures folder (shared through the FileProvider's
     * "pictures" path) for the camera to write its shot into.
     */
    public static File createImageFile(Context context) throws IOException {
        // Locale.US keeps the digits ASCII on any device locale. createTempFile still adds its own
        // random part, so two shots taken in the same second get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }

    /**
     * Turns the bitmap upright by its EXIF orientation; without one it is returned as is.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                // Rotating 180 degrees and then mirroring left-right leaves a pure top-bottom
                // flip. TRANSPOSE and TRANSVERSE pair a quarter turn with the same mirror.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        // The copy is filtered for smoother scaling, and after a quarter turn its width and height
        // are swapped. The caller's bitmap is left as it is.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
