/*
 * Small string helpers for date formatting, blank checks, time differences and grouped price text.
 */
package app.dialog;

import android.annotation.SuppressLint;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class FormatUtil {

    @SuppressLint("SimpleDateFormat")
    public static String formatCalendar(Calendar calendar, String pattern) {
        // Builds a new SimpleDateFormat on each call, using the default locale and time zone.
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    public static String currentTimestamp() {
        new DecimalFormat("00");
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 0);
        return formatCalendar(c, "yyyy-MM-dd HH:mm:ss");
    }

    public static long diffMillis(final Date d1, final Date d2 ) {
        // Positive when d2 is later than d1; a null date throws.
        return d2.getTime() - d1.getTime();
    }

    public static boolean isBlank(final String source) {
        return source == null || source.trim().equals("");
    }

    public static String formatPrice(final double source, final boolean useCurrency) {
        // Grouped with commas and no decimals, so 1234567.6 becomes 1,234,568, followed by a
        // currency suffix when requested.
        return new DecimalFormat("###,###,###,###,###,##0").format(source) + (useCurrency ? "원" : "");
    }
}
