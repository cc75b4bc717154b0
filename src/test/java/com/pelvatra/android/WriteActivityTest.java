/*
 * Exercises WriteActivity under Robolectric; it hosts a writeFragment for the board named in the
 * launch intent. The tests cover the camera permission flow and shots written to a FileProvider
 * file under the app's external pictures folder. Each accepted shot becomes an attachment, while
 * the file and its media index entry are deleted. A post is sent to StandInSite and the stored
 * attachment is read back, and the screen is left through the back dialog or finishWithUrl.
 * MediaIndex is registered under the MediaStore authority so that the deletions the activity
 * requests can be checked.
 */
package com.pelvatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import site.StandInSite;

@RunWith(RobolectricTestRunner.class)
public class WriteActivityTest {

    @Before
    public void forgetFileProviderFolders() throws Exception {
        // FileProvider keeps the folders it resolved first, and each test has folders of its own.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it has to be made accessible and read with a null
        // receiver.
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    private WriteActivity start() {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WriteActivity.class)
                .putExtra("board", "freeboard");
        return Robolectric.buildActivity(WriteActivity.class, intent).setup().get();
    }

    @Test
    public void cameraWithoutPermissionRequestsItOrOffersTheSettings() {
        WriteActivity activity = start();
        assertEquals("freeboard", activity.writeFragment.boardId);
        assertTrue(activity.writeFragment.isAdded());

        // Without the CAMERA grant, launchCamera asks for the permission with request code 1
        // instead of starting a capture.
        activity.launchCamera();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Robolectric records a permission request as a started activity with this action. It has
        // to be taken off the queue before the next line can check that no capture was started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadow.getNextStartedActivity().getAction());
        assertNull(shadow.getNextStartedActivity()); // no capture started

        // Once the rationale flag is set, launchCamera shows a dialog instead of a second request.
        // The dialog's positive button opens the app's details page in system settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.launchCamera();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, so the settings intent is queued
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.pelvatra.android", settings.getDataString());
    }

    /** The system's media index, which the activity asks to forget the shot's path. */
    public static class MediaIndex extends ContentProvider {
        /**
         * Holds the first selection argument of each delete call, in call order. The activity
         * passes the shot's absolute path there.
         */
        final List<String> deleted = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) {
            // Reads args[0], so every delete that reaches this provider needs at least one
            // selection argument.
            deleted.add(args[0]);
            return 0;
        }
    }

    @Test
    public void postsSubjectBodyAndShotsThenReturnsThePostNumber() throws Exception {
        StandInSite.start();
        // Registering MediaIndex under MediaStore.AUTHORITY makes the activity's media deletions
        // land in media.deleted.
        MediaIndex media = Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        WriteActivity activity = start();
        // Granting CAMERA first lets the camera button start a capture directly.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ((EditText) activity.findViewById(R.id.write_subject)).setText("사진 한 장");
        ((EditText) activity.findViewById(R.id.write_memo)).setText("본문");

        activity.findViewById(R.id.write_camera).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture writes through a FileProvider URI whose last segment is the file name inside
        // the external pictures folder. The reset in @Before keeps that folder mapping this test's
        // own.
        assertEquals("com.pelvatra.android.fileprovider", output.getAuthority());
        File shot = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // the camera writes a 40x20 picture taken with the phone turned by 90 degrees
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        // Only the orientation tag records the turn; the pixels stay 40 wide and 20 high.
        ExifInterface exif = new ExifInterface(shot.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // An OK result makes the activity read the shot, delete the file, ask the media index to
        // forget its path and add one thumbnail.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertFalse(shot.exists());
        assertEquals(shot.getAbsolutePath(), media.deleted.get(0));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.write_thumbnails)).getChildCount());

        // a cancelled shot adds nothing and its empty file goes too
        activity.launchCamera();
        capture = shadowOf(activity).getNextStartedActivityForResult();
        File cancelled = new File(shot.getParentFile(), ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        // The activity creates the output file before the camera runs, so the file exists even
        // though nothing was written to it.
        assertTrue(cancelled.exists());
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertFalse(cancelled.exists());
        assertEquals(1, activity.writeFragment.editor.attachments.size());

        activity.findViewById(R.id.write_post).performClick();
        // Posting completes asynchronously. The loop waits up to 500 rounds of 10 ms, about five
        // seconds, and idles the main looper each round so the posted result can finish the
        // activity.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 400 is the result code after a successful post, and result_str carries the site's number
        // for the new post.
        assertEquals(400, shadowOf(activity).getResultCode());
        String no = shadowOf(activity).getResultIntent().getStringExtra("result_str");
        // the site keeps the post with the upright shot as its attachment
        URL download = new URL("https://m.community.example/nzboard/download2.php?id=freeboard&no=" + no);
        Bitmap attached = BitmapFactory.decodeStream(download.openStream());
        // A 90-degree turn swaps the sides, so the 40x20 shot must come back 20 wide and 40 high.
        // Unchanged sides would mean the EXIF turn was not applied.
        assertEquals(20, attached.getWidth());
        assertEquals(40, attached.getHeight());
    }

    @Test
    public void shotThatCannotBeReadBackLeavesTheScreenGoing() {
        MediaIndex media = Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        WriteActivity activity = start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.launchCamera();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        File shot = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        // With the file removed, the OK result points at nothing, so reading the shot back fails.
        shot.delete();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // The media entry is still cleared, and the activity keeps running instead of finishing.
        assertEquals(shot.getAbsolutePath(), media.deleted.get(0));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shotReachesTheScreenMadeAgainWhileTheCameraWasOpen() {
        MediaIndex media = Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WriteActivity.class).putExtra("board", "freeboard");
        ActivityController<WriteActivity> controller = Robolectric.buildActivity(WriteActivity.class, intent).setup();
        shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.get().launchCamera();
        ShadowActivity.IntentForResult capture = shadowOf(controller.get()).getNextStartedActivityForResult();
        File shot = new File(controller.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                ((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        // recreate() destroys the activity and builds a new instance, so the result below goes to
        // an object that never launched the camera.
        controller.recreate();
        // The new instance still knows the shot's path: it clears the same media entry and adds
        // one attachment.
        shadowOf(controller.get()).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
        assertEquals(shot.getAbsolutePath(), media.deleted.get(0));
        assertEquals(1, controller.get().writeFragment.editor.attachments.size());
    }

    @Test
    public void postRefusedBySiteStaysAndShowsTheMessage() throws Exception {
        StandInSite.start();
        WriteActivity activity = start();
        activity.findViewById(R.id.write_post).performClick();
        // Waits up to about five seconds for the first toast, idling the main looper so the
        // message from the failed post can be shown.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("등록하지 못했습니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backAsksBeforeLeaving() {
        WriteActivity activity = start();

        // Back goes through the OnBackPressedDispatcher, so the activity's callback shows a
        // confirm dialog instead of finishing.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The negative button keeps the screen open; the positive one below finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishWithUrlReturns301WithTheUrl() {
        WriteActivity activity = start();
        // finishWithUrl finishes at once, with result code 301 and the URL in the url extra.
        activity.finishWithUrl("https://m.community.example/new/");
        assertTrue(activity.isFinishing());
        assertEquals(301, shadowOf(activity).getResultCode());
        assertEquals("https://m.community.example/new/", shadowOf(activity).getResultIntent().getStringExtra("url"));
    }
}
