/*
 * Converts a Date, or the current instant, into a LocalDateTime in a fixed zone and answers field
 * queries from it. A null date, a null zone or a DateTimeException is logged and leaves the stored
 * value null. Each getter then returns -1 instead of throwing. Requires API 26 because it uses
 * java.time.
 */
package app.dialog;

import android.os.Build;

import androidx.annotation.RequiresApi;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

@SuppressWarnings("ConstantConditions")
@RequiresApi(Build.VERSION_CODES.O)
class ModernDateFields implements DateFields {
    /**
     * Zone used by the no-argument and one-argument constructors; only the three-argument
     * constructor takes another.
     */
    private static final ZoneId ZONE = ZoneId.of("Asia/Tokyo");

    private final LocalDateTime dateTime;

    private static LocalDateTime convertInstant(@SuppressWarnings("SameParameterValue") final Instant instant, final ZoneId zoneId) {
        if (instant == null) {
            AppLog.logError("wtf instant is null! in localDateTimeOf");
            return null;
        }

        if (zoneId == null) {
            AppLog.logError("wtf instant is null! in localDateTimeOf");
            return null;
        }

        try {
            // Shifts the instant to that zone's wall-clock time, then drops the zone.
            return instant.atZone(zoneId).toLocalDateTime();
        } catch (DateTimeException e) {
            e.printStackTrace();
            AppLog.logError("wtf date time exception! in FormatUtil:DateUtil:localDateTimeOf");
            return null;
        }
    }

    private static LocalDateTime convertDate(final Date date, final ZoneId zoneId) {
        if (date == null) {
            AppLog.logError("wtf date is null! in FormatUtil:DateUtil:localDateTimeOf");
            return null;
        }

        if (zoneId == null) {
            AppLog.logError("wtf zoneId is null! in FormatUtil:DateUtil:localDateTimeOf");
            return null;
        }

        // The zone is applied only in convertInstant; this step just turns the Date into an
        // Instant.
        final Instant instant = date.toInstant();

        return convertInstant(instant, zoneId);
    }

    private static LocalDateTime now() {
        return convertInstant(Instant.now(), ZONE);
    }

    public ModernDateFields() {
        dateTime = ModernDateFields.now();
    }

    public ModernDateFields(final Date date) {
        this(date, ZONE);
    }

    public ModernDateFields(final Date date, final ZoneId zoneId) {
        dateTime = convertDate(date, zoneId);
    }

    @Override
    public int getMonth() {
        if (dateTime == null) return -1;
        // getValue gives 1 for January through 12 for December.
        return dateTime.getMonth().getValue();
    }

    @Override
    public int getMinute() {
        if (dateTime == null) return -1;
        return dateTime.getMinute();
    }

    @Override
    public int getHour() {
        if (dateTime == null) return -1;
        return dateTime.getHour();
    }

    @Override
    public int getDayOfMonth() {
        if (dateTime == null) return -1;
        return dateTime.getDayOfMonth();
    }

    @Override
    public int getDayOfYear() {
        if (dateTime == null) return -1;
        // 1 to 365, or 366 in a leap year.
        return dateTime.getDayOfYear();
    }
}
