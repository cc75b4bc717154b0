/*
 * Hosts the chat screens in one activity and keeps a status poll running behind them. onCreate
 * wires the views, reads the "mode" and "channel_id" extras, then asks the ApiClient whether the
 * user is logged in. A 200 reply stores channelKey and opens the first list screen, while a 404
 * opens profile registration. Once channelKey exists, loadChannelStatus and scheduleStatusPoll
 * keep refreshing the new-badge image, the register button text and profileRegistered on
 * pollHandler until the activity is destroyed or exits. Screens are fragments placed in
 * contentLayout through showFragment, and each back stack entry name is reused as the fragment
 * tag, which hasFragment, popBackStackTo and the title click depend on.
 */
package com.pelvatra.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;

import l4.ApiClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import t4.ChannelRequest;
import t4.ChannelResponse;
import t4.ErrorResponse;
import t4.ProfileResponse;

import app.dialog.Logger;

import f5.ChatRepository;

import d5.CellItem;

import y4.CellListFragment;
import y4.CellRegistFragment;
import y4.CellViewFragment;
import y4.CockListFragment;
import y4.ProfileData;

public class PpomChatActivity extends FragmentActivity {
    /**
     * Created in initViews; refreshNewBadge reads the cached cell items for the current channelKey
     * from it.
     */
    public ChatRepository repository;
    private static final String logTag = WriteActivity.class.getSimpleName();
    /**
     * Set to this in onCreate and used as the Toast context in showToast.
     */
    private PpomChatActivity self;
    private ConstraintLayout contentLayout;
    private ConstraintLayout bottomLayout;
    private ConstraintLayout bottomCockBtn;
    private ConstraintLayout bottomSpListBtn;
    private ConstraintLayout bottomSpRegistBtn;
    private TextView spRegistBtnText;
    private TextView titleText;
    private ImageView cockNewImage;
    private ImageView logoImage;
    private CockListFragment cockListFragment;
    private CellListFragment cellListFragment;

    /**
     * Stays null until checkLoginStatus gets a 200 reply. loadChannelStatus and refreshNewBadge
     * retry until it is set, and checkLoginStatus returns at once once it holds a value.
     */
    private String channelKey;
    public ApiClient apiClient;

    private FrameLayout loadingLayout;
    private TextView loadingText;
    /**
     * True between showLoading and hideLoading; tickRunnable reposts itself only while this is
     * true.
     */
    private Boolean loadingActive;

    /**
     * Mirrors the server's "registered" status flag. It picks edit mode versus a new registration
     * screen and the wording of the cancel confirmation.
     */
    private Boolean profileRegistered = false;
    /**
     * Each kind of delayed work has its own handler: tick for the loading dots, retry for
     * refreshNewBadge, poll for status polling. Each can then be cleared in exitChat and onDestroy
     * without touching the others.
     */
    private Handler tickHandler;
    private Handler retryHandler;
    private Handler pollHandler;
    private Runnable tickRunnable;

    /**
     * Fallback poll interval in milliseconds (200000 ms = 200 s). It is used after a failed call,
     * a non-2xx or non-200 reply, or a reply without a delay.
     */
    private Integer delayMillis = 200000;
    private FrameLayout backBtn;
    private TextView profileBtn;
    private ProfileData profileData;
    /**
     * Base text that animateLoadingDots appends dots to; hideLoading restores this default.
     */
    private String loadingMessage = "로딩중 입니다";
    private int loadingDotCount = 0;
    /**
     * Filled from the intent extras in initViews; both stay empty when the extras are absent or
     * reading them throws.
     */
    private String mode = "";
    private String channelId = "";
    /**
     * Toggled by onPause and onResume; scheduleStatusPoll holds back fetches while it is true.
     */
    public Boolean paused = false;

    /**
     * Breadcrumb segments shown after the fixed root title; refreshTitleBar joins them with " > ".
     */
    private ArrayList<String> titleStack = new ArrayList<>();

    // 활성 이미지 피커 콜백
    public interface PickImageCallback {
        void onImagePicked(Uri uri);
    }
    /**
     * Holds the callback passed to pickImage until the picker returns a non-null uri, then is
     * cleared. A cancelled pick leaves it in place until the next pickImage replaces it.
     */
    private PickImageCallback pendingImageCallback = null;

    private ActivityResultLauncher<String> imagePicker;

