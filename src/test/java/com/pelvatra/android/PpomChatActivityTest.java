/*
 * Tests PpomChatActivity against StandInSite, with TestSite starting each case signed out. Cases
 * sign in through SignInTask and wait for the session cookie, then build the activity. The
 * activity asks the site about the login, hides its loading layer and picks a first fragment: the
 * cell list for a member with a profile, the profile form for a new member, the conversation list
 * in OPEN_CHAT mode. Later cases drive the bottom buttons, the title breadcrumb, confirmation
 * dialogs, the loading overlay and the channel-status poll that runs on the main looper and shows
 * the new badge. await is the shared wait: it sleeps real time for network threads and runs due
 * main-looper tasks between checks.
 */
package com.pelvatra.android;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.pelvatra.api.WebUtil;
import app.task.SignInTask;

import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import site.StandInSite;
import site.TestSite;

import y4.CellListFragment;
import y4.CellRegistFragment;
import y4.CockListFragment;
import y4.ProfileData;

@RunWith(RobolectricTestRunner.class)
public class PpomChatActivityTest {
    /**
     * Kept so a case can pause, resume or destroy the same activity it launched.
     */
    private ActivityController<PpomChatActivity> controller;
    private PpomChatActivity activity;

    @Before
    public void signOut() {
        TestSite.startSignedOut();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 20 ms sleep, about six seconds; idle() runs only tasks already due
        // and does not move the looper clock, unlike idleFor.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The values go to SignInTask unchanged: an id and password with two nulls for a member, or an
     * empty id and password plus two more values for a new member.
     */
    private static void signIn(String... params) throws InterruptedException {
        new SignInTask().execute(params);
        // String.valueOf turns a null cookie string into "null", which lacks PHPSESSID, so the
        // wait continues instead of throwing.
        await(() -> String.valueOf(WebUtil.CookieHelper.getCookies()).contains("PHPSESSID"));
    }

    private void launch() {
        controller = Robolectric.buildActivity(PpomChatActivity.class).setup();
        activity = controller.get();
    }

    private void launchAs(String... params) throws InterruptedException {
        signIn(params);
        launch();
        // The loading layer going away marks the end of the start-up check.
        await(() -> activity.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
    }

    private AlertDialog dialog(String message) throws InterruptedException {
        // Only a showing dialog with exactly this message counts, so an older or different alert
        // does not end the wait.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // idle() lets the dismissal and whatever the button posted run before the caller checks.
        shadowOf(getMainLooper()).idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentLayout);
    }

    private int entries() {
        // The back-stack count shows whether a button pushed a duplicate screen.
        return activity.getSupportFragmentManager().getBackStackEntryCount();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void memberWithProfileGetsCellListAndChannelStatus() throws Exception {
        launchAs("hong", "hong1234", null, null);
        // The channel key comes from the site's answer to the start-up check.
        assertEquals("ch-5b1e93c7", activity.getChannelKey());
        assertTrue(shown() instanceof CellListFragment);
        // The badge stays hidden until the first status poll has answered.
        assertEquals(View.GONE, activity.findViewById(R.id.cockNewImageView).getVisibility());

        // the first status poll comes a second after the start and reads the channel's state
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> text(R.id.spRegistBtnText).equals("셀뽐 수정"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cockNewImageView).getVisibility());

        // registered: the bottom button opens the form in edit mode
        click(R.id.bottomSpRegistBtn);
        assertTrue(shown() instanceof CellRegistFragment);
        assertEquals("셀뽐 수정", ((TextView) shown().getView().findViewById(R.id.chatScreenText)).getText().toString());
    }

    @Test
    public void openChatModeOpensTheConversationList() throws Exception {
        signIn("hong", "hong1234", null, null);
        // mode OPEN_CHAT with a channel_id makes the first screen that channel's conversation
        // list, shown once the start-up check returns.
        controller = Robolectric.buildActivity(PpomChatActivity.class,
                new android.content.Intent().putExtra("mode", "OPEN_CHAT").putExtra("channel_id", "c-42")).setup();
        activity = controller.get();
        await(() -> shown() instanceof CockListFragment);
        // The screen text embeds the channel id passed in the Intent.
        assertEquals("콕 목록 c-42", ((TextView) shown().getView().findViewById(R.id.chatScreenText)).getText().toString());
    }

    @Test
    public void newMemberGetsOnlyTheProfileForm() throws Exception {
        // An empty id and password with two further values sign in a member who has no profile
        // yet.
        launchAs("", "", null, null, "kakao", "k-77812");
        assertNull(activity.getChannelKey());
        assertTrue(shown() instanceof ProfileData);
        assertTrue(((ProfileData) shown()).isNewProfile);
        // The form is the only back-stack entry.
        assertEquals(1, entries());

        // while the new profile is being filled in, neither the profile button nor the title leads away
        click(R.id.chatProfileBtn);
        click(R.id.pelvatraMenuNaviText);
        assertEquals(1, entries());
        assertTrue(shown() instanceof ProfileData);
        // No dialog is raised either, so both clicks are ignored outright.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notSignedInAsksForLoginAndReturnsLogin() throws Exception {
        launch();
        press(dialog("로그인 해주세요."), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        // Result code 1000 with result_str "login" is what the caller receives from the login
        // alert.
        assertEquals(1000, shadowOf(activity).getResultCode());
        assertEquals("login", shadowOf(activity).getResultIntent().getStringExtra("result_str"));
    }

    @Test
    public void serverErrorAlertsAndCloses() throws Exception {
        signIn("hong", "hong1234", null, null);
        // From here the site cannot be reached; the previous ProxySelector goes back in finally
        // before the assertions.
        ProxySelector before = TestSite.unreachable();
        try {
            launch();
            press(dialog("시스템에 문제가 있습니다.\n문제가 지속될 경우 관리자에게 문의주세요."), DialogInterface.BUTTON_NEUTRAL);
        } finally {
            ProxySelector.setDefault(before);
        }
        assertTrue(activity.isFinishing());
        // Unlike the login case, no result is set, so the caller sees RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /** The stand-in's paths, so a case can answer one of them its own way for a while. */
    @SuppressWarnings("unchecked")
    private static Map<String, StandInSite.Api> routes() throws Exception {
        // Reflection reads StandInSite's private static routes map; the live map is returned, so a
        // case can keep a handler and put it back later.
        Field routes = StandInSite.class.getDeclaredField("routes");
        routes.setAccessible(true);
        return (Map<String, StandInSite.Api>) routes.get(null);
    }

    @Test
    public void gatewayErrorPageOrEmptyErrorAlertsAndCloses() throws Exception {
        signIn("hong", "hong1234", null, null);
        String path = "/api/chat/check_login.php";
        StandInSite.Api check = routes().get(path);
        try {
            // A 502 with an HTML page and a 502 with an empty body must both bring the same alert;
            // each round launches a new activity.
            for (String page : new String[]{"<html><body>502 Bad Gateway</body></html>", ""}) {
                StandInSite.on(path, call -> call.send(502, "text/html", page));
                launch();
                press(dialog("시스템에 문제가 있습니다.\n문제가 지속될 경우 관리자에게 문의주세요."), DialogInterface.BUTTON_NEUTRAL);
                assertTrue(activity.isFinishing());
            }
        } finally {
            // The original handler goes back so later cases get normal answers.
            StandInSite.on(path, check);
        }
    }

    @Test
    public void statusAnsweredAfterTheScreenClosedPollsNoMore() throws Exception {
        launchAs("hong", "hong1234", null, null);
        String path = "/api/chat/channel_status.php";
        StandInSite.Api status = routes().get(path);
        // The latch holds the overridden status handler until the screen is destroyed, after which
        // it answers through the original handler.
        CountDownLatch closed = new CountDownLatch(1);
        View badge = activity.findViewById(R.id.cockNewImageView);
        try {
            StandInSite.on(path, call -> {
                try {
                    closed.await();
                } catch (InterruptedException e) {
                    // Re-sets the interrupt flag and falls through to answer anyway.
                    Thread.currentThread().interrupt();
                }
                status.answer(call);
            });
            // the first poll goes out, and the screen closes before the site answers it
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The screen is destroyed while the first poll's request is still waiting.
            controller.pause().stop().destroy();
            closed.countDown();
            // The late answer still reaches the badge view that the test kept.
            await(() -> badge.getVisibility() == View.VISIBLE);
        } finally {
            // A second countDown in finally releases the handler if an earlier step threw; at zero
            // the call does nothing.
            closed.countDown();
            StandInSite.on(path, status);
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Duration.ZERO here means nothing is queued on the main looper, so the late answer
        // scheduled no further poll.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }

    /** A picked image's provider: a media item with its file path, and a document without one. */
    public static class Picked extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // A path starting with /doc gets only a display-name column; any other path gets an
            // _id and a _data file path, one row each.
            boolean doc = u.getPath().startsWith("/doc");
            MatrixCursor c = new MatrixCursor(doc ? new String[]{"_display_name"} : new String[]{"_id", "_data"});
            c.addRow(doc ? new Object[]{"a.jpg"} : new Object[]{5, "/storage/emulated/0/DCIM/a.jpg"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Test
    public void pickedImagePathFallsBackToTheDataColumn() {
        launch();
        // The read permission lets getPathFromUri query the provider.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        Robolectric.setupContentProvider(Picked.class, "picked");
        assertEquals("/storage/emulated/0/DCIM/a.jpg", activity.getPathFromUri(Uri.parse("content://picked/media/5")));
        // The document row has no _data column, so no path comes back.
        assertNull(activity.getPathFromUri(Uri.parse("content://picked/doc/5")));
    }

    @Test
    public void bottomButtonsSwitchScreensWithoutDuplicates() throws Exception {
        launchAs("hong", "hong1234", null, null);
        click(R.id.bottomSpRegistBtn);
        // The second click on the register button pushes nothing: the list and the form make two
        // entries.
        click(R.id.bottomSpRegistBtn);
        assertTrue(shown() instanceof CellRegistFragment);
        assertEquals(2, entries());

        click(R.id.bottomCockBtn);
        assertTrue(shown() instanceof CockListFragment);
        // The conversation list replaces the stack with a single entry under this name.
        assertEquals(1, entries());
        assertEquals("ChatCockListFragment", activity.getSupportFragmentManager().getBackStackEntryAt(0).getName());

        click(R.id.bottomSpListBtn);
        // Pressing the list button twice still leaves one entry.
        click(R.id.bottomSpListBtn);
        assertTrue(shown() instanceof CellListFragment);
        assertEquals(1, entries());

        // the profile form goes on top once, and back in the list returns to the same list
        click(R.id.chatProfileBtn);
        // The profile form is pushed once however many times its button is clicked.
        click(R.id.chatProfileBtn);
        assertEquals(2, entries());
        // Held by tag so the identity check below proves the same list instance comes back, not a
        // new one.
        Fragment list = activity.getSupportFragmentManager().findFragmentByTag("ChatCellListFragment");
        activity.showDefaultCellList();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, entries());
        assertTrue(list == shown());
    }

    @Test
    public void titleShowsTheBreadcrumbAndAsksBeforeLeavingAForm() throws Exception {
        launchAs("hong", "hong1234", null, null);
        assertEquals("뽐개팅", text(R.id.pelvatraMenuNaviText));
        // pushTitle appends a segment after " > "; popTitleStack removes the last one.
        activity.pushTitle("셀뽐 목록");
        activity.pushTitle("홍길동");
        assertEquals("뽐개팅 > 셀뽐 목록 > 홍길동", text(R.id.pelvatraMenuNaviText));
        activity.popTitleStack();
        assertEquals("뽐개팅 > 셀뽐 목록", text(R.id.pelvatraMenuNaviText));

        // the registration form asks before the title takes the user back to the list
        click(R.id.bottomSpRegistBtn);
        // With the bottom bar hidden, as during the form, leaving to the list must show it again.
        activity.setBottomVisible(false);
        click(R.id.pelvatraMenuNaviText);
        AlertDialog ask = dialog("등록을 취소 하시겠습니까?");
        // In these confirmation dialogs the positive button stays put and the neutral button goes
        // ahead; here the form is kept.
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown() instanceof CellRegistFragment);
        click(R.id.pelvatraMenuNaviText);
        // Neutral confirms leaving, so the cell list returns.
        press(dialog("등록을 취소 하시겠습니까?"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shown() instanceof CellListFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomLayout).getVisibility());

        // a screen without a back-stack entry starts the breadcrumb again
        click(R.id.bottomCockBtn);
        assertEquals("뽐개팅", text(R.id.pelvatraMenuNaviText));
    }

    @Test
    public void backAndLogoAskBeforeLeaving() throws Exception {
        launchAs("hong", "hong1234", null, null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        press(dialog("뽐개팅을 종료하시겠습니까?"), DialogInterface.BUTTON_POSITIVE);
        // Positive means stay, so the screen keeps running.
        assertFalse(activity.isFinishing());

        click(R.id.pelvatraLogoImage);
        press(dialog("뽐개팅을 종료하시겠습니까?"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        // Leaving through the logo returns 1000 with result_str "main"; leaving through the back
        // button sets no result.
        assertEquals(1000, shadowOf(activity).getResultCode());
        assertEquals("main", shadowOf(activity).getResultIntent().getStringExtra("result_str"));
    }

    @Test
    public void backConfirmedClosesWithoutResult() throws Exception {
        launchAs("hong", "hong1234", null, null);
        click(R.id.backBtn);
        press(dialog("뽐개팅을 종료하시겠습니까?"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void loadingOverlayCountsDotsAndBlocksTouches() throws Exception {
        launchAs("hong", "hong1234", null, null);
        activity.showLoading("저장중 입니다");
        View overlay = activity.findViewById(R.id.loadingLayout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("저장중 입니다", text(R.id.loadingTextView));
        // The dots cycle one, two, three and wrap to one, a step per 300 ms of looper time.
        String[] dots = {".", "..", "...", "."};
        for (String d : dots) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
            assertEquals("저장중 입니다" + d, text(R.id.loadingTextView));
        }
        // true means the overlay consumes the touch, so views beneath it get none.
        assertTrue(overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));

        activity.hideLoading();
        assertEquals(View.GONE, overlay.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        // After hideLoading the text stops changing: it is sampled after 600 ms and must match 900
        // ms later.
        String after = text(R.id.loadingTextView);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        assertEquals(after, text(R.id.loadingTextView));
    }

    @Test
    public void pollingWaitsWhilePaused() throws Exception {
        launchAs("hong", "hong1234", null, null);
        View badge = activity.findViewById(R.id.cockNewImageView);
        // The first poll is due a second after start.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> badge.getVisibility() == View.VISIBLE);

        controller.pause();
        // the poll already queued still runs; the one after it waits for the resume
        badge.setVisibility(View.GONE);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> badge.getVisibility() == View.VISIBLE);
        badge.setVisibility(View.GONE);
        // Thirty seconds of looper time with a real pause for any answer: the badge stays hidden,
        // so no poll ran while paused.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());

        controller.resume();
        // After resume, 5.2 seconds of looper time bring the next poll.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5200));
        await(() -> badge.getVisibility() == View.VISIBLE);
    }

    @Test
    public void newBadgeFollowsStoredUnreadCells() throws Exception {
        launchAs("hong", "hong1234", null, null);
        View badge = activity.findViewById(R.id.cockNewImageView);
        // Mode 0 is Context.MODE_PRIVATE.
        android.content.SharedPreferences cells = activity.getSharedPreferences("chat", 0);
        // The cells are stored under "cells_" plus the channel key; an unreadCount of null or 0
        // counts as read, so this list leaves the badge hidden.
        cells.edit().putString("cells_ch-5b1e93c7", "[{\"unreadCount\":null},{\"unreadCount\":0}]").commit();
        // refreshNewBadge reads the stored list synchronously, as the assertion follows without
        // idling.
        activity.refreshNewBadge();
        assertEquals(View.GONE, badge.getVisibility());
        cells.edit().putString("cells_ch-5b1e93c7", "[{\"unreadCount\":0},{\"unreadCount\":3}]").commit();
        activity.refreshNewBadge();
        // One cell with 3 unread is enough to show the badge.
        assertEquals(View.VISIBLE, badge.getVisibility());
    }
}
