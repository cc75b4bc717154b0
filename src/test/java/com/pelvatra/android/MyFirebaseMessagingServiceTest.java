/*
 * Feeds data messages straight into MyFirebaseMessagingService.onMessageReceived under
 * Robolectric. For each message type it checks which preference lets a notification through, what
 * the posted notification carries, what is broadcast and what lands in NotificationDatabase. setUp
 * creates a fresh service and captures the shadow notification manager. receive builds a
 * RemoteMessage whose "type" data picks the branch, and postedAfter sets one preference, clears
 * earlier notifications, delivers a message and returns the posted item that is not the group
 * summary. Stored rows and the keyword flag are written off the test thread, so those checks poll,
 * and the quiet-time case builds its window from the current clock.
 */
package com.pelvatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.pelvatra.api.NotificationDatabase;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private Application app;
    private SharedPreferences prefs;
    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // create() runs the service's onCreate before any message is delivered, as the platform
        // would; get() returns that instance for direct calls.
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The shadow records every notification and channel posted through the manager, so
        // assertions can read them back.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * pairs alternates key and value and must have an even length, since pairs[i + 1] is read for
     * each i; for example ("title", "hello", "text", "body") adds title=hello and text=body next
     * to type.
     */
    private void receive(String type, String... pairs) {
        // The message id is "m-" plus the type, so a keyword_alarm delivery carries
        // "m-keyword_alarm", the value the keyword case later finds in the stored row.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.example").setMessageId("m-" + type).addData("type", type);
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addData(pairs[i], pairs[i + 1]);
        }
        service.onMessageReceived(builder.build());
    }

    /** Returns the posted message notification (the group summary is posted with id 0 next to it). */
    private Notification postedAfter(String pref, boolean enabled, String type, String... pairs) {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // commit() writes synchronously, so the service sees the new value when receive runs; the
        // cancelAll before it keeps notifications from an earlier call out of the count.
        prefs.edit().putBoolean(pref, enabled).commit();
        receive(type, pairs);
        List<Notification> posted = notifications.getAllNotifications();
        // With the preference off, not even the group summary may be posted.
        if (!enabled) {
            assertEquals(type + " posted though " + pref + " is off", 0, posted.size());
            return null;
        }
        // With it on, exactly two notifications exist: the message item and the group summary.
        assertEquals(2, posted.size());
        Notification summary = notifications.getNotification(0);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals(R.drawable.ppomstatus, summary.getSmallIcon().getResId());
        // The list order is not relied on; whichever entry is not the summary is the message item.
        Notification item = posted.get(0) == summary ? posted.get(1) : posted.get(0);
        assertEquals("com.pelvatra.android.group", item.getGroup());
        // The item must use the first registered channel, and that channel's id must be the
        // default_notification_channel_id resource.
        assertEquals(notifications.getNotificationChannels().get(0).getId(), item.getChannelId());
        assertEquals(app.getString(R.string.default_notification_channel_id), item.getChannelId());
        return item;
    }

    private Intent contentIntent(Notification n) {
        // The shadow of the PendingIntent exposes the Intent it wraps, so tests can check its
        // extras and target.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    @Test
    public void memoPostsOnlyWhenItsPreferenceIsOn() {
        // The off call only asserts that nothing was posted; its null return is dropped.
        postedAfter("pref_gcm_memo_enable", false, "memo", "title", "hello", "sender", "kim");
        Notification n = postedAfter("pref_gcm_memo_enable", true, "memo", "title", "hello", "sender", "kim", "text", "body");
        assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text is the memo format resource filled with the sender value, not the "text" data
        // value.
        assertEquals(String.format(app.getString(R.string.notification_memo_nickname), "kim"), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ppomstatus_black, n.getSmallIcon().getResId());
        assertTrue(contentIntent(n).getBooleanExtra("OPEN_MEMO", false));
        assertEquals(MainActivity.class.getName(), contentIntent(n).getComponent().getClassName());
    }

    @Test
    public void hotArticlePostsOnlyWhenItsPreferenceIsOn() {
        postedAfter("pref_gcm_hot_article_enable", false, "hot_article", "url", "https://m.community.example/a/1");
        Notification n = postedAfter("pref_gcm_hot_article_enable", true, "hot_article",
                "url", "https://m.community.example/a/1", "title", "Hot post", "author", "lee", "board_name", "free");
        assertEquals("Hot post", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(String.format(app.getString(R.string.notification_hot_article_nickname), "lee"), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's tap carries the message's url extra, with OPEN_URL set.
        assertEquals("https://m.community.example/a/1", contentIntent(n).getStringExtra("url"));
        assertTrue(contentIntent(n).getBooleanExtra("OPEN_URL", false));
    }

    @Test
    public void etcAlarmPostsOnlyWhenItsPreferenceIsOn() {
        postedAfter("pref_gcm_etc_enable", false, "etc_alarm", "title", "Notice");
        Notification n = postedAfter("pref_gcm_etc_enable", true, "etc_alarm", "title", "Notice", "text", "Read me", "url", "https://m.community.example/n");
        assertEquals("Notice", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Read me", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("https://m.community.example/n", contentIntent(n).getStringExtra("url"));
    }

    /** The service stores rows on a worker thread: waits until there are this many. */
    private List<HashMap<String, Object>> rows(int count) throws InterruptedException {
        // The loop body runs at least once, so rows is assigned before it is returned.
        List<HashMap<String, Object>> rows = null;
        // Up to 100 reads 50 ms apart, about five seconds; on timeout it returns whatever the last
        // read found, so callers still assert the size.
        for (int i = 0; i < 100; i++) {
            // A fresh connection each round, closed by try-with-resources before the sleep, sees
            // rows the worker committed meanwhile.
            try (NotificationDatabase db = new NotificationDatabase(app)) {
                // At most 10 recent rows are read, so a count above 10 could never be reached.
                rows = db.getRecentNotifications(10);
            }
            if (rows.size() >= count) break;
            Thread.sleep(50);
        }
        return rows;
    }

    @Test
    public void keywordAlarmPostsBroadcastsAndStoresItsRow() throws Exception {
        rows(0); // the table exists before the service's worker opens it, as after the history screen ran
        // Even with the keyword preference off and nothing posted, the message is stored, as the
        // rows(1) check shows.
        postedAfter("pref_gcm_keyword_enable", false, "keyword_alarm", "keyword", "gpu");
        assertEquals(1, rows(1).size());
        Notification n = postedAfter("pref_gcm_keyword_enable", true, "keyword_alarm",
                "keyword", "gpu", "title", "GPU sale", "text", "cheap", "url", "https://m.community.example/k/7");
        // The title is built from the keyword data value with a fixed prefix, not from the
        // message's title.
        assertEquals("[키워드 알림] #gpu", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("https://m.community.example/k/7", contentIntent(n).getStringExtra("url"));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the last broadcast is examined, so anything sent by the earlier delivery does not
        // matter.
        Intent last = sent.get(sent.size() - 1);
        assertEquals("NEW_KNOTIFICATION", last.getAction());
        assertEquals("gpu", last.getStringExtra("keyword"));
        assertEquals("https://m.community.example/k/7", last.getStringExtra("url"));
        assertEquals("keyword_alarm", last.getStringExtra("ntype"));

        List<HashMap<String, Object>> rows = rows(2);
        assertEquals(2, rows.size());
        // The two rows' order is not assumed; the row from the enabled call is the one titled "GPU
        // sale".
        HashMap<String, Object> row = "GPU sale".equals(rows.get(0).get("title")) ? rows.get(0) : rows.get(1);
        assertEquals("cheap", row.get("body"));
        assertEquals("https://m.community.example/k/7", row.get("url"));
        assertEquals("m-keyword_alarm", row.get("message_id"));
        // The flag is set off the test thread, so it is polled for up to 100 × 20 ms.
        for (int i = 0; i < 100 && !prefs.getBoolean("ppom_keyword_new", false); i++) Thread.sleep(20);
        assertTrue(prefs.getBoolean("ppom_keyword_new", false));
    }

    @Test
    public void hotCommentAndChatMessagesPostNothingAndAreNotBroadcast() {
        // Preferences that would allow neighbouring types are on, so an empty result is due to the
        // type alone.
        prefs.edit().putBoolean("pref_gcm_hot_article_enable", true).putBoolean("pref_gcm_etc_enable", true).commit();
        receive("hot_comment", "title", "c");
        receive("ppom_sp", "title", "chat");
        assertEquals(0, notifications.getAllNotifications().size());
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());
    }

    private static String hhmm(int minutes) {
        // Adding a full day before the modulo keeps results in 0..1439 for negative input: -30
        // becomes 1410, "23:30"; 1470 becomes 30, "00:30".
        minutes = (minutes + 24 * 60) % (24 * 60);
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    @Test
    public void quietTimeHoldsBackMessagesInsideItsWindowOnly() {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight in the default time zone.
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // The window runs from an hour before now to an hour after; within an hour of midnight it
        // spans it, e.g. now 00:20 gives 23:20 to 01:20.
        prefs.edit().putBoolean("pref_gcm_sleep_time_enable", true).putBoolean("pref_gcm_etc_enable", true)
                .putString("pef_gcm_sleep_time_start", hhmm(minutes - 60)).putString("pef_gcm_sleep_time_end", hhmm(minutes + 60)).commit();
        receive("etc_alarm", "title", "inside");
        receive("keyword_alarm", "keyword", "inside");
        // Inside the window neither type posts anything or broadcasts.
        assertEquals(0, notifications.getAllNotifications().size());
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());

        // Moving the window to start an hour from now leaves the current time outside it.
        prefs.edit().putString("pef_gcm_sleep_time_start", hhmm(minutes + 60)).putString("pef_gcm_sleep_time_end", hhmm(minutes + 120)).commit();
        receive("etc_alarm", "title", "outside");
        // Outside the window the etc_alarm posts as usual: item plus group summary.
        assertEquals(2, notifications.getAllNotifications().size());
    }
}
