/*
 * Checks that SaveSignInTask stores the id and password in the default preferences under id and
 * pwd, and that neither stored value equals the plain text it was given.
 */
package app.task;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveSignInTaskTest {

    @Test
    public void storesIdAndPasswordEncrypted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        new SaveSignInTask(context).execute("member1", "secret").get();
        String id = prefs.getString("id", null);
        String pwd = prefs.getString("pwd", null);

        assertNotNull(id);
        // Only inequality is checked, and the test does not read back or decode the stored form.
        assertNotEquals("member1", id);
        assertNotEquals("secret", pwd);
    }
}
