/*
 * Checks that the typed preference getters return the caller's default both when the context is
 * null and when the value stored under the key has another type.
 */
package app.pelvatra.api;

import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefValuesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void gettersGiveTheDefaultForANullContextOrAValueOfAnotherType() {
        // Each key holds a type other than the getter that reads it: a string for the boolean
        // read, a boolean for the int read and an int for the string read.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("a", "yes").putBoolean("b", true).putInt("c", 4).commit();

        assertTrue(PrefValues.getBooleanPref(context, "a", true));
        assertEquals(3, PrefValues.getIntPref(context, "b", 3));
        assertEquals("d", PrefValues.getStringPref(context, "c", "d"));
        assertTrue(PrefValues.getBooleanPref(null, "a", true));
        assertEquals(3, PrefValues.getIntPref(null, "c", 3));
        assertEquals("d", PrefValues.getStringPref(null, "a", "d"));
    }
}
