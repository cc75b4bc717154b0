/*
 * Shows the images and videos from MainActivity.selectedUris as pager pages and lets the user crop
 * or rotate the current image through the cropper library. onCreateView copies the URIs into
 * photos, indexes each URI by page in uriIndex, and wires a ViewPager2 with GalleryPagerAdapter.
 * PageChangeListener keeps position and the page label in step and hides the edit buttons on video
 * pages. A button tap launches one of two cropper launchers for photos.get(position), and the
 * matching result handler swaps the edited URI into the same slot and refreshes only that page.
 * The busy flag allows one launch at a time and is cleared on every result path.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.canhub.cropper.CropImageContractOptions;
import app.dialog.AppLog;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.pelvatra.android.MainActivity;
import com.pelvatra.android.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CropGalleryFragment extends Fragment {
    View rootView;
    /**
     * Raw list of Uri pages handed to the adapter; this class fills it once and afterwards only
     * replaces entries in place, so its size stays the same after the first fill.
     */
    public final ArrayList photos = new ArrayList();
    /**
     * Maps a Uri to its page index; both the first Uri of a page and each later edited Uri point
     * to the same index, so the original Uri a result reports leads back to its page.
     */
    private final HashMap uriIndex = new HashMap();
    /**
     * Index of the selected page, 0 until onPageSelected runs; both buttons act on
     * photos.get(position).
     */
    private int position = 0;
    /**
     * Holds each video Uri as a key with the value true.
     */
    private final HashMap videoUris = new HashMap();
    private ViewPager2 pager;
    private ImageView rotateButton;
    private ImageView cropButton;
    private GalleryPagerAdapter adapter;
    /**
     * One listener instance serves every view of this fragment: it is registered in onCreateView
     * and unregistered in onDestroyView.
     */
    private final PageChangeListener pageListener = new PageChangeListener();
    /**
     * True while a cropper launch is waiting for its result; startCrop and startRotate return
     * early while it is set.
     */
    private boolean busy = false;
    /**
     * Result launchers must be registered while the fragment is being initialized, which a field
     * initializer satisfies; each launcher sends its CropResult to its own handler.
     */
    private final ActivityResultLauncher rotateLauncher = registerForActivityResult(
            new CropImageContract(),
            CropGalleryFragment.this::onRotateResult
    );

    private final ActivityResultLauncher cropLauncher = registerForActivityResult(
            new CropImageContract(),
            CropGalleryFragment.this::onCropResult
    );

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // A new view starts with no launch pending, so the buttons respond again.
        busy = false;
        rootView = inflater.inflate(R.layout.fragment_crop_gallery, container, false);

        // The selected URIs are taken once per instance, so a second onCreateView keeps the pages
        // and their edits.
        if (photos.isEmpty()) {
            photos.addAll(MainActivity.selectedUris);
        }

        // Indexes each Uri by its page; if the same Uri appears twice, the later index wins.
        for (int i = 0; i < photos.size(); i++) {
            Uri uri = (Uri) photos.get(i);
            uriIndex.put(uri, i);
        }

        FragmentActivity activity = getActivity();
        for (int i = 0; i < photos.size(); i++) {
            Uri uri = (Uri) photos.get(i);
            if (isVideo(activity, uri)) {
                videoUris.put(uri, true);
            }
        }

        rotateButton = rootView.findViewById(R.id.rotate_image);
        cropButton = rootView.findViewById(R.id.crop_image);

        // Fails at once if the layout lacks either button, because the page callback and click
        // handling use both without null checks.
        if (cropButton == null || rotateButton == null) {
            throw new RuntimeException("MYDEBUG_CROP something wrong!123");
        }

        cropButton.setOnClickListener(clickListener);
        rotateButton.setOnClickListener(clickListener);

        TextView pageCount = rootView.findViewById(R.id.page_count);
        pager = rootView.findViewById(R.id.img_view_pager);

        if (pageCount == null || pager == null) {
            throw new RuntimeException("MYDEBUG_CROP something wrong!456");
        }

        // The label is 1-based and the pager opens on page 0, so it starts at 1.
        pageCount.setText("1");

        pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        adapter = new GalleryPagerAdapter(getActivity(), photos);
        pager.setAdapter(adapter);

        pager.registerOnPageChangeCallback(pageListener);
        return rootView;
    }

    public View.OnClickListener clickListener = view -> onClick(view);

    /**
     * Acts on the page at position; any view id other than the two buttons throws, so this
     * listener belongs only on them.
     */
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.crop_image:
                startCrop((Uri) photos.get(position));
                break;
            case R.id.rotate_image:
                startRotate(v.getContext(), (Uri) photos.get(position));
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + v.getId());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // pager stays null when onCreateView throws before assigning it; otherwise the shared
        // listener would stay attached to the old pager.
        if (pager != null) {
            pager.unregisterOnPageChangeCallback(pageListener);
        }
    }

    private boolean isVideo(Activity activity, Uri uri) {
        // A null Uri or an unknown MIME type counts as not a video; for example, video/mp4 counts
        // as a video and image/jpeg does not.
        if (uri == null) return false;
        String type = activity.getContentResolver().getType(uri);
        return type != null && type.startsWith("video/");
    }

    private class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        // This method will be invoked when a new page becomes selected.
        @Override
        public void onPageSelected(int pos) {
            AppLog.logInfo("MYDEBUG_CROP selected");
            // A negative position is logged and otherwise ignored, leaving position, the label and
            // the buttons unchanged.
            if (pos < 0) {
                AppLog.logError("MYDEBUG_CROP onPageSelected position < 0 wtf");
                super.onPageSelected(pos);
                return;
            }

            TextView pageCount = rootView.findViewById(R.id.page_count);
            if (pageCount == null) {
                    throw new RuntimeException("MYDEBUG_CROP something wrong!789");
            }
            // Shows the 1-based page number: selecting pos 2 displays 3.
            pageCount.setText(String.format("%d", pos + 1));

            FragmentActivity activity = CropGalleryFragment.this.getActivity();
            // crop and rotate are hidden for videos
            if (isVideo(activity, (Uri) CropGalleryFragment.this.photos.get(pos))) {
                cropButton.setVisibility(View.GONE);
                rotateButton.setVisibility(View.GONE);
            } else {
                cropButton.setVisibility(View.VISIBLE);
                rotateButton.setVisibility(View.VISIBLE);
            }

            // position is stored only after the view updates, and from then on the buttons edit
            // the page just shown.
            position = pos;
            super.onPageSelected(pos);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            AppLog.logInfo("MYDEBUG_CROP scroll");
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            AppLog.logInfo("MYDEBUG_CROP scroll state changed");
            super.onPageScrollStateChanged(state);
        }
    }

    /**
     * Opens the cropper on uri with yellow borders and guidelines; a padding ratio of 0 starts the
     * crop window at the image edges, and gallery, camera, rotation and flipping are turned off,
     * so only the crop rectangle can change.
     */
    public void startCrop(Uri uri) {
        if (busy) {
            AppLog.logError("MYDEBUG_CROP re try2");
            return;
        }

        CropImageOptions cropOptions = new CropImageOptions();

        cropOptions.borderCornerColor = Color.rgb(0xFF, 0xEB, 0x3B);
        cropOptions.borderLineColor = Color.rgb(0xFF, 0xEB, 0x3B);
        cropOptions.guidelines = CropImageView.Guidelines.ON;
        cropOptions.guidelinesColor = Color.rgb(0xFF, 0xEB, 0x3B);
        cropOptions.initialCropWindowPaddingRatio = 0;

        cropOptions.imageSourceIncludeGallery = false;
        cropOptions.imageSourceIncludeCamera = false;
        cropOptions.allowRotation = false;
        cropOptions.activityBackgroundColor = Color.BLACK;
        cropOptions.cropMenuCropButtonTitle = null;
        cropOptions.cropMenuCropButtonIcon = R.drawable.ic_menu_liked;
        cropOptions.allowFlipping = false;

        CropImageContractOptions cropInput = new CropImageContractOptions(uri, cropOptions);

        // busy is set just before launching, so a second tap before the result arrives is dropped.
        busy = true;
        cropLauncher.launch(cropInput);
    }

    /**
     * Requests a rotate-only pass: the image starts turned 90 degrees, the crop window is fixed
     * and hidden, and skipEditing asks the cropper to return its output without an editing screen,
     * so each successful call turns the current image a further quarter turn.
     */
    public void startRotate(Context context, Uri uri) {
        if (busy) {
            AppLog.logError("MYDEBUG_CROP re try1");
            return;
        }

        CropImageOptions cropOptions = new CropImageOptions();

        cropOptions.imageSourceIncludeGallery = false;
        cropOptions.imageSourceIncludeCamera = false;
        cropOptions.allowRotation = true;

        cropOptions.allowFlipping = false;
        cropOptions.initialRotation = 90;
        cropOptions.rotationDegrees = 90;
        cropOptions.canChangeCropWindow = false;

        cropOptions.backgroundColor = Color.BLACK;
        cropOptions.activityBackgroundColor = Color.BLACK;
        cropOptions.cropMenuCropButtonTitle = null;

        cropOptions.cropMenuCropButtonIcon = R.drawable.ic_menu_liked;
        cropOptions.initialCropWindowPaddingRatio = 0;
        cropOptions.showCropOverlay = false;
        cropOptions.skipEditing = true;

        CropImageContractOptions cropInput = new CropImageContractOptions(uri, cropOptions);

        // Hides the first play button found under the pager before the cropper opens.
        ImageView videoPlayBtn = pager.findViewById(R.id.video_preview_play);
        videoPlayBtn.setVisibility(View.GONE);

        busy = true;
        rotateLauncher.launch(cropInput);
    }

    /**
     * Handles a rotate result: on success the output Uri replaces the photo at the original Uri's
     * page, and only that page is rebound.
     */
    private void onRotateResult(CropImageView.CropResult cropRes) {
        AppLog.logInfo("MYDEBUG_CROP rotateImageResultLauncher start");
        if (!isCropSuccessful(cropRes)) {
            AppLog.logError("MYDEBUG_CROP rotateImageResultLauncher fail wtf......");
            busy = false;
            return;
        }

        if (cropRes.getUriContent() == null) {
            AppLog.logError("MYDEBUG_CROP rotateImageResultLauncher fail wtf2 cropRes.getUriContent() == null");
            busy = false;
            return;
        }

        Uri uri = cropRes.getOriginalUri();
        // Because of the default, an original Uri missing from uriIndex maps to page 0.
        Integer i = (Integer) uriIndex.getOrDefault(uri, 0);
        if (i == null) {
            AppLog.logError("MYDEBUG_CROP rotateImageResultLauncher fail234 wtf! i is null");
            busy = false;
            return;
        }

        Uri cropped = cropRes.getUriContent();
        // For example, a result for the Uri on page 3 maps the new Uri to 3 and stores it in
        // photos[3], so rotating that page again finds index 3.
        uriIndex.put(cropped, i);
        photos.set(i, cropped);
        adapter.notifyItemChanged(i);

        busy = false;
    }

    /**
     * Runs the same steps as onRotateResult for the crop launcher's result.
     */
    private void onCropResult(CropImageView.CropResult cropRes) {
        AppLog.logInfo("MYDEBUG_CROP cropImageResultLauncher start");
        if (!isCropSuccessful(cropRes)) {
            AppLog.logError("MYDEBUG_CROP cropImageResultLauncher fail wtf ......");
            busy = false;
            return;
        }

        if (cropRes.getUriContent() == null) {
            AppLog.logError("MYDEBUG_CROP cropImageResultLauncher fail wtf2 cropRes.getUriContent() == null");
            busy = false;
            return;
        }

        Uri uri = cropRes.getOriginalUri();
        Integer i = (Integer) uriIndex.getOrDefault(uri, 0);
        if (i == null) {
            AppLog.logError("MYDEBUG_CROP cropImageResultLauncher fail234 wtf! i is null");
            busy = false;
            return;
        }

        Uri cropped = cropRes.getUriContent();
        uriIndex.put(cropped, i);
        photos.set(i, cropped);
        adapter.notifyItemChanged(i);

        busy = false;
    }

    /**
     * A null result or one marked unsuccessful counts as failure, and the error's stack trace is
     * printed when there is one.
     */
    private static boolean isCropSuccessful(CropImageView.CropResult cropRes) {
        if (cropRes == null) {
            AppLog.logError("MYDEBUG_CROP isCropSuccessfulWithLogging(...) == false ..... fail wtf cropResult is null");
            return false;
        }
        if (!cropRes.isSuccessful()) {
            Throwable error = cropRes.getError();
            if (error != null) {
                AppLog.logError("MYDEBUG_CROP isCropSuccessfulWithLogging(...) == false .... fail wtf error: ");
                error.printStackTrace();
            } else {
                AppLog.logError("MYDEBUG_CROP isCropSuccessfulWithLogging(...) == false .... fail wtf why error is null");
            }
            return false;
        }

        return true;
    }
}