    /**
     * Only one gallery callback is pending at a time. launchGallery sets it, and it is cleared
     * after any result, including a cancelled one.
     */
    private ActivityResultLauncher<Intent> galleryLauncher;
    private ActivityResultCallback galleryCallback;

    /**
     * Shares its simple name with the AndroidX result callback, so initComponents writes the
     * AndroidX type with its full package name.
     */
    public interface ActivityResultCallback {
        void onResult(ActivityResult result);
    }

    /**
     * Created in registerBackCallback and routes system back presses to the exitChat confirmation.
     * The exit paths set it to null, which is why onDestroy checks for null.
     */
    OnBackPressedCallback backCallback;

    // content:/// URI → /storage/.../real_image.jpg 변환
    private String queryImagePath(Uri contentUri) {
        String path = null;
        if (contentUri != null && "content".equals(contentUri.getScheme())) {
            ContentResolver resolver = getContentResolver();
            Cursor cursor = resolver.query(contentUri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // "document_id" 컬럼에서 "image:1000001629" → 실제 _id 추출
                        // A provider without that column (e.g. a plain media item) gives null, and
                        // the caller falls back to the data column.
                        int documentIdColumn = cursor.getColumnIndex("document_id");
                        String documentId = documentIdColumn < 0 ? null : cursor.getString(documentIdColumn);
                        // Only document ids with the "image:" prefix are resolved here. Any other
                        // id leaves path null so getPathFromUri falls back to queryDataColumn.
                        if (documentId != null && documentId.startsWith("image:")) {
                            String mediaId = documentId.split(":")[1];

                            // Looks up the MediaStore image row whose _ID equals the extracted id,
                            // passed as a selection argument, to read its _data file path.
                            Cursor mediaCursor = resolver.query(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    null,
                                    MediaStore.Images.Media._ID + "=?",
                                    new String[]{mediaId},
                                    null
                            );
                            if (mediaCursor != null) {
                                if (mediaCursor.moveToFirst()) {
                                    path = mediaCursor.getString(
                                            mediaCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                }
                                mediaCursor.close();
                            }
                        }
                    }
                } finally {
                    // The finally block closes the outer cursor even when the nested MediaStore
                    // query throws.
                    cursor.close();
                }
            }
        }
        return path;
    }

    // URI의 _data 컬럼에서 경로 조회
    private String queryDataColumn(Uri uri) {
        String path = null;
        // The projection limits the query to the _data column, the only value read here.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            // A provider without a _data column gives no path.
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column_index >= 0 && cursor.moveToFirst()) {
                path = cursor.getString(column_index);
            }
            cursor.close();
        }
        return path;
    }

    /**
     * Must run right after setContentView, because every findViewById here needs the inflated
     * layout, and initComponents later attaches listeners to these views.
     */
    private void initViews() {
        repository = new ChatRepository(this);
        contentLayout = findViewById(R.id.contentLayout);
        bottomLayout = findViewById(R.id.bottomLayout);
        loadingLayout = findViewById(R.id.loadingLayout);
        loadingText = findViewById(R.id.loadingTextView);
        profileBtn = findViewById(R.id.chatProfileBtn);
        titleText = findViewById(R.id.pelvatraMenuNaviText);
        logoImage = findViewById(R.id.pelvatraLogoImage);
        cockNewImage = findViewById(R.id.cockNewImageView);
        backBtn = findViewById(R.id.backBtn);
        bottomCockBtn = findViewById(R.id.bottomCockBtn);
        bottomSpListBtn = findViewById(R.id.bottomSpListBtn);
        bottomSpRegistBtn = findViewById(R.id.bottomSpRegistBtn);
        spRegistBtnText = findViewById(R.id.spRegistBtnText);
        try {
            Intent intent = getIntent();
            if(intent != null) {
                // The "mode" extra chooses the first screen in checkLoginStatus; "OPEN_CHAT" opens
                // the cock list for the given channel id.
                String modeWithChannelId = intent.getStringExtra("mode");
                String channelIdWithCockId = intent.getStringExtra("channel_id");
                Logger.info("modeWithChannelId => " + channelIdWithCockId);
                if(modeWithChannelId != null) {
                    mode = modeWithChannelId;
                }
                if(channelIdWithCockId != null) {
                    channelId = channelIdWithCockId;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            mode = "";
            channelId = "";
        }
    }
    /**
     * Registers both activity-result launchers, builds the API client and handlers, and sets all
     * click listeners. onCreate calls it before the activity starts, which AndroidX requires for
     * registerForActivityResult.
     */
    private void initComponents() {
        cockListFragment = new CockListFragment();
        cellListFragment = new CellListFragment();
        profileData = new ProfileData();
        apiClient = new ApiClient.Builder().setEnvironment("real").build();
        tickHandler = new Handler();
        retryHandler = new Handler();
        pollHandler = new Handler();


        // Reposts itself every 300 ms while loadingActive is true. Each run adds one to
        // loadingDotCount, so the dots cycle through 1, 2 and 3 every 900 ms.
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                // 로딩 점 애니메이션 또는 인디케이터 업데이트
                animateLoadingDots();

                if (loadingActive) {
                    tickHandler.postDelayed(tickRunnable, 300);
                }
            }
        };
        // Returning true consumes every touch, so the visible loading overlay blocks taps on the
        // views beneath it.
        loadingLayout.setOnTouchListener((v, event) -> true);

        profileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing while the new-user profile screen is shown, so the user cannot open
                // a second profile screen over the first registration.
                if(isFragmentShown("ChatProfileRegistFragmentNew")) {
                    return;
                }
                // 프로필 등록창 열기
                ProfileData profileData = new ProfileData();
                profileData.isNewProfile = false;
                // Opens the profile editor on top of the current screen. showFragment ignores a
                // repeat tap while a "chatProfileRegistFragment" entry is already on the back
                // stack.
                showFragment(profileData, true,"chatProfileRegistFragment");
            }
        });

        imagePicker = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                new androidx.activity.result.ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri uri) {
                        // A cancelled pick gives a null uri; the callback then stays pending
                        // instead of being called.
                        if (uri != null && pendingImageCallback != null) {
                            pendingImageCallback.onImagePicked(uri);
                            pendingImageCallback = null;
                        }
                    }
                }
        );

        galleryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new androidx.activity.result.ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Logger.debug("GalleryFragment Gallery Activity : " + result.toString());
                        // The callback is called with every result, including a cancel. It is then
                        // cleared, so a result can never reach a callback from an earlier launch.
                        if (galleryCallback != null) {
                            galleryCallback.onResult(result);
                        }
                        galleryCallback = null;
                    }
                }
        );

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitChat();
            }
        });

        logoImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit confirmation as the back button, but finishing sets result code 1000
                // with "main" as the result string.
                exitChatWithResult("main");
            }
        });

        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(isFragmentShown("ChatProfileRegistFragmentNew")) {
                    return;
                }
                // The top back stack entry name decides the action; with an empty back stack the
                // click does nothing.
                FragmentManager fm = getSupportFragmentManager();
                int count = fm.getBackStackEntryCount();
                if (count > 0) {
                    String topFragmentName = fm.getBackStackEntryAt(count - 1).getName();
                    if(topFragmentName.equals("ChatProfileRegistFragmentNew")) { return; }
                    else if(topFragmentName.equals("ChatCellRegistFragment")) {
                        // The confirmation text follows profileRegistered: edit wording when
                        // already registered, register wording otherwise.
                        String msg = (profileRegistered)?"수정":"등록";
                        showConfirm(msg+"을 취소 하시겠습니까?",  ()-> {
                                showDefaultCellList();
                                setBottomVisible(true);
                                refreshTitleBar();
                        });
                    } else if(topFragmentName.equals("chatProfileRegistFragment")) {
                        showConfirm("프로필 수정을 종료하시겠습니까?", () ->{
                            showDefaultCellList();
                            setBottomVisible(true);
                        });
                    } else {
                        // For any other top screen, including the cell list itself, this returns
                        // to the cell list at once without asking.
                        showDefaultCellList();
                        setBottomVisible(true);
                    }
                }
            }
        });

        bottomCockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCockListFragment();
            }
        });
        bottomSpListBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDefaultCellList();
            }
        });
        bottomSpRegistBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches use the same back stack name, so hasFragment blocks a second
                // registration screen whichever mode opened the first.
                if(profileRegistered) {
                    showCellRegistFragment();
                } else {
                    showFragment(new CellRegistFragment(), true, "ChatCellRegistFragment");
                }
            }
        });
    }

    /**
     * Compares back stack entry names, not fragment tags. The names are the ones showFragment
     * passed to addToBackStack.
     */
    private boolean hasFragment(String fragmentName) {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            if (fragmentName.equals(fm.getBackStackEntryAt(i).getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * popBackStack is asynchronous, so this queues one pop per entry (three entries give three
     * queued pops). A transaction committed right after still runs after these pops, because
     * queued operations run in order.
     */
    private void popAllFragments() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        for (int i = 0; i < count; i++) {
            fm.popBackStack();
        }
    }
    public void showCellRegistFragment() {
        CellRegistFragment cellRegistFragment = new CellRegistFragment();
        // Edit mode is set before the fragment is shown, so it opens on the user's existing
        // registration.
        cellRegistFragment.setEditMode(true);
        showFragment(cellRegistFragment, true, "ChatCellRegistFragment");
    }
    public void showCellViewFragment(String cellId) {
        CellViewFragment cellViewFragment = new CellViewFragment(cellId);
        showFragment(cellViewFragment, true, "ChatCellViewFragment");
    }
    public void showCockListFragment() {
        CockListFragment cf = new CockListFragment();
        // Goes through showFragment's reset path: the back stack is emptied, the title stack
        // cleared, and the cock list becomes the only entry.
        showFragmentNoBackStack(cf,"ChatCockListFragment");
    }

    public void showCockListFragmentWithId(String channelId) {
        // Used for the "OPEN_CHAT" mode; the extra's channel id is passed into the list through
        // its constructor.
        CockListFragment cf = new CockListFragment(channelId);
        showFragmentNoBackStack(cf,"ChatCockListFragment");
    }

    // 권한 체크: 필요한 권한이 하나라도 없으면 true
    private boolean isStoragePermissionMissing() {
        int readPermissionState = 0;
        int writePermissionState = 0;
        // Below API 33 (TIRAMISU) both legacy storage permissions must be granted; from API 33
        // only READ_MEDIA_IMAGES is checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            writePermissionState = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            readPermissionState = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (writePermissionState != PackageManager.PERMISSION_GRANTED || readPermissionState != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } else {
            writePermissionState = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
            readPermissionState = checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
            if (writePermissionState != PackageManager.PERMISSION_GRANTED || readPermissionState != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    //권한요청
    private void requestStoragePermission() {
        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                builder = new AlertDialog.Builder(this);
                builder.setMessage("이미지 권한을 허용하셔야 업로드 하실 수 있습니다.\n권한 설정창으로 이동하시겠습니까?")
                        .setCancelable(false)
                        .setPositiveButton("예", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // A "package:" URI with this app's package name opens this app's
                                // own details page in system settings.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("아니요", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                    , Manifest.permission.READ_EXTERNAL_STORAGE
            }, 1);
        } else {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES)) {
                builder = new AlertDialog.Builder(this);
                builder.setMessage("이미지 권한을 허용하셔야 업로드 하실 수 있습니다.\n권한 설정창으로 이동하시겠습니까?")
                        .setCancelable(false)
                        .setPositiveButton("예", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton("아니요", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            // From API 33 the request also asks for video and notification access together with
            // image access.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_MEDIA_IMAGES
                    , Manifest.permission.READ_MEDIA_VIDEO
                    , Manifest.permission.POST_NOTIFICATIONS
            }, 1);
        }
    }

    /**
     * Callers must handle null: it comes back when permission is missing, when the uri is not a
     * content uri with a resolvable id, or when no _data value exists.
     */
    public String getPathFromUri(Uri uri) {
        String path = null;

        // This branch runs only when every storage permission is granted. Otherwise the path stays
        // null and a permission request is started instead.
        if (!isStoragePermissionMissing()) {
            Logger.debug("getPathFromContentUri - permission true");

            // content:// URI는 먼저 queryImagePath로 시도
            path = queryImagePath(uri);
            if (path == null) {
                // fallback: _data 컬럼으로 시도
                path = queryDataColumn(uri);
            }
        } else {
            Logger.debug("getPathFromContentUri - permission false");
            requestStoragePermission();
        }

        Logger.debug("getPathFromContentUri - uri: " + uri.toString() + ", path: " + path);
        return path;
    }

    public String getChannelKey() {
        return this.channelKey;
    }
    /**
     * Uses the decor view's window token, so the keyboard is hidden whichever view currently holds
     * focus.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
    }
    public void registerBackCallback() {
        // The callback is enabled at once and bound to this activity's lifecycle; while enabled, a
        // system back press asks for confirmation through exitChat.
        backCallback =  new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                exitChat();
            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * Looks up a fragment by tag, which showFragment sets to the same string it uses as the back
     * stack name.
     */
    public boolean isFragmentShown(String TAG) {
        return getSupportFragmentManager().findFragmentByTag(TAG) != null;
    }

    /**
     * Every path ends by scheduling the next call, so polling runs until pollHandler is cleared or
     * the activity is destroyed. For example, a call from onCreate before login has finished
     * rechecks every 1000 ms until channelKey is set.
     */
    public void loadChannelStatus() {
        if(getChannelKey() == null) {
            scheduleStatusPoll(1000);
            return;
        }
        ChannelRequest channelRequest = new ChannelRequest();
        channelRequest.channelId = getChannelKey();
        apiClient.requestChannel(channelRequest, new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                scheduleStatusPoll(delayMillis);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful()) {
                    ChannelResponse result = (ChannelResponse) response.body();
                    Logger.dump(result);
                    Logger.info("loadDataSpuserPolling -> load insert");
                    // The HTTP call can succeed while the body carries another statusCode; only
                    // 200 updates the UI, and every other code just waits the default interval.
                    if (result.statusCode == 200) {
                        // The badge shows only for the exact value "Y"; a missing status or flag
                        // hides it.
                        if (result.status != null && result.status.cockNewVisible != null && result.status.cockNewVisible.equals("Y")) {
                            cockNewImage.setVisibility(View.VISIBLE);
                        } else {
                            cockNewImage.setVisibility(View.GONE);
                        }

                        if (result.status != null && result.status.registered != null && result.status.registered.equals("Y")) {
                            spRegistBtnText.setText("셀뽐 수정");
                            profileRegistered = true;
                        } else {
                            spRegistBtnText.setText("셀뽐 등록");
                            profileRegistered = false;
                        }

                        // A server-supplied delay, in milliseconds, replaces the 200 s default for
                        // the next poll only.
                        if (result.delay != null) {
                            scheduleStatusPoll(result.delay);
                        } else {
                            scheduleStatusPoll(delayMillis); // 기본값
                        }
                    } else {
                        scheduleStatusPoll(delayMillis); // 기본값
                    }
                } else {
                    scheduleStatusPoll(delayMillis); // 기본값
                }
            }
        });
    }

    /**
     * While paused, nothing is fetched. The request is rechecked every 200 ms, and after resume
     * the full delay runs again before the next fetch. Once destroyed, nothing is scheduled.
     */
    public void scheduleStatusPoll(Integer delay) {
        if(isDestroyed()) {
            return;
        }
        if(paused) {
            // The original delay is passed along on each recheck. A 5000 ms poll requested while
            // paused for 1 s therefore fetches about 6 s after the first call.
            pollHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scheduleStatusPoll(delay);
                }
            }, 200);
            return;
        }
        // loadChannelStatus schedules again from its own callback, which forms a chain with one
        // pending poll per call.
        pollHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadChannelStatus();
            }
        }, delay);
    }


    /**
     * Walks from the top entry down and pops each non-matching one right away. Example: with
     * [ChatCellListFragment, ChatCellViewFragment, ChatCellRegistFragment] and the list as target,
     * two pops run and the list stays. If the name is absent, every entry is popped.
     */
    public void popBackStackTo(String fragmentName) {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        if (count > 0) {
            for (int i = count - 1; i >= 0; i--) {
                String topFragmentName = fm.getBackStackEntryAt(i).getName();
                if (topFragmentName.equals(fragmentName)) {
                    // Flag 0 keeps the named entry itself and pops only entries above it.
                    fm.popBackStackImmediate(fragmentName, 0);
                    return;
                }
                fm.popBackStackImmediate();
            }

        }
    }

    /**
     * On an empty stack nothing is removed, but the title is still redrawn.
     */
    public void popTitleStack(){
        if(titleStack.size() > 0) {
            titleStack.remove(titleStack.size()-1);
        }
        refreshTitleBar();
    }
    public void pushTitle(String title){
        titleStack.add(title);
        refreshTitleBar();
    }

    public void setBottomVisible(Boolean value) {
        if(value) {
            bottomLayout.setVisibility(View.VISIBLE);
        } else {
            bottomLayout.setVisibility(View.GONE);
        }
    }

    public void setTitleText(String title){
        titleText.setText(title);
    }
    /**
     * dotCount is loadingDotCount % 3 and the loop appends dotCount + 1 dots. Counts 0, 1, 2, 3
     * give 1, 2, 3, 1 dots.
     */
    public void animateLoadingDots() {

        StringBuilder text = new StringBuilder();
        text.append(loadingMessage);
        int dotCount = loadingDotCount % 3;
        for (int i = 0; i <= dotCount; i++) {
            text.append(".");
        }
        loadingDotCount++;
        loadingText.setText(text.toString());
    }

    /**
     * Shows the bare message without dots; the next tick adds them.
     */
    public void setLoadingText(String message) {
        loadingMessage = message;
        loadingText.setText(loadingMessage);
    }

    /**
     * Always starts with the fixed root label. Example: a stack of ["A", "B"] gives "뽐개팅 > A > B";
     * an empty stack gives the root label alone.
     */
    public void refreshTitleBar() {
        StringBuilder titleString = new StringBuilder();
        titleString.append("뽐개팅");
        if (titleStack.size() > 0) {
            for (String title : titleStack) {
                titleString.append(" > "+title);
            }
        }
        titleText.setText(titleString.toString());
    }

    /**
     * Only one callback is kept, so a second launch before a result replaces the first callback.
     */
    public void launchGallery(Intent intent, ActivityResultCallback callback) {
        this.galleryCallback = callback;
        galleryLauncher.launch(intent);
    }
    /**
     * Retries every 100 ms until channelKey is set, then reads the local repository. Any item with
     * unreadCount > 0 shows the badge; null counts are skipped and an empty list hides it.
     * loadChannelStatus also sets this badge, and the later call wins.
     */
    public void refreshNewBadge() {
        if(getChannelKey() == null) {
            retryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshNewBadge();
                }
            }, 100);
            return;
        }
        ArrayList<CellItem> cellItems = repository.getCellItems(getChannelKey());
        Boolean hasUnread = false;
        for (CellItem item : cellItems) {
            if (item.unreadCount != null && item.unreadCount > 0) {
                hasUnread = true;
                break;
            }
        }
        if (hasUnread) {
            cockNewImage.setVisibility(View.VISIBLE);
        } else {
            cockNewImage.setVisibility(View.GONE);
        }
    }

    public void showLoading(String loadingMsg) {
        setLoadingText(loadingMsg);
        // Cancelling pending ticks first means repeated showLoading calls never run two dot chains
        // together. The first tick comes after 300 ms, so the message first appears without dots.
        tickHandler.removeCallbacksAndMessages(null);
        loadingDotCount = 0;
        loadingLayout.setVisibility(View.VISIBLE);
        loadingActive = true;
        tickHandler.postDelayed(tickRunnable, 300);
    }

    public void hideLoading() {
        // Clearing the flag stops the chain at the next tick. A tick already posted still runs
        // once and updates the hidden text.
        loadingActive = false;
        loadingLayout.setVisibility(View.GONE);
        loadingDotCount = 0;
        loadingMessage = "로딩중 입니다";
    }

    public void showToast(String toastString) {
        try {
            // 새로운 Toast 객체를 생성합니다.
            Toast toast = new Toast(self);

            // Toast의 메시지를 설정합니다.
            toast.setText(toastString);

            // Toast를 화면에 표시합니다.
            toast.show();
        } catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(self, toastString, Toast.LENGTH_SHORT).show();
        }
    }

    // 이미지 선택창을 열고 선택 결과를 callback 으로 전달
    public void pickImage(PickImageCallback callback) {
        imagePicker.launch("image/*");
        pendingImageCallback = callback;
    }

    public void showAlert(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setNeutralButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // 다이얼로그를 표시합니다.
        builder.show();
    }
    /**
     * An action run only after the user presses the confirm button of a dialog.
     */
    public interface ConfirmAction {
        public void run();
    }

    /**
     * Has a single button. The action runs only when it is pressed, so closing the dialog another
     * way skips the action.
     */
    public void showAlertWithAction(String message, ConfirmAction runAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setNeutralButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                runAction.run();
            }
        });

        builder.show();
    }
    /**
     * After confirmation it queues pops of every back stack entry and removes the fragment in
     * contentLayout. It then stops all three handlers, detaches the back callback and finishes
     * with a slide-out animation.
     */
    public void exitChat() {
        showConfirm("뽐개팅을 종료하시겠습니까?", new ConfirmAction() {
            @Override
            public void run() {
                FragmentManager fm = getSupportFragmentManager();
                int count = fm.getBackStackEntryCount();
                for (int i = 0; i < count; i++) {
                    fm.popBackStack();
                }
                Fragment fragment = fm.findFragmentById(contentLayout.getId());
                if (fragment != null) {
                    fm.beginTransaction().remove(fragment).commit();
                }
                tickHandler.removeCallbacks(tickRunnable);
                retryHandler.removeCallbacksAndMessages(null);
                pollHandler.removeCallbacksAndMessages(null);
                backCallback.setEnabled(false);
                backCallback.remove();
                backCallback = null;
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                hideKeyboard();
            }
        });
    }
    /**
     * Same teardown as exitChat, but before finishing it sets result code 1000 with the given
     * value under "result_str" for the calling activity.
     */
    public void exitChatWithResult(String value) {
        showConfirm("뽐개팅을 종료하시겠습니까?", new ConfirmAction() {
            @Override
            public void run() {
                FragmentManager fm = getSupportFragmentManager();
                int count = fm.getBackStackEntryCount();
                for (int i = 0; i < count; i++) {
                    fm.popBackStack();
                }
                Fragment fragment = fm.findFragmentById(contentLayout.getId());
                if (fragment != null) {
                    fm.beginTransaction().remove(fragment).commit();
                }
                tickHandler.removeCallbacks(tickRunnable);
                retryHandler.removeCallbacksAndMessages(null);
                pollHandler.removeCallbacksAndMessages(null);
                backCallback.setEnabled(false);
                backCallback.remove();
                backCallback = null;
                Intent intent = new Intent();
                intent.putExtra("result_str", value);
                setResult(1000, intent);
                finish();
                overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
                hideKeyboard();
            }
        });
    }
    /**
     * Order matters: setContentView before initViews for findViewById, and initComponents before
     * checkLoginStatus and loadChannelStatus, which use apiClient and the handlers it creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.activity_chat);
        initViews();
        registerBackCallback();
        initComponents();
        checkLoginStatus();
        // Usually runs before login has answered, so it first enters the 1000 ms wait for
        // channelKey.
        loadChannelStatus();
    }

    @Override
    protected void onDestroy() {
        // Clearing every handler keeps posted runnables from touching views or starting requests
        // after destruction.
        tickHandler.removeCallbacks(tickRunnable);
        retryHandler.removeCallbacksAndMessages(null);
        pollHandler.removeCallbacksAndMessages(null);
        // The exit paths may already have removed the callback and set it to null.
        if(backCallback != null) {
            backCallback.setEnabled(false);
            backCallback.remove();
            backCallback = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }
    @Override
    protected void onResume() {
        paused = false;
        super.onResume();
    }

    /**
     * Returns early when channelKey is already set. Otherwise it shows the loading overlay and
     * sends the login check, whose reply decides the first screen or ends the activity.
     */
    public void checkLoginStatus() {
        if(getChannelKey() != null){
            return;
        }
        showLoading("권한을 체크중 입니다");
        apiClient.checkLogin(new Callback() {
            @Override
            public void onFailure(Call call, Throwable t) {
                Logger.debug("fail=>" + t.toString());
                String alertMsg = "시스템에 문제가 있습니다.\n문제가 지속될 경우 관리자에게 문의주세요.";
                showAlertWithAction(alertMsg, new ConfirmAction() {
                    @Override
                    public void run() {
                        finishActivity();
                    }
                });
            }
            @Override
            public void onResponse(Call call, Response response) {
                Logger.debug("success=>" + response.toString());

                ProfileResponse result = (ProfileResponse) response.body();
                Logger.printObject(result);
                if (response.isSuccessful()) {
                    switch(result.statusCode) {
                        case 200: // 기존유저
                            // Setting channelKey here unblocks the pending loadChannelStatus and
                            // refreshNewBadge retries.
                            channelKey = result.channelKey;
                            switch(mode) {
                                case "OPEN_CHAT":
                                    Logger.info("\"OPEN_CHAT\": => " + channelId);
                                    showCockListFragmentWithId(channelId);
                                    break;

                                default:
                                    showDefaultCellList();
                            }
                            break;

                        case 404: // 신규유저
                            // The shared profileData is reused with isNewProfile set. It is shown
                            // through the reset path, so it replaces everything, and the profile
                            // button and title clicks ignore taps while it is shown.
                            profileData.isNewProfile = true;
                            showFragment(profileData, false,"ChatProfileRegistFragmentNew");
                            break;

                        default: // 기타 에러
                            String alertMsg = "시스템에 문제가 있습니다.\n문제가 지속될 경우 관리자에게 문의주세요.";
                            showAlertWithAction(alertMsg, new ConfirmAction() {
                                @Override
                                public void run() {
                                    finishActivity();
                                }
                            });
                    }
                } else {
                    try {
                        // Error bodies are parsed as JSON. Code 1007 asks for login and returns
                        // "login" with result code 1000; any other, empty or unreadable body gets
                        // the system alert.
                        String errorJson = response.errorBody().string();

                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(errorJson, ErrorResponse.class);
                        Logger.debug(errorJson);
                        Logger.printObject(errorResponse);

                        switch(errorResponse == null ? 0 : errorResponse.code) {
                            case 1007:
                                String alertMsg = "로그인 해주세요.";
                                showAlertWithAction(alertMsg, new ConfirmAction() {
                                    @Override
                                    public void run() {
                                        finishWithResult("login");
                                    }
                                });
                                break;

                            default:
                                alertMsg = "시스템에 문제가 있습니다.\n문제가 지속될 경우 관리자에게 문의주세요.";
                                showAlertWithAction(alertMsg, new ConfirmAction() {
                                    @Override
                                    public void run() {
                                        finishActivity();
                                    }
                                });
                        }
                    } catch (IOException | JsonSyntaxException e) {
                        e.printStackTrace();
                        showAlertWithAction("시스템에 문제가 있습니다.\n문제가 지속될 경우 관리자에게 문의주세요.", new ConfirmAction() {
                            @Override
                            public void run() {
                                finishActivity();
                            }
                        });
                    }
                }
                // Runs after every branch of a received response, including alerts still waiting
                // for the user.
                hideLoading();
            }
        });
    }

    public void clearTitleStack() {
        titleStack.clear();
        refreshTitleBar();
    }

    /**
     * With backStack true, a name already on the back stack is ignored, and otherwise the fragment
     * is added over the current ones with slide animations. With backStack false, all entries are
     * popped, titles cleared and content replaced, but the new fragment is still recorded under
     * its name. Example: showDefaultCellList gives [ChatCellListFragment], then
     * showCellViewFragment gives [ChatCellListFragment, ChatCellViewFragment].
     */
    public void showFragment(Fragment targetFragment, Boolean backStack, String name) {
        if(backStack) {
            if(name != null && hasFragment(name)) {
                return;
            }
            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_slide_in_right, R.anim.anim_slide_out_right, R.anim.anim_slide_in_right, R.anim.anim_slide_out_right).add(contentLayout.getId(), targetFragment, name).show(targetFragment).addToBackStack(name).commit();
        } else {
            popAllFragments();
            clearTitleStack();
            getSupportFragmentManager().beginTransaction().replace(contentLayout.getId(), targetFragment, name).addToBackStack(name).commit();
        }
    }

    /**
     * Delegates to showFragment with backStack false, which resets the stack so this fragment
     * becomes the only entry.
     */
    public void showFragmentNoBackStack(Fragment targetFragment, String name) {
        showFragment(targetFragment, false, name);
    }

    public void showDefaultCellList() {
        showCellList(false);
    }

    /**
     * Without forceLoad, an existing list entry is reused by popping everything above it.
     * Otherwise a new CellListFragment replaces all screens.
     */
    public void showCellList(Boolean forceLoad) {
        if(forceLoad == false && hasFragment("ChatCellListFragment") ) {
            popBackStackTo("ChatCellListFragment");
        } else {
            showFragmentNoBackStack(new CellListFragment(), "ChatCellListFragment");
        }
    }
    /**
     * The confirm label is on the neutral button and the cancel label on the positive button; only
     * the neutral button runs the action.
     */
    public void showConfirm(String alertMsg, ConfirmAction runAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(alertMsg);
        builder.setNeutralButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                runAction.run();
            }
        });
        builder.setPositiveButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * The slide animation is set after finish so it applies to this exit, and the keyboard is
     * hidden only when some view holds focus.
     */
    public void finishActivity() {
        finish();
        Logger.debug("finishActivity");
        overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);

        if (getCurrentFocus() != null) {
            hideKeyboard();
        }
    }

    /**
     * Callers get result code 1000 with the value under "result_str"; the login-required path
     * passes "login".
     */
    public void finishWithResult(String result) {
        Intent intent = new Intent();
        intent.putExtra("result_str", result);
        setResult(1000, intent);
        finishActivity();
    }

    /**
     * Converts with the display density and truncates, e.g. 16 dp at density 2.0 gives 32 px and
     * 10.5 dp at 1.5 gives 15 px.
     */
    public Integer dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
