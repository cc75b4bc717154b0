/*
 * Exercises ObdeNiaActivity, which lists stored keyword-alarm rows, under Robolectric with
 * StandInSite started before each case. Rows are seeded through MessageDbTask the way the push
 * service stores them, then launch builds the activity and waits until its adapter holds one item
 * more than the rows. Cases cover ordering and unread styling, the empty view, a tap that marks a
 * row read and opens MainActivity, recreation from saved state, scroll restore, and the keyword
 * switch and count, which talk to the site after SignInTask signs in. idleUntil is the shared
 * wait: it sleeps real time so worker threads progress and advances the main looper so their
 * posted results run.
 */
package com.pelvatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gallery.MessageDbTask;
import app.pelvatra.api.NotificationDatabase;
import app.pelvatra.api.WebUtil;
import app.task.SignInTask;

import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import site.StandInSite;
import site.TestSite;

@RunWith(RobolectricTestRunner.class)
public class ObdeNiaActivityTest {
    /**
     * JUnit makes a new test instance per case, so these are bound afresh each time.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    @Before
    public void site() {
        StandInSite.start();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds, each 10 ms of real sleep followed by 50 ms of looper time, so
        // delayed main-thread posts also run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // A condition still false after the last round fails the case here rather than passing
        // silently.
        assertTrue(done.getAsBoolean());
    }

    /** Stores a row the way MyFirebaseMessagingService does for a keyword_alarm push. */
    private void push(String title, String text, String keyword, String url) {
        // Raw HashMap, the form MessageDbTask is given here.
        HashMap hm = new HashMap();
        // The id is derived from the title, so seeded rows differ as long as their titles do.
        hm.put("message_id", "m-" + title);
        hm.put("title", title);
        // The text argument goes in "body", and the list shows it in the author field, as the
        // first case checks.
        hm.put("body", text);
        hm.put("keyword", keyword);
        hm.put("url", url);
        hm.put("ntype", "keyword_alarm");
        hm.put("etc", "");
        hm.put("topic", "");
        hm.put("raw_data", "{}");
        // execute() stores the row asynchronously; launch waits until the listing reflects it.
        new MessageDbTask(context, hm).execute();
    }

    /** Launches the screen and waits until the stored rows are listed. */
    private ObdeNiaActivity launch(int rows) throws InterruptedException {
        // setup() drives the activity through create, start, postCreate, resume and visible.
        ObdeNiaActivity activity = Robolectric.buildActivity(ObdeNiaActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.obdenia_recycleview);
        // The adapter holds one item beyond the stored rows, so two rows mean three items and an
        // empty table means one.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows + 1);
        return activity;
    }

