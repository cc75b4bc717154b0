/*
 * Checks FormatUtil's timestamp, date-difference and blank-string helpers together.
 */
package app.dialog;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilTest {

    @Test
    public void timestampsDiffsAndBlanksAsServerUtilAndSignInUseThem() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = FormatUtil.currentTimestamp();

        // Re-formatting the parsed value reproduces it only when currentTimestamp follows the
        // yyyy-MM-dd HH:mm:ss pattern exactly.
        assertEquals(now, format.format(format.parse(now)));
        // From 23:59:00 to 00:00:30 the next day is 90 seconds, so a difference that crosses
        // midnight comes out as 90,000 ms.
        assertEquals(90_000L, FormatUtil.diffMillis(format.parse("2024-01-01 23:59:00"), format.parse("2024-01-02 00:00:30")));
        assertTrue(FormatUtil.isBlank(null));
        assertTrue(FormatUtil.isBlank(" \t"));
        assertFalse(FormatUtil.isBlank(" a "));
    }
}
