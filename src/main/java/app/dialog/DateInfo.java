/*
 * Wraps one date (now, a Date, or epoch milliseconds) and reads its calendar fields through a
 * delegate picked once per instance by the device's API level. The java.time delegate is used on
 * API 26 and later, and the deprecated Date accessors below that.
 */
package app.dialog;

import android.os.Build;

import java.util.Date;

public class DateInfo {
    boolean modern;
    DateFields delegate;

    public DateInfo() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            modern = false;
            delegate = new LegacyDateFields();
        } else {
            modern = true;
            delegate = new ModernDateFields();
        }
    }

    public boolean isModern() {
        return modern;
    }

    /**
     * Milliseconds since the epoch, passed unchanged to Date.
     */
    public DateInfo(final long timestamp) {
        this(new Date(timestamp));
    }

    public DateInfo(final Date date) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            modern = false;
            delegate = new LegacyDateFields(date);
        } else {
            modern = true;
            delegate = new ModernDateFields(date);
        }
    }

    public int getDayOfMonth() {
        return delegate.getDayOfMonth();
    }

    public int getDayOfYear() {
        return delegate.getDayOfYear();
    }

    public int getHour() {
        return delegate.getHour();
    }

    public int getMinute() {
        return delegate.getMinute();
    }

    public int getMonth() {
        return delegate.getMonth();
    }
}
