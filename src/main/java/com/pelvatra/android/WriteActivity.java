/*
 * Hosts a writing screen. onCreate inflates the layout, puts a WriteFragment for the intent's
 * board extra into the frame layout, and registers the back callback and the camera launcher. Back
 * presses go to the fragment, which can call showDiscardDialog or the finishWith methods; each of
 * these exits ends in finishWithAnimation. launchCamera checks the camera permission and then
 * hands a file-backed URI to the camera app. The launcher callback reads that file, rotates it by
 * its EXIF orientation, deletes it and attaches the bitmap to the fragment's editor, with
 * imageFile as the state shared between launch and result.
 */
package com.pelvatra.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;

import write.WriteFragment;
import image.ImageUtils;
import app.dialog.Logger;

public class WriteActivity extends FragmentActivity  {

    /**
     * Created anew in every onCreate; the camera result adds its bitmap to this fragment's editor
     * attachments.
     */
    public WriteFragment writeFragment;
    private String boardId;
    private FrameLayout frameLayout;
    private View rootView;
    private WriteActivity activity;
    /**
     * Reset to false on every onStart and set to true one second later on the main thread's
     * handler, so it reads true only after the activity has been started for about a second.
     */
    public Boolean startDelayPassed = false;

    private androidx.activity.result.ActivityResultLauncher<Intent> cameraLauncher;
    /**
     * Temporary file the camera app writes the photo into; it is set on launch, and the result
     * callback deletes it and sets it back to null.
     */
    private File imageFile;

    /**
     * The dialog cannot be dismissed by tapping outside; the positive button leaves through
     * finishWithAnimation, and the negative one only closes the dialog and keeps the screen open.
     */
    public void showDiscardDialog() {
        AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);

