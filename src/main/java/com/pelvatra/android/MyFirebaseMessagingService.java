/*
 * Receives push messages, picks a handler by the data field "type", and posts a local notification
 * for memo, hot article, keyword and etc messages, each gated by its own preference switch. Before
 * any handling, onMessageReceived calls isNotifyAllowed, which compares the current hour and
 * minute with a user-set quiet window; inside that window the message is dropped entirely. On
 * Android O and later each handler builds its notification directly on the channel that onCreate
 * registers and adds a group summary. Older versions go through the shared showNotification, which
 * also fetches a large-icon image. Keyword messages are also broadcast with the action
 * NEW_KNOTIFICATION and stored in a local database on a worker thread.
 */
package com.pelvatra.android;

import app.task.BitmapLoadTask;

import app.dialog.AppLog;
import app.dialog.FormatUtil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.gallery.MessageDbTask;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * FCM 푸시 메시지를 수신해 데이터 타입별로 처리하고, 로컬 DB 저장 및 브로드캐스트 이벤트를 수행하는 서비스입니다.
 */
public class MyFirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    /**
     * Assigned on every showNotification call; the O-and-later paths use a local
     * NotificationManagerCompat instead and leave this field untouched.
     */
    private NotificationManager notificationManager;

    /**
     * Runs for every message that passes the quiet-hours check but acts only on type
     * keyword_alarm, compared without regard to case, and only after the keyword notification has
     * been posted. Missing title, text, keyword, url and type fields become empty strings;
     * message_id is whatever getMessageId returns.
     */
    private void broadcastMessage(RemoteMessage remoteMessage) {

        String type = remoteMessage.getData().get("type");

        if(!"keyword_alarm".equalsIgnoreCase(type) ) return;

        AppLog.logDebug("START_PP insert message to db");
        HashMap hm = new HashMap();

        hm.put("message_id" , remoteMessage.getMessageId());
        hm.put("title", remoteMessage.getData().getOrDefault("title","") );
        hm.put("body" , remoteMessage.getData().getOrDefault("text","") );
        hm.put("keyword", remoteMessage.getData().getOrDefault("keyword","") );
        hm.put("url" , remoteMessage.getData().getOrDefault("url","") );
        hm.put("ntype" , remoteMessage.getData().getOrDefault("type","") );
        hm.put("etc" , "" );
        hm.put("topic" , "" );
        // The whole data map as text goes into the database row only; it is not put on the
        // broadcast.
        hm.put("raw_data", remoteMessage.getData().toString() );

        // Receivers listen for the action NEW_KNOTIFICATION; the extras mirror the map keys except
        // raw_data.
        Intent i = new Intent("NEW_KNOTIFICATION");
        i.putExtra("message_id", (String)hm.get("message_id"));
        i.putExtra("title", (String)hm.get("title"));
        i.putExtra("body", (String)hm.get("body"));
        i.putExtra("keyword" , (String)hm.get("keyword"));
        i.putExtra("url", (String)hm.get("url"));
        i.putExtra("ntype", (String)hm.get("ntype"));
        i.putExtra("etc", (String)hm.get("etc"));
        i.putExtra("topic", (String)hm.get("topic"));

    sendBroadcast(i);

        // Each call creates a new single-thread executor, so inserts from separate messages are
        // not ordered against each other; it ends its thread once the insert is done.
        ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
        dbExecutor.execute(()-> saveMessageToDb( hm ));
        dbExecutor.shutdown();

    }

    /**
     * Returns the service itself, which is a Context, so every caller here reads preferences,
     * resources and system services through the service instance.
     */
    private Context getAppContext() {
        return this;
    }

    /**
     * Registers the channel that the notifications below are posted to.
     */
    @Override
    public void onCreate() {
        // On O and later a notification posted to an unregistered channel id is not shown, so the
        // channel must exist before any handler runs; registering the same id again on a later
        // create is harmless.
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannel(getString(R.string.default_notification_channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    /**
     * Returns false only while the current time lies strictly inside the user's quiet window. With
     * the switch off, or when start equals end, it returns true.
     */
    private boolean isNotifyAllowed() {

        boolean sleepTimeEnabled = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        sleepTimeEnabled = sp.getBoolean("pref_gcm_sleep_time_enable", false);
        if (sleepTimeEnabled == false) {
            // 알림이 울리도록 설정
            return true;
        }

        // The keys are read as spelled here, with the pef_ prefix. Values are expected as
        // hour:minute text: a value without a colon makes the [1] index below throw.
        String begin_time = sp.getString("pef_gcm_sleep_time_start", getAppContext().getResources().getString(R.string.pref_gcm_sleep_time_start_default));
        String end_time = sp.getString("pef_gcm_sleep_time_end", getAppContext().getResources().getString(R.string.pref_gcm_sleep_time_end_default));

        String[] begin_spliteTime = begin_time.split(":");
        String[] end_spliteTime = end_time.split(":");

        // Hours and minutes are joined as text and parsed into an hhmm number, so "23:00" gives
        // 2300 and "07:30" gives "0730", that is 730. This compares directly with curTime, which
        // is built the same way.
        int begin = Integer.parseInt(begin_spliteTime[0] + begin_spliteTime[1]);
        int end = Integer.parseInt(end_spliteTime[0] + end_spliteTime[1]);
        Calendar calendar = Calendar.getInstance();
        int nowMin = calendar.get(Calendar.MINUTE);
        int nowHour = calendar.get(Calendar.HOUR_OF_DAY);
        // At 22:15 this is 22 * 100 + 15 = 2215.
        int curTime = nowHour * 100 + nowMin;

        // For a window within one day, such as 1300 to 1400, a time of 1330 returns false, while
        // 1300 and 1400 themselves stay allowed because both checks are strict. For a window
        // across midnight, such as 2300 to 0700 (begin 2300 > end 700), notifications are allowed
        // only when 700 < curTime < 2300. So 2330, 0300 and exactly 2300 or 0700 are all silenced.
        if ((begin < end) && (begin < curTime && end > curTime)) {
            // 새벽보다 시작 시간이 빠를때
            return false;
        } else if (begin > end) {
            // 새벽보다 종료 시간이 빠를때
            return end < curTime && begin > curTime;
        } else {
            // 설정 시간이 아닐 경우, 알림이 울리도록 설정
            return true;
        }
    }

    /**
     * Runs on the executor thread started in broadcastMessage; it hands the map to MessageDbTask
     * and starts that task with execute.
     */
    private void saveMessageToDb(HashMap hm) {
        new MessageDbTask(getAppContext(), hm).execute();
    }

    /**
     * Pre-O path shared by the etc, hot article, keyword and memo handlers. intentAction and
     * openUrl ride on the tap intent for MainActivity, url is only the large-icon image address,
     * and smallIconId picks the status-bar icon.
     */
    private void showNotification(String intentAction, String openUrl, String url, String title, String message, String subText, String ticker, int smallIconId) {
        notificationManager = (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(getAppContext(), MainActivity.class);
        intent.setAction(intentAction);
        intent.putExtra("com.pelvatra.andorid.OPEN_URL", openUrl);

        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity at the top of the task,
        // delivering the intent to onNewIntent rather than stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Bitmap bitmap = null;
        BitmapLoadTask bitmapLoadTask = new BitmapLoadTask();
        try {
            // Blocks the calling thread for at most 2000 ms. A timeout, interruption or load error
            // leaves bitmap null, and so does a null result.
            bitmap = bitmapLoadTask.execute(url).get(2000L, TimeUnit.MILLISECONDS);
        } catch (Exception exception) {
            // do nothing, just use default bitmap..
        }
        if (bitmap == null) {
            // Falls back to the bundled def_thumb drawable, so a missing or slow image still gives
            // a large icon.
            bitmap = BitmapFactory.decodeResource(getAppContext().getResources(), R.drawable.def_thumb);
        }

        NotificationCompat.Builder builder = null;
        // The two builders differ only in bigText: with a blank message, the expanded view shows
        // just the title and the subText summary.
        if (FormatUtil.isBlank(message)) {
            builder = new NotificationCompat.Builder(getAppContext())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(smallIconId)
                    .setLargeIcon(bitmap)
                    .setTicker(ticker)
                    .setContentTitle(title)
                    .setContentText(subText)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .setSummaryText(subText)
                            .setBigContentTitle(title));
        } else {
            builder = new NotificationCompat.Builder(getAppContext())
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(smallIconId)
                    .setLargeIcon(bitmap)
                    .setTicker(ticker)
                    .setContentTitle(title)
                    .setContentText(subText)
                    .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(message)
                            .setSummaryText(subText)
                            .setBigContentTitle(title));
        }

        // Gives a value from 0 to 998, used both as the PendingIntent request code and as the
        // notification id. Distinct request codes keep an earlier tap intent's extras from being
        // overwritten by this one, and distinct ids let several notifications stay visible unless
        // the same number is drawn again.
        int random = new Random().nextInt(999);

        // ONE_SHOT lets the tap intent fire once only. MUTABLE is an explicit mutability flag,
        // which newer Android versions require on every PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(getAppContext(), random, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);

        Notification notification = builder.build();
        notificationManager.notify(random, notification);

        AppLog.logDebug("random : " + random);
    }

    /**
     * Handles etc_alarm; the pref_gcm_etc_enable switch defaults to on. It reads url, title, text
     * and picture from the data map; picture is used only on the pre-O path, as the large-icon
     * address.
     */
    private void showEtcNotification(RemoteMessage remoteMessage) {
        Context contextPPhone = getAppContext();

        if( null == contextPPhone  )
        {
            AppLog.logError("why context is nullllllll......... what the..");
            
            return ;
        }

        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(contextPPhone);
        boolean ringEnable = shared.getBoolean("pref_gcm_etc_enable", true);

        if (!ringEnable) return;

        String url;
        String bodyTitle;
        String bodyMessage;
        String imageurl;
        String ticker = getAppContext().getResources().getString(R.string.notification_ticker_etc);

        url = remoteMessage.getData().get("url");
        bodyTitle = remoteMessage.getData().get("title");
        bodyMessage = remoteMessage.getData().get("text");
        imageurl = remoteMessage.getData().get("picture");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 빌드 버전이 오레오 버전보다 같거나 위일 때 새롭게 추가된 API 호출
            Intent intent = new Intent(contextPPhone, MainActivity.class);
            // The tap intent carries a boolean OPEN_URL flag plus a url extra, whereas
            // showNotification puts the url itself under a namespaced key.
            intent.putExtra("OPEN_URL", true);
            intent.putExtra("url", url);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // uptimeMillis truncated to int serves as both request code and notification id, so
            // each message gets its own entry and its own PendingIntent extras instead of
            // replacing the previous ones.
            int uniqueInt = (int) (SystemClock.uptimeMillis());
            PendingIntent pendingIntent = PendingIntent.getActivity(contextPPhone, uniqueInt, intent, PendingIntent.FLAG_MUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(contextPPhone, contextPPhone.getString(R.string.default_notification_channel_id))
                    .setSmallIcon(R.drawable.ppomstatus)
                    .setContentTitle(bodyTitle)
                    .setContentText(bodyMessage)
                    .setTicker(ticker)
                    .setGroup("com.pelvatra.android.group")
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent);
            // Group summary that bundles the per-message notifications under one group key; its
            // fixed id 0 means each new summary replaces the last one.
            NotificationCompat.Builder summaryNotification = new NotificationCompat.Builder(this, contextPPhone.getString(R.string.default_notification_channel_id))
                    .setContentTitle(bodyTitle)
                    .setSmallIcon(R.drawable.ppomstatus)
                    .setGroup("com.pelvatra.android.group")
                    .setGroupSummary(true);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(contextPPhone);
            notificationManager.notify(uniqueInt, builder.build());
            notificationManager.notify(0, summaryNotification.build());
        } else {

            // On pre-O, the title doubles as subText and the action string is OPEN_MEMO, as in the
            // keyword and memo handlers.
            this.showNotification("com.pelvatra.android.OPEN_MEMO", url, imageurl, bodyTitle, bodyMessage, bodyTitle, ticker, R.drawable.ppomstatus);
        }
    }
    /**
     * Handles hot_article. Unlike the etc and keyword switches, pref_gcm_hot_article_enable
     * defaults to off, so nothing shows until the user enables it.
     */
    private void showHotArticleNotification(RemoteMessage remoteMessage) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        boolean ringEnable = sp.getBoolean("pref_gcm_hot_article_enable", false);
        if (!ringEnable) return;

        Context contextPPhone = getAppContext();
        String imageUrl = remoteMessage.getData().get("picture");
        String boardName = remoteMessage.getData().get("board_name");
        // The "url" value becomes the "url" extra and the open target below.
        String url = remoteMessage.getData().get("url");
        String bodyMessage = remoteMessage.getData().get("title");
        String nickName = remoteMessage.getData().get("author");
        String desc = remoteMessage.getData().get("text");
        // picture is treated as a path and prefixed with the site origin; this full address is
        // used only on the pre-O path.
        String imageUrlWithOrigin = "http://nic.community.example" + imageUrl;
        // Each format string takes its values in the order given: board name then title for the
        // heading, text for the description, and author for the nickname line.
        String boardTitle = String.format(getAppContext().getResources().getString(R.string.notification_hot_article_title), boardName, bodyMessage);
        String descInfo = String.format(getAppContext().getResources().getString(R.string.notification_hot_article_desc), desc);
        String nickNameInfo = String.format(getAppContext().getResources().getString(R.string.notification_hot_article_nickname), nickName);

        String ticker = getAppContext().getResources().getString(R.string.notification_ticker_hot_article);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 빌드 버전이 오레오 버전보다 같거나 위일 때 새롭게 추가된 API 호출
            Intent intent = new Intent(contextPPhone, MainActivity.class);
            // The O-and-later tap intent forwards each raw data field as an extra alongside the
            // OPEN_URL flag; none of the formatted strings are passed.
            intent.putExtra("OPEN_URL", true);
            intent.putExtra("board_name", boardName);
            intent.putExtra("url", url);
            intent.putExtra("title", bodyMessage);
            intent.putExtra("author", nickName);
            intent.putExtra("text", desc);
            intent.putExtra("picture", imageUrl);

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int uniqueInt = (int) (SystemClock.uptimeMillis());
            PendingIntent pendingIntent = PendingIntent.getActivity(contextPPhone, uniqueInt, intent, PendingIntent.FLAG_MUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(contextPPhone, contextPPhone.getString(R.string.default_notification_channel_id))
                    .setSmallIcon(R.drawable.ppomstatus)
                    .setContentTitle(bodyMessage)
                    .setContentText(nickNameInfo)
                    .setTicker(ticker)
                    .setAutoCancel(true)
                    .setGroup("com.pelvatra.android.group")
                    .setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent);
            NotificationCompat.Builder summaryNotification = new NotificationCompat.Builder(this, contextPPhone.getString(R.string.default_notification_channel_id))
                    .setContentTitle(bodyMessage)
                    .setSmallIcon(R.drawable.ppomstatus)
                    .setGroup("com.pelvatra.android.group")
                    .setGroupSummary(true);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(contextPPhone);
            notificationManager.notify(uniqueInt, builder.build());
            notificationManager.notify(0, summaryNotification.build());
        } else {

            // On pre-O this uses the action spelled andorid, the same spelling as the extra key
            // showNotification writes, together with the full image address.
            this.showNotification("com.pelvatra.andorid.OPEN_URL", url, imageUrlWithOrigin, boardTitle, descInfo, nickNameInfo, ticker, R.drawable.ppomstatus);
        }

        return;
    }
    private void showHotCommentNotification(RemoteMessage remoteMessage) {
        return;
    }
    /**
     * Handles keyword_alarm; pref_gcm_keyword_enable defaults to on. After this returns,
     * onMessageReceived still calls broadcastMessage, which broadcasts and stores the same
     * message.
     */
    private void showKeywordNotification(RemoteMessage remoteMessage) {
        Context contextPPhone = getAppContext();

        if( null == contextPPhone )
        {
            AppLog.logError("why context is nullllllll.........4");
            return ;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(contextPPhone);
        boolean ringEnable = sp.getBoolean("pref_gcm_keyword_enable", true);

        if (!ringEnable) return;

        // Sets the ppom_keyword_new flag off the calling thread. The check skips the write when
        // the flag is already true, and commit writes synchronously on that worker thread.
        ExecutorService flagExecutor = Executors.newSingleThreadExecutor();
        flagExecutor.execute(() -> {
            if (!sp.getBoolean("ppom_keyword_new", false)) {
                sp.edit().putBoolean("ppom_keyword_new", true).commit();
            }
        });
        flagExecutor.shutdown();

        String url = remoteMessage.getData().get("url");
        String bodyMessage = remoteMessage.getData().get("title");
        String desc = remoteMessage.getData().get("text");
        String keyword = remoteMessage.getData().get("keyword");
        String imageUrl = "http://nic.community.example" + remoteMessage.getData().get("picture");
        // The title is the fixed prefix followed by the keyword, so keyword "gpu" gives "[키워드 알림]
        // #gpu".
        String bodyTitle = "[키워드 알림] #" + keyword;
        String ticker = getAppContext().getResources().getString(R.string.notification_ticker_keyword);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 빌드 버전이 오레오 버전보다 같거나 위일 때 새롭게 추가된 API 호출
            Intent intent = new Intent(contextPPhone, MainActivity.class);
            intent.putExtra("OPEN_URL", true);
            intent.putExtra("url", url);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            int uniqueInt = (int) (SystemClock.uptimeMillis());
            PendingIntent pendingIntent = PendingIntent.getActivity(contextPPhone, uniqueInt, intent, PendingIntent.FLAG_MUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(contextPPhone, contextPPhone.getString(R.string.default_notification_channel_id))
                    .setSmallIcon(R.drawable.ppomstatus)
                    .setContentTitle(bodyTitle)
                    .setContentText(bodyMessage)
                    .setTicker(ticker)
                    .setGroup("com.pelvatra.android.group")
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent);
            NotificationCompat.Builder summaryNotification = new NotificationCompat.Builder(this, contextPPhone.getString(R.string.default_notification_channel_id))
                    .setContentTitle(bodyTitle)
                    .setSmallIcon(R.drawable.ppomstatus)
                    .setGroup("com.pelvatra.android.group")
                    .setGroupSummary(true);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(contextPPhone);
            notificationManager.notify(uniqueInt, builder.build());
            notificationManager.notify(0, summaryNotification.build());
        } else {
            // On pre-O, the message title serves as both the message and the subText.
            this.showNotification("com.pelvatra.android.OPEN_MEMO", url, imageUrl, bodyTitle, bodyMessage, bodyMessage, ticker, R.drawable.ppomstatus);
        }

        return;
    }
    /**
     * Handles memo; pref_gcm_memo_enable defaults to off. The O-and-later branch shows the raw
     * title with the formatted sender line, while the pre-O branch uses the formatted title,
     * message and sender strings.
     */
    private void showMemoNotification(RemoteMessage remoteMessage) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        boolean ringEnable = sp.getBoolean("pref_gcm_memo_enable", false);
        if (!ringEnable) return;

        Context contextPPhone = getAppContext();
        String url = remoteMessage.getData().get("url");
        String bodyTitle = remoteMessage.getData().get("title");
        String nickname = remoteMessage.getData().get("sender");
        String bodyMessage = remoteMessage.getData().get("text");
        String imageUrl = "http://nic.community.example" + remoteMessage.getData().get("picture");
        String bodyInfo = String.format(getAppContext().getResources().getString(R.string.notification_memo_title), bodyTitle);
        // bodyMessage and nickname are overwritten with their formatted forms, so from here on
        // they no longer hold the raw data values.
        bodyMessage = String.format(getAppContext().getResources().getString(R.string.notification_memo_message), bodyMessage);
        nickname = String.format(getAppContext().getResources().getString(R.string.notification_memo_nickname), nickname);

        String ticker = getAppContext().getResources().getString(R.string.notification_ticker_memo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 빌드 버전이 오레오 버전보다 같거나 위일 때 새롭게 추가된 API 호출
            Intent intent = new Intent(contextPPhone, MainActivity.class);
            // The memo tap intent carries only the OPEN_MEMO flag; url is used only on the pre-O
            // path.
            intent.putExtra("OPEN_MEMO", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            int uniqueInt = (int) (SystemClock.uptimeMillis());
            PendingIntent pendingIntent = PendingIntent.getActivity(contextPPhone, uniqueInt, intent, PendingIntent.FLAG_MUTABLE);

            // The item uses the black icon variant while the summary keeps the default icon.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(contextPPhone, contextPPhone.getString(R.string.default_notification_channel_id))
                    .setSmallIcon(R.drawable.ppomstatus_black)
                    .setContentTitle(bodyTitle)
                    .setContentText(nickname)
                    .setTicker(ticker)
                    .setAutoCancel(true)
                    .setGroup("com.pelvatra.android.group")
                    .setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentIntent(pendingIntent);
            NotificationCompat.Builder summaryNotification = new NotificationCompat.Builder(this, contextPPhone.getString(R.string.default_notification_channel_id))
                    .setContentTitle(bodyTitle)
                    .setSmallIcon(R.drawable.ppomstatus)
                    .setGroup("com.pelvatra.android.group")
                    .setGroupSummary(true);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(contextPPhone);
            notificationManager.notify(uniqueInt, builder.build());
            notificationManager.notify(0, summaryNotification.build());
        } else {
            this.showNotification("com.pelvatra.android.OPEN_MEMO", url, imageUrl, bodyInfo, bodyMessage, nickname, ticker, R.drawable.ppomstatus_black);
        }

        return;
    }

    private void handlePpomChatMessage(RemoteMessage message){
        AppLog.logInfo("do nothing notifyPpomChat!");
    }

    /**
     * Entry point for each push. The quiet-hours check comes first and, when it applies, ends the
     * call before any handler or broadcastMessage runs, so a keyword message received then is
     * neither shown, broadcast nor stored. Type matching ignores case; a missing or unknown type
     * posts nothing, and broadcastMessage ignores it as well.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        String message_id = "", data = "", body = "";
        if (remoteMessage.getMessageId() != null) {
            message_id = remoteMessage.getMessageId();
        }

        data = Objects.toString(remoteMessage.getData());

        if (remoteMessage.getNotification() != null) {
            body = remoteMessage.getNotification().getBody();

        }

        String type = remoteMessage.getData().get("type");
        String ntype = "";

        ntype = remoteMessage.getData().get("type");

        boolean allowed = this.isNotifyAllowed();

        if( false == allowed ) {
            return;
        }

        if( "memo".equalsIgnoreCase(ntype)) {
            showMemoNotification(remoteMessage);
        } else if( "hot_article".equalsIgnoreCase(ntype) ) {
            showHotArticleNotification(remoteMessage);
        } else if( "hot_comment".equalsIgnoreCase(ntype) ) {
            showHotCommentNotification(remoteMessage);
        } else if( "ppom_sp".equalsIgnoreCase(ntype) ) {
            AppLog.logDebug("NOTY_PPOM_CHAT => ");
            handlePpomChatMessage(remoteMessage);
        } else if( "keyword_alarm".equalsIgnoreCase(ntype) ){
            AppLog.logDebug("NOTY_PPOM_KEYWORD => ");
            showKeywordNotification(remoteMessage);
        } else if( "etc_alarm".equalsIgnoreCase(ntype)){
            AppLog.logDebug("NOTY_PPOM_ETC => ");
            showEtcNotification(remoteMessage);
        }

        broadcastMessage(remoteMessage);
    }
}
