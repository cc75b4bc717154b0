/*
 * Reports whether the user has notifications on for this app; the two methods are exact opposites
 * over one NotificationManagerCompat check.
 */
package app.gallery;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Whether the system lets this app post notifications.
 */
public class GalleryUtils {
    public static boolean isPushAllowed(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isNotificationBlocked(Context context) {
        return !isPushAllowed(context);
    }
}