    private static String title(RecyclerView list, int i) {
        // getChildAt(i) is the i-th attached view, which matches adapter position i only while the
        // list is at its top.
        return ((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void showsStoredRowsNewestFirstWithUnreadLook() throws Exception {
        push("old post", "kim", "monitor", "https://m.community.example/new/bbs_view.php?id=a&no=1");
        push("new post", "lee", "laptop", "https://m.community.example/new/bbs_view.php?id=a&no=2");
        ObdeNiaActivity activity = launch(2);
        RecyclerView list = activity.findViewById(R.id.obdenia_recycleview);
        // Newest first: the second seeded row sits at index 0, and an unread row's title is
        // "[keyword] title" with a trailing " N".
        assertEquals("[laptop] new post N", title(list, 0));
        assertEquals("[monitor] old post N", title(list, 1));
        // Unread rows get this tinted background; a read row turns white, as the tap case checks.
        assertEquals(0xffeff6ff, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertEquals("lee", ((TextView) list.getChildAt(0).findViewById(R.id.author_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.obdenia_mm_layout_history).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.obdenia_mm_layout_no_obdenia).getVisibility());
    }

    @Test
    public void showsEmptyViewWithoutRows() throws Exception {
        ObdeNiaActivity activity = launch(0);
        // The empty layout is awaited on its own since it can appear after the adapter is set.
        idleUntil(() -> activity.findViewById(R.id.obdenia_mm_layout_no_obdenia).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.obdenia_mm_layout_history).getVisibility());
    }

    @Test
    public void tapMarksRowReadAndOpensItsUrlInMainActivity() throws Exception {
        String url = "https://m.community.example/new/bbs_view.php?id=a&no=7";
        push("a post", "kim", "monitor", url);
        push("other post", "lee", "laptop", "https://m.community.example/new/bbs_view.php?id=a&no=8");
        ObdeNiaActivity activity = launch(2);
        RecyclerView list = activity.findViewById(R.id.obdenia_recycleview);
        // Child 1 is the older row, the one carrying url, since newest comes first.
        list.getChildAt(1).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(url, next.getStringExtra("url"));
        assertTrue(next.getBooleanExtra("OPEN_URL", false));
        // The screen finishes once it has handed the url to MainActivity.
        assertTrue(activity.isFinishing());
        // The tapped row's body value is saved under this key; restoresTheLastOpenedRow relies on
        // it to scroll back.
        idleUntil(() -> "kim".equals(prefs.getString("ppom_obdenia_recent_position2", "")));

        NotificationDatabase database = new NotificationDatabase(context);
        // The read mark is written off the main thread, so this polls until the second-newest
        // row's is_readed becomes "1".
        idleUntil(() -> "1".equals(database.getRecentNotifications(7).get(1).get("is_readed")));
        database.close();
        // A fresh launch then shows the tapped row without " N" and with a white background, while
        // the other stays unread.
        RecyclerView again = launch(2).findViewById(R.id.obdenia_recycleview);
        assertEquals("[monitor] a post", title(again, 1));
        assertEquals(0xffffffff, ((ColorDrawable) again.getChildAt(1).getBackground()).getColor());
        assertEquals("[laptop] other post N", title(again, 0));
    }

    @Test
    public void recreatedScreenShowsTheListReadBeforeItStarts() throws Exception {
        Bundle state = new Bundle();
        // The first instance's state goes into state, and a second instance is created from it.
        Robolectric.buildActivity(ObdeNiaActivity.class).setup().saveInstanceState(state);
        ActivityController<ObdeNiaActivity> again = Robolectric.buildActivity(ObdeNiaActivity.class).create(state);
        // the stored rows are read before the re-created fragment starts
        again.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle saved) {
                try {
                    // Holding the main thread for a second inside view creation lets the
                    // activity's read of rows finish before the fragment starts; the list must
                    // still show that result.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }, false);
        // The same bundle goes to postCreate, as the platform does on recreation.
        again.start().postCreate(state).resume().visible();
        RecyclerView list = again.get().findViewById(R.id.obdenia_recycleview);
        // No rows were seeded, so one item is expected.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void restoresTheLastOpenedRow() throws Exception {
        for (int i = 1; i <= 9; i++) {
            push("post " + i, "writer" + i, "kw", "https://m.community.example/new/bbs_view.php?id=a&no=" + i);
        }
        // The stored key names writer3's row as the last opened one.
        prefs.edit().putString("ppom_obdenia_recent_position2", "writer3").commit();
        // Only seven of the nine rows are listed, the newest: post 9 at position 0 down to post 3
        // at position 6, with posts 1 and 2 left out.
        ObdeNiaActivity activity = launch(7);
        RecyclerView list = activity.findViewById(R.id.obdenia_recycleview);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // The screen scrolls after the rows are set, so this waits until the top row is off
        // screen.
        idleUntil(() -> layout.findFirstVisibleItemPosition() > 0);
        assertTrue(layout.findLastVisibleItemPosition() >= 6);
        assertEquals("[kw] post 3 N", ((TextView) layout.findViewByPosition(6).findViewById(R.id.title_text)).getText().toString());
    }

    /** Signs in the way the app does, through SignInTask against the site. */
    private static void signIn() throws Exception {
        // get() waits up to ten seconds for the task, so the session cookie exists before the
        // screen is built.
        new SignInTask().execute("hong", "hong1234", null, null).get(10, TimeUnit.SECONDS);
    }

    /** The keyword flag the site keeps for this device, read from the member profile. */
    private static int siteKeywordFlag() {
        try {
            // The request sends the cookies SignInTask left in WebUtil.CookieHelper and reads the
            // "keyword" field of the JSON reply.
            HttpURLConnection c = (HttpURLConnection) new URL("https://m.community.example/api/users/profile.php").openConnection();
            c.setRequestProperty("Cookie", WebUtil.CookieHelper.getCookies());
            return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getInt("keyword");
        } catch (Exception e) {
            // Any failure becomes an AssertionError, which ends an enclosing idleUntil at once
            // rather than being retried.
            throw new AssertionError(e);
        }
    }

    @Test
    public void keywordSwitchTurnsTheAlarmOffAndOnInPrefsAndOnTheSite() throws Exception {
        signIn();
        // The preference is on before launch so the switch starts checked.
        prefs.edit().putBoolean("pref_gcm_keyword_enable", true).commit();
        ObdeNiaActivity activity = launch(0);
        CustomSwitchCompat keywordSwitch = activity.findViewById(R.id.btng_alarm_keyword);
        assertTrue(keywordSwitch.isChecked());
        keywordSwitch.performClick();
        assertFalse(keywordSwitch.isChecked());
        // The preference flips synchronously with the click; the site update is asynchronous,
        // hence the polling of the site's flag.
        assertFalse(prefs.getBoolean("pref_gcm_keyword_enable", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarm_sw_disable).getVisibility());
        idleUntil(() -> siteKeywordFlag() == 0);
        keywordSwitch.performClick();
        assertTrue(keywordSwitch.isChecked());
        assertTrue(prefs.getBoolean("pref_gcm_keyword_enable", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarm_sw_enable).getVisibility());
        idleUntil(() -> siteKeywordFlag() == 1);
    }

    @Test
    public void showsCachedKeywordCountThenTheSitesCount() throws Exception {
        signIn();
        prefs.edit().putInt("ppom_keyword_cnt", 5).commit();
        // Stopping after start keeps the screen from resuming, so the cached count can be read
        // before the site is asked.
        ActivityController<ObdeNiaActivity> controller = Robolectric.buildActivity(ObdeNiaActivity.class).create().start();
        TextView count = controller.get().findViewById(R.id.keyword_cnt);
        assertEquals("5", count.getText().toString());
        controller.resume().visible();
        // After resume the site's count replaces the cached 5 and is written back to the
        // preference.
        idleUntil(() -> "2".equals(count.getText().toString()));
        assertEquals(2, prefs.getInt("ppom_keyword_cnt", 0));
    }

    @Test
    public void switchIsForcedOffWhileNotificationsAreBlocked() throws Exception {
        prefs.edit().putBoolean("pref_gcm_keyword_enable", true).commit();
        // The shadow manager now reports notifications as blocked for this app.
        shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        ObdeNiaActivity activity = launch(0);
        CustomSwitchCompat keywordSwitch = activity.findViewById(R.id.btng_alarm_keyword);
        // The switch shows off even though the preference is on, a click cannot turn it on, and
        // the preference is left untouched.
        assertFalse(keywordSwitch.isChecked());
        keywordSwitch.performClick();
        assertFalse(keywordSwitch.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alarm_sw_disable).getVisibility());
        assertTrue(prefs.getBoolean("pref_gcm_keyword_enable", false));
    }

    @Test
    public void countErrorAlertLeadsToTheTopButton() throws Exception {
        // unreachable() returns the previous ProxySelector, which finally restores so later cases
        // reach the site again.
        ProxySelector before = TestSite.unreachable();
        try {
            ObdeNiaActivity activity = launch(0);
            idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("시스템 에러.\n(문제가 지속되면 관리자에게 문의주세요)", shadowOf(alert).getMessage().toString());
            alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // idle() runs what the button click posted before the finishing check.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        } finally {
            ProxySelector.setDefault(before);
        }
    }
}
