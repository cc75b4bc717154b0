package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;

import app.model.GuestProfile;
import app.model.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import site.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class MyInfoTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void site() {
        StandInSite.start();
        CookieManager.getInstance().removeAllCookies(null);
    }

    @Test
    public void profileOfSignedInUser() throws Exception {
        SignInTaskTest.signIn(new SignInTask(), "hong", "hong1234", null, "1.0");

        UserProfile profile = new MyInfoTask(context).execute().get();

        assertFalse(profile instanceof GuestProfile);
        assertEquals("홍길동", profile.getNickname());
        assertEquals(1520, profile.getPoint());
        assertEquals("7", profile.getLevel());
        assertEquals("http://nic.community.example/data/member/hong.png", profile.getPicture());
    }

    @Test
    public void signedOutGetsGuestProfile() throws Exception {
        // The site answers 401, which counts as an empty answer.
        assertTrue(new MyInfoTask(context).execute().get() instanceof GuestProfile);
    }

    /** The settings screen's four tasks, each switching one alarm on the site; the profile reports them back. */
    @Test
    public void alarmTasksSwitchTheSiteFlagsThatTheProfileReports() throws Exception {
        SignInTaskTest.signIn(new SignInTask(), "hong", "hong1234", null, "1.0");

        new AlarmSettingTask(context).execute(false).get();
        new VibrationSettingTask(context).execute(true).get();
        new SoundSettingTask(context).execute(false).get();
        new PopupSettingTask(context).execute(true).get();
        new MyInfoTask(context).execute().get();

        assertFalse(prefs.getBoolean("pref_gcm_etc_enable", true));
        assertTrue(prefs.getBoolean("pref_gcm_hot_article_enable", false));
        assertFalse(prefs.getBoolean("pref_gcm_keyword_enable", true));
        assertTrue(prefs.getBoolean("pref_gcm_memo_enable", false));
    }
}
