/*
 * Date fields read through the deprecated java.util.Date accessors, for devices below API 26.
 */
package app.dialog;

import java.util.Date;

class LegacyDateFields implements DateFields {
    private final Date date;

    public LegacyDateFields() {
        this.date = new Date();
    }

    public LegacyDateFields(final Date date) {
        this.date = date;
    }

    @Override
    public int getMonth() {
        return date.getMonth();
    }

    @Override
    public int getMinute() {
        return date.getMinutes();
    }

    @Override
    public int getHour() {
        return date.getHours();
    }

    @Override
    public int getDayOfMonth() {
        return date.getDate();
    }

    @Override
    public int getDayOfYear() {
        // Day of year is not computed here; -1 is returned, the same value the java.time delegate
        // gives when it holds no date.
        return -1;
    }
}
