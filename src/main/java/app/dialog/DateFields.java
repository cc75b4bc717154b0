/*
 * Calendar fields a date backend exposes, implemented per platform level.
 */
package app.dialog;

interface DateFields {
    int getMonth();
    int getMinute();
    int getHour();
    int getDayOfMonth();
    int getDayOfYear();
}
