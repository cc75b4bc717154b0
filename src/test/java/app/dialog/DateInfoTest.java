/*
 * Checks DateInfo's calendar getters: a fixed epoch-millisecond timestamp is read in Tokyo time,
 * and a null Date gives -1.
 */
package app.dialog;

import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateInfoTest {

    @Test
    public void fieldsOfATimestampAreReadInTokyoTime() {
        // 2024-03-05 01:30 UTC is 10:30 on 5 March (day 65 of a leap year) in Tokyo.
        DateInfo info = new DateInfo(1709602200000L);

        assertEquals(3, info.getMonth());
        assertEquals(5, info.getDayOfMonth());
        // 31 days of January plus 29 of leap-year February plus 5 gives 65. The month of 3 shows
        // that months count from 1.
        assertEquals(65, info.getDayOfYear());
        assertEquals(10, info.getHour());
        assertEquals(30, info.getMinute());
    }

    @Test
    public void aMissingDateGivesMinusOne() {
        DateInfo info = new DateInfo((Date) null);

        assertEquals(-1, info.getDayOfYear());
        assertEquals(-1, info.getMinute());
    }
}
