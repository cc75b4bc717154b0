/*
 * Runs a photo/video picking screen that hosts a CropGalleryFragment and returns the chosen URIs
 * to the activity that started it. onCreate inflates the layout and puts the fragment in its
 * container. It also turns both the system back press and the action bar home button into a cancel
 * confirmation dialog. The confirm menu item passes the fragment's photos list to sendImageResult.
 * That method sets RESULT_OK with a comma-joined "result" extra, or RESULT_CANCELED when given
 * null, and then finishes.
 */
package com.pelvatra.android;

import androidx.activity.OnBackPressedCallback;
import app.dialog.Logger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.stream.Collectors;

import app.gallery.CropGalleryFragment;

public class ImageUploadActivity extends AppCompatActivity {
    private View rootView;
    private FrameLayout contentFrame;
    public CropGalleryFragment imageFragment;

    /**
     * Only the "예" (yes) button leaves the screen, through onCancelConfirmed; "아니오" (no) just
     * logs, and the picker stays open.
     */
    private void showCancelDialog() {
        new AlertDialog.Builder(this)
                .setTitle("사진/동영상 업로드")
                .setMessage("업로드를 취소 하시겠습니까?")
                .setPositiveButton("예", this::onCancelConfirmed)
                .setNegativeButton("아니오", (dialog, which) -> Logger.logInfo("MYDEBUG_CROP cancel cropping!"))
                .show();
    }

    private void onCancelConfirmed(DialogInterface dialog, int i) {
        sendImageResult(null);
    }

    public void sendImageResult(ArrayList<Uri> imgUris) {
        Logger.logError("MYDEBUG_CROP sendImageResult");
        if (imgUris == null) { // cancel case
            setResult(RESULT_CANCELED);
            finish();
        } else { // success case
            Intent intent = new Intent();
            String path = imgUris.stream().map(Uri::toString).collect(Collectors.joining(","));
            intent.putExtra("result", path);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.image_upload_activity, null);
        setContentView(rootView);

        contentFrame = rootView.findViewById(R.id.content_fragment_container);
        imageFragment = new CropGalleryFragment();

        // to control back navigation
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                ImageUploadActivity.this.showCancelDialog();
            }
        });

        // prepare actionbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            actionBar.setTitle("");
            actionBar.setHomeActionContentDescription("취소");
            // The close icon is tinted white so it shows against the black bar background set
            // above, and it replaces the default up arrow.
            Drawable d = ContextCompat.getDrawable(this, R.drawable.ic_baseline_close_24);
            if (d != null) {
                d.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP));
            }
            actionBar.setHomeAsUpIndicator(d);
        }

        // Each onCreate, including one after recreation, commits a new fragment instance into the
        // container, replacing any fragment already there.
        getSupportFragmentManager().beginTransaction().replace(contentFrame.getId(), imageFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_upload_activity, menu);

        // The count is read when the menu is built. With 12 URIs the title is "12 확인", countDigits
        // is 2, and the span 0..2 colors only "12" yellow.
        int count = MainActivity.selectedUris.size();
        MenuItem item = menu.findItem(R.id.action_confirm);
        SpannableString s = new SpannableString(String.format("%d 확인", count));
        int countDigits = String.valueOf(count).length(); // color the digits of the count
        s.setSpan(new ForegroundColorSpan(Color.rgb(249, 229, 75)), 0, countDigits, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        item.setTitle(s);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_confirm) {
            // If the fragment's photos is null, this takes the cancel path of sendImageResult.
            sendImageResult(imageFragment.photos);
            return true;

        } else if (id == android.R.id.home) {
            Logger.logDebug("MYDEBUG_CROP selected home");
            showCancelDialog();
            // Returns false after showing the dialog, reporting the home press as not consumed.
            return false;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
