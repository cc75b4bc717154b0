/*
 * Runs ImageUploadActivity under Robolectric the way MainActivity uses it. The picked Uris go into
 * the static MainActivity.selectedUris before the screen starts, and the screen shows one
 * ViewPager2 page per Uri. Tapping crop or rotate starts the cropper library's activity for a
 * result. The tests answer with a built CropImage.ActivityResult or with what a real
 * CropImageActivity set, then read the edited list from imageFragment.photos. Gallery answers MIME
 * type queries so the screen can tell images from videos.
 */
package com.pelvatra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ImageUploadActivityTest {

    /** The phone's gallery, which tells each picked item's type (its pictures are not read here). */
    public static class Gallery extends ContentProvider {
        /**
         * Only getType does real work: any path containing "/video/" is reported as video/mp4 and
         * every other path as image/jpeg. No method here serves file contents, so reading a picked
         * picture's bytes fails, which the failed-crop test depends on.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return uri.getPath().contains("/video/") ? "video/mp4" : "image/jpeg"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private static Uri file(String name) {
        // The path has no "/video/", so Gallery always reports these Uris as images.
        return Uri.parse("content://media/external/images/media/" + name);
    }

    /** MainActivity's selection, then the screen as MainActivity opens it. */
    private static ImageUploadActivity start(Uri... selected) {
        // The provider is registered again on each start because each test gets a fresh
        // Robolectric environment.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // selectedUris is static and outlives the activity, so it is cleared first; otherwise Uris
        // from an earlier start would stay as extra pages.
        MainActivity.selectedUris.clear();
        MainActivity.selectedUris.addAll(Arrays.asList(selected));
        ImageUploadActivity activity = Robolectric.buildActivity(ImageUploadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void showPage(Activity activity, int page) {
        ((ViewPager2) activity.findViewById(R.id.img_view_pager)).setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the button and answers the cropper's screen as the cropper does. */
    private static ShadowActivity.IntentForResult tap(Activity activity, int button) {
        // The result is null when the click started no activity, which is how the tests show that
        // a second crop is refused.
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void answer(Activity activity, ShadowActivity.IntentForResult request, int code, Uri original, Uri out, Exception error) {
        // Wraps the original and output Uris and the error, if any, in the extra the cropper uses,
        // with empty or fixed values for the remaining fields.
        Intent data = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(original, out, error, new float[0], null, 0, null, 1));
        // Matches the pending request by its intent and delivers the code and data to the
        // activity's result handling; idling runs any UI work that handling posted.
        shadowOf(activity).receiveResult(request.intent, code, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CropImageOptions options(ShadowActivity.IntentForResult request) {
        // The cropper request carries its CropImageOptions as a parcelable inside a bundle extra,
        // so each button's cropper setup can be checked.
        return request.intent.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE).getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
    }

    @Test
    public void uploadOfTwoImagesConfirmsBothInOrder() {
        Uri a = file("a.jpg"), b = file("b.jpg");
        ImageUploadActivity activity = start(a, b);

        assertEquals(2, ((ViewPager2) activity.findViewById(R.id.img_view_pager)).getAdapter().getItemCount());
        // The counter is one-based: page index 0 shows "1".
        assertEquals("1", ((TextView) activity.findViewById(R.id.page_count)).getText().toString());
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The confirm title starts with how many pictures are selected.
        assertEquals("2 확인", menu.findItem(R.id.action_confirm).getTitle().toString());

        activity.onOptionsItemSelected(menu.findItem(R.id.action_confirm));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is the Uri strings joined by a comma in page order.
        assertEquals(a + "," + b, shadowOf(activity).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void cropAndRotateResultsReplaceTheShownPage() {
        Uri a = file("a.jpg"), b = file("b.jpg"), cropped = file("cropped.jpg"), turned = file("turned.jpg");
        ImageUploadActivity activity = start(a, b);
        // Index 1 is b, shown as "2"; crop and rotate act on the page being shown.
        showPage(activity, 1);
        assertEquals("2", ((TextView) activity.findViewById(R.id.page_count)).getText().toString());

        ShadowActivity.IntentForResult crop = tap(activity, R.id.crop_image);
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropImageOptions cropOptions = options(crop);
        assertEquals(CropImageView.Guidelines.ON, cropOptions.guidelines);
        assertEquals(Color.rgb(0xFF, 0xEB, 0x3B), cropOptions.borderLineColor);
        assertEquals(cropOptions.borderLineColor, cropOptions.borderCornerColor);
        assertEquals(cropOptions.borderLineColor, cropOptions.guidelinesColor);
        assertFalse(cropOptions.allowRotation);
        // While the first crop is unanswered, a second tap starts nothing.
        assertNull(tap(activity, R.id.crop_image)); // one cropper at a time
        answer(activity, crop, Activity.RESULT_OK, b, cropped, null);
        // Only the shown page is replaced: b becomes cropped, and a stays at index 0.
        assertEquals(Arrays.asList(a, cropped), activity.imageFragment.photos);

        ShadowActivity.IntentForResult rotate = tap(activity, R.id.rotate_image);
        CropImageOptions rotateOptions = options(rotate);
        // Rotate reuses the cropper with rotation allowed, a 90-degree step and starting angle,
        // and skipEditing set.
        assertTrue(rotateOptions.allowRotation);
        assertEquals(90, rotateOptions.rotationDegrees);
        assertEquals(90, rotateOptions.initialRotation);
        assertTrue(rotateOptions.skipEditing);
        // The original named here is cropped, the picture now on page 1, and turned replaces it.
        answer(activity, rotate, Activity.RESULT_OK, cropped, turned, null);
        assertEquals(Arrays.asList(a, turned), activity.imageFragment.photos);
    }

    @Test
    public void pagesAndEditsStayOnceWhenTheViewIsMadeAgain() {
        Uri a = file("a.jpg"), b = file("b.jpg"), cropped = file("cropped.jpg");
        ImageUploadActivity activity = start(a, b);
        showPage(activity, 1);
        answer(activity, tap(activity, R.id.crop_image), Activity.RESULT_OK, b, cropped, null);
        // Detaching and re-attaching the fragment rebuilds its view while the same fragment keeps
        // its photos. The checks show the edited list is neither reset to the selection nor added
        // twice, so the adapter still has 2 items.
        activity.getSupportFragmentManager().beginTransaction().detach(activity.imageFragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(activity.imageFragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(a, cropped), activity.imageFragment.photos);
        assertEquals(2, ((ViewPager2) activity.findViewById(R.id.img_view_pager)).getAdapter().getItemCount());
    }

    /** The cropper's own screen, started with the request as Android would start it. */
    private static CropImageActivity cropper(ShadowActivity.IntentForResult request) {
        return Robolectric.buildActivity(CropImageActivity.class, request.intent).setup().get();
    }

    private static void answerFrom(Activity activity, ShadowActivity.IntentForResult request, CropImageActivity cropper) {
        // Forwards the code and data the real cropper set, instead of a built answer.
        shadowOf(activity).receiveResult(request.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedOrCancelledCropLeavesThePage() throws Exception {
        Uri a = file("a.jpg"), b = file("b.jpg");
        ImageUploadActivity activity = start(a, b);

        // the gallery cannot hand the picture over, so the cropper answers with its error
        ShadowActivity.IntentForResult crop = tap(activity, R.id.crop_image);
        CropImageActivity failed = cropper(crop);
        // The failed load ends asynchronously, so this sleeps and idles up to 100 rounds of 50 ms,
        // about five seconds, until the cropper is finishing.
        for (int i = 0; i < 100 && !failed.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, shadowOf(failed).getResultCode());
        answerFrom(activity, crop, failed);
        assertEquals(Arrays.asList(a, b), activity.imageFragment.photos);

        // Getting a new request here shows that the error answer released the one-crop-at-a-time
        // hold.
        crop = tap(activity, R.id.crop_image); // a new crop can start after the failure
        CropImageActivity cancelled = cropper(crop);
        cancelled.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        answerFrom(activity, crop, cancelled);
        assertEquals(Arrays.asList(a, b), activity.imageFragment.photos);
        // After a cancel the pages are unchanged and a rotate request can start.
        assertNotNull(tap(activity, R.id.rotate_image));
    }

    @Test
    public void backAndCancelAskBeforeLeaving() {
        ImageUploadActivity activity = start(file("a.jpg"));

        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button only dismisses the question, so the screen stays open.
        assertFalse(activity.isFinishing());

        Menu menu = new RoboMenu(activity);
        // Home returns false from onOptionsItemSelected but still raises the question; the
        // positive button finishes with RESULT_CANCELED.
        assertFalse(activity.onOptionsItemSelected(menu.add(0, android.R.id.home, 0, "home")));
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void videoPageHidesCropAndRotate() {
        Uri video = Uri.parse("content://media/external/video/media/clip");
        ImageUploadActivity activity = start(file("a.jpg"), video);

        showPage(activity, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.crop_image).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rotate_image).getVisibility());
        ViewPager2 pager = activity.findViewById(R.id.img_view_pager);
        // ViewPager2 holds its pages in an inner RecyclerView as child 0, and position 1 is the
        // video page with its play overlay.
        View page = ((androidx.recyclerview.widget.RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, page.findViewById(R.id.video_preview_play).getVisibility());

        showPage(activity, 0);
        // The buttons come back on the image page, so their visibility follows the shown page.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.crop_image).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rotate_image).getVisibility());
    }
}