        alertdialog.setMessage("입력한 내용이 저장되지 않습니다. 나가시겠습니까?").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishWithAnimation();
            }
        }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alert = alertdialog.create();
        alert.show();
    }

    /**
     * overridePendingTransition takes effect only when it is called right after finish, so the
     * slide animations follow it directly; the keyboard is hidden through the focused view's
     * window token when a view has focus.
     */
    public void finishWithAnimation() {
        this.finish();
        Logger.log("back_f1");
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
        if (WriteActivity.this.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) WriteActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * setResult has to run before the activity finishes to reach the caller; the value goes back
     * under result_str with result code 400.
     */
    public void finishWithResult(String postBno) {
        Intent intent = new Intent();
        intent.putExtra("result_str",postBno);
        setResult(400, intent);
        finishWithAnimation();
    }

    /**
     * Same steps as finishWithResult, with the key url and result code 301.
     */
    public void finishWithUrl(String url) {
        Intent intent = new Intent();
        intent.putExtra("url",url);
        setResult(301, intent);
        finishWithAnimation();
    }

    /**
     * Bound to this activity's lifecycle, so it is active only while started; while it is enabled
     * every back press goes to the fragment, and the default finish does not run.
     */
    public void registerBackCallback() {
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                writeFragment.onBackPressed();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    public void launchCamera () {

        // Without the permission nothing is launched: if the user denied it before, a dialog
        // offers the settings page, and otherwise the system prompt runs with request code 1,
        // after which launchCamera has to be called again.
        if(checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            int checkPermission = checkSelfPermission(Manifest.permission.CAMERA);
            getPackageManager();

            Logger.log("deny----1" + checkPermission + PackageManager.PERMISSION_DENIED + " " + PackageManager.PERMISSION_GRANTED);

            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                Logger.log("deny----2");

                AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
                alertdialog.setMessage("카메라 권한을 허용하셔야 사용하실 수 있습니다.\n권한 설정창으로 이동하시겠습니까?").setCancelable(false).setPositiveButton("예", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: URI selects this app's details page in the system settings.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    }
                }).setNegativeButton("아니요", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alert = alertdialog.create();
                alert.show();

            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                Logger.log("deny----3");
            }
        } else {
            try{
                // If creation throws, imageFile keeps its earlier value, and the check below skips
                // the launch when that is null.
                imageFile = ImageUtils.createImageFile(this);
            } catch(IOException e) {
                Logger.log ( "Gallery fail crateImageFile" + e.toString() );
                e.printStackTrace();

            }
            if(imageFile != null) {
                // The camera app gets a content URI from the FileProvider, whose authority must
                // match the declared provider; with EXTRA_OUTPUT the full image is written to the
                // file instead of a thumbnail coming back in the result intent.
                Uri photoURI = FileProvider.getUriForFile(this,"com.pelvatra.android.fileprovider", imageFile);
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                cameraLauncher.launch(intent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activity = this;
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.activity_write, null);
        setContentView(rootView);

        registerBackCallback();

        frameLayout = findViewById(R.id.writeFrameLayout);
        // May be null when the intent has no board extra; it is passed to the fragment unchanged.
        boardId = getIntent().getStringExtra("board");
        // A capture still pending when the process was ended gets its file back.
        if(savedInstanceState != null && savedInstanceState.getString("imageFile") != null) {
            imageFile = new File(savedInstanceState.getString("imageFile"));
        }

        writeFragment = new WriteFragment(boardId);
        // replace runs on every onCreate, including recreation, so a fragment the manager restored
        // in that container is replaced by this new one; commit is asynchronous.
        getSupportFragmentManager().beginTransaction().replace(frameLayout.getId(), writeFragment).commit();

        // registerForActivityResult must run before the activity is started, hence here in
        // onCreate; after a recreation the pending result is delivered to this new registration.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<androidx.activity.result.ActivityResult>() {
            @Override
            public void onActivityResult(androidx.activity.result.ActivityResult result) {

                Logger.log("GalleryFragment Gallery Activity : " + result.toString());

                if(result.getResultCode() == RESULT_OK) {

                    // imageFile was set when the capture was launched, or restored with the saved
                    // state when the activity was recreated meanwhile.
                    Logger.log("GalleryFragment Gallery Activity result : " + result.toString() + " || " + imageFile.getAbsolutePath());

                    // decodeFile returns null when the file cannot be decoded.
                    Bitmap imgBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(imageFile.getAbsolutePath());
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                    // The default ORIENTATION_UNDEFINED means no orientation is recorded, also when
                    // the file could not be read.
                    int orientation = exif == null ? ExifInterface.ORIENTATION_UNDEFINED : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                    // decodeFile ignores the EXIF orientation, so the tag is handed to
                    // ImageUtils.rotateBitmap along with the decoded pixels.
                    Bitmap rotatedBitmap = ImageUtils.rotateBitmap(imgBitmap, orientation);

                    Uri mediaFilesUri = MediaStore.Files.getContentUri("external");
                    // Removes any media store row indexed for this path and then the file itself,
                    // so the temporary shot does not remain in storage; the pixels are already
                    // held in memory.
                    getContentResolver().delete(mediaFilesUri, MediaStore.MediaColumns.DATA + "=?", new String[]{imageFile.getAbsolutePath()});
                    imageFile.delete();

                    // A shot that could not be decoded is not attached.
                    if(rotatedBitmap != null) {
                        writeFragment.editor.attachments.addBitmap(rotatedBitmap);
                    }

                } else {

                    // On a cancelled or failed capture the temporary file is removed the same way.
                    Uri mediaFilesUri = MediaStore.Files.getContentUri("external");
                    getContentResolver().delete(mediaFilesUri, MediaStore.MediaColumns.DATA + "=?", new String[]{imageFile.getAbsolutePath()});
                    imageFile.delete();

                }
                // Cleared so that onSaveInstanceState no longer saves a capture that has finished.
                imageFile = null;
            }
        });


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending capture is saved; onCreate reads the path back under the same key.
        if(imageFile != null) {
            outState.putString("imageFile", imageFile.getAbsolutePath());
        }
    }

    @Override
    protected void onStart() {
        Logger.log("onStart");
        startDelayPassed = false;
        Handler delayHandler = new Handler();
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startDelayPassed = true;
            }
        }, 1000);
        super.onStart();
    }
}
