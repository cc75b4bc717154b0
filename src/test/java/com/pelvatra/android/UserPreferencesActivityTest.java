/*
 * Robolectric tests for the settings screen, driven by tapping preference rows and their widgets.
 * Each test sets the signed-in state in AppConfig and launches UserPreferencesActivity, optionally
 * with a newest-version extra. It then checks checkbox states, the default preferences and, for
 * alarm switches, the flags that background tasks post to the site. awaitSite polls those flags,
 * since the posts finish off the test thread. Other tests cover quiet-time pickers, the version
 * summary, and the links to the keyword page, help screen and market.
 */
package com.pelvatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.dialog.AppConfig;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import site.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class UserPreferencesActivityTest {
    /**
     * SUBS and FLAGS are parallel: the preference at index i matches the site flag at the same
     * index.
     */
    private static final String[] SUBS = {"pref_gcm_memo_enable", "pref_gcm_hot_article_enable", "pref_gcm_keyword_enable", "pref_gcm_etc_enable"};
    private static final String[] FLAGS = {"get_memo", "hot_article", "keyword", "etc_alarm"};
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Runs before each test so the activity's background alarm posts have a site to reach.
        StandInSite.start();
    }

    /** The stand-in site's alarm flags for this device ("get_memo", "hot_article", "keyword", "etc_alarm"). */
    @SuppressWarnings("unchecked")
    private static Map<String, String> siteFlags() throws Exception {
        // Reads the static field "device" of site.Community by reflection; the map itself is
        // returned, so putAll on it seeds the site's flags.
        Field device = Class.forName("site.Community").getDeclaredField("device");
        device.setAccessible(true);
        return (Map<String, String>) device.get(null);
    }

    /** The tasks post in the background: waits until the site holds these flags. */
    private static void awaitSite(String value, String... flags) throws Exception {
        // Polls up to 200 times, 25 ms apart (about 5 s); the flags must all hold the value in the
        // same pass.
        for (int i = 0; i < 200; i++) {
            boolean all = true;
            for (String flag : flags) all &= value.equals(siteFlags().get(flag));
            if (all) return;
            Thread.sleep(25);
        }
        throw new AssertionError("site flags " + siteFlags() + " never became " + value + " for " + String.join(",", flags));
    }

    private UserPreferencesActivity start(boolean signedIn, String newestVersion) {
        AppConfig.getInstance().setLoggedIn(app, signedIn);
        Intent intent = new Intent(app, UserPreferencesActivity.class);
        // Without the extra the version summary shows only the current-version line.
        if (newestVersion != null) intent.putExtra("newstVersion", newestVersion);
        return Robolectric.buildActivity(UserPreferencesActivity.class, intent).setup().get();
    }

    /**
     * Index of the adapter item that is the Preference with this key; other items are skipped, and
     * a preference not shown fails the test.
     */
    private int position(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) return i;
        }
        throw new AssertionError(key + " is not shown");
    }

    /** Taps the preference's row in the list, as the user does. */
    private void tap(UserPreferencesActivity activity, String key) {
        ListView list = activity.getListView();
        int i = position(list, key);
        // A row click with no view, using the adapter's own item id, as a tap on that row.
        list.performItemClick(null, i, list.getAdapter().getItemId(i));
    }

    private boolean checked(UserPreferencesActivity activity, String key) {
        return ((CheckBoxPreference) activity.findPreference(key)).isChecked();
    }

    @Test
    public void signedInAlarmsFollowTapsAndAllFollowsTheFour() throws Exception {
        siteFlags().putAll(Map.of("get_memo", "0", "hot_article", "1", "keyword", "1", "etc_alarm", "1"));
        prefs.edit().putBoolean("pref_gcm_memo_enable", false).putBoolean("pref_gcm_hot_article_enable", true)
                .putBoolean("pref_gcm_keyword_enable", true).putBoolean("pref_gcm_etc_enable", true).commit();
        UserPreferencesActivity activity = start(true, null);
        // Memo is off while the other three are on, so the all switch starts unchecked.
        assertFalse(checked(activity, "pref_gcm_all_enable"));

        // Turning memo on makes all four on, so the all switch checks itself, and the site's
        // get_memo flag becomes "1".
        tap(activity, "pref_gcm_memo_enable");
        assertTrue(checked(activity, "pref_gcm_memo_enable"));
        assertTrue(prefs.getBoolean("pref_gcm_memo_enable", false));
        assertTrue(checked(activity, "pref_gcm_all_enable"));
        awaitSite("1", "get_memo");

        tap(activity, "pref_gcm_keyword_enable");
        assertFalse(prefs.getBoolean("pref_gcm_keyword_enable", true));
        assertFalse(checked(activity, "pref_gcm_all_enable"));
        awaitSite("0", "keyword");

        // The all switch sets all four together: on, then off, and the site flags follow.
        tap(activity, "pref_gcm_all_enable");
        for (String key : SUBS) assertTrue(key, prefs.getBoolean(key, false));
        awaitSite("1", FLAGS);
        tap(activity, "pref_gcm_all_enable");
        for (String key : SUBS) assertFalse(key, checked(activity, key) || prefs.getBoolean(key, true));
        awaitSite("0", FLAGS);
        // Signed in, no tap raises a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void signedOutAlarmsAreForcedOffAndATapOffersTheNotificationSettings() throws Exception {
        siteFlags().putAll(Map.of("get_memo", "1", "hot_article", "1", "keyword", "1", "etc_alarm", "1"));
        prefs.edit().putBoolean("pref_gcm_memo_enable", true).putBoolean("pref_gcm_all_enable", true).commit();
        UserPreferencesActivity activity = start(false, null);
        // Signed out, all four alarms and the all switch are forced off in the view and the
        // preferences, and the site flags become "0".
        for (String key : SUBS) assertFalse(key, checked(activity, key) || prefs.getBoolean(key, true));
        assertFalse(prefs.getBoolean("pref_gcm_all_enable", true));
        awaitSite("0", FLAGS);

        // Signed out, a tap leaves the box unchecked and shows a dialog instead.
        tap(activity, "pref_gcm_hot_article_enable");
        assertFalse(checked(activity, "pref_gcm_hot_article_enable"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // Its negative button opens the system notification settings for this app's package.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /** The list scrolled to the preference's row, so that its view is laid out. */
    private ListView scrolledTo(UserPreferencesActivity activity, String key) {
        ListView list = activity.getListView();
        // setSelection scrolls the row into view, and idling lets the list lay it out so its child
        // views can be found.
        list.setSelection(position(list, key));
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void keywordBoxFrameTogglesItSignedInAndOffersTheDialogSignedOut() throws Exception {
        prefs.edit().putBoolean("pref_gcm_keyword_enable", true).commit();
        siteFlags().put("keyword", "1");
        UserPreferencesActivity activity = start(true, null);
        // The checkbox frame is found by a tag equal to the preference key.
        scrolledTo(activity, "pref_gcm_keyword_enable").findViewWithTag("pref_gcm_keyword_enable").performClick();
        assertFalse(checked(activity, "pref_gcm_keyword_enable"));
        assertFalse(prefs.getBoolean("pref_gcm_keyword_enable", true));
        awaitSite("0", "keyword");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        activity = start(false, null);
        scrolledTo(activity, "pref_gcm_keyword_enable").findViewWithTag("pref_gcm_keyword_enable").performClick();
        assertFalse(checked(activity, "pref_gcm_keyword_enable"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void quietTimeRowsShowAndHideAndPickersStoreTheirTimes() {
        UserPreferencesActivity activity = start(true, null);
        // The start row's title shows the default start time, 23:00.
        assertEquals("시작 시간 23:00", activity.findPreference("pref_gcm_sleep_time_start").getTitle().toString());

        tap(activity, "pref_gcm_sleep_time_enable");
        assertTrue(prefs.getBoolean("pref_gcm_sleep_time_enable", false));
        tap(activity, "pref_gcm_sleep_time_start");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picked time is stored zero-padded as "07:05" under "pef_gcm_sleep_time_start", and
        // the title follows it.
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:05", prefs.getString("pef_gcm_sleep_time_start", null));
        assertEquals("시작 시간 07:05", activity.findPreference("pref_gcm_sleep_time_start").getTitle().toString());

        tap(activity, "pref_gcm_sleep_time_end");
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(18, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("종료 시간 18:30", activity.findPreference("pref_gcm_sleep_time_end").getTitle().toString());

        // Turning quiet time off removes both time rows from the screen.
        tap(activity, "pref_gcm_sleep_time_enable");
        assertNull(activity.findPreference("pref_gcm_sleep_time_start"));
        assertNull(activity.findPreference("pref_gcm_sleep_time_end"));
        assertFalse(prefs.getBoolean("pref_gcm_sleep_time_enable", true));
    }

    @Test
    public void versionSummaryNamesANewerVersionAndKeepsTheUpdateButton() {
        // The summaries show the installed version is 1.0: a newer reported version is listed and
        // the update widget is added.
        Preference version = start(true, "1.2").findPreference("pref_version");
        assertEquals("현재버전 : 1.0\n최신버전 : 1.2", version.getSummary().toString());
        assertEquals(R.layout.pref_widget_update, version.getWidgetLayoutResource());

        // An older reported version lists 1.0 as the latest and adds no widget, so the resource is
        // 0.
        version = start(true, "0.9").findPreference("pref_version");
        assertEquals("현재버전 : 1.0\n최신버전 : 1.0", version.getSummary().toString());
        assertEquals(0, version.getWidgetLayoutResource());

        assertEquals("현재버전 : 1.0", start(true, null).findPreference("pref_version").getSummary().toString());
    }

    @Test
    public void keywordLinkOpensTheKeywordPageInMainActivity() {
        UserPreferencesActivity activity = start(true, null);
        // Both the row and its button start MainActivity with the keyword page in the "url" extra;
        // the row also sets "OPEN_URL".
        tap(activity, "pref_link_keyword");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://m.forum.example/new/keyword_alarm.php", intent.getStringExtra("url"));
        assertTrue(intent.getBooleanExtra("OPEN_URL", false));

        scrolledTo(activity, "pref_link_keyword").findViewById(R.id.menu_linkto_keywordsetting).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://m.forum.example/new/keyword_alarm.php", intent.getStringExtra("url"));
    }

    @Test
    public void helpRowOpensTheHelpScreen() {
        UserPreferencesActivity activity = start(true, null);
        tap(activity, "pref_help");
        assertEquals(UserPreferencesHelpActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateButtonOpensTheMarket() {
        // "9.9" is newer than 1.0, so the version row carries the update button that opens the
        // market page.
        UserPreferencesActivity activity = start(true, "9.9");
        scrolledTo(activity, "pref_version").findViewById(R.id.menu_linkto_market).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.forum", intent.getDataString());
    }
}
