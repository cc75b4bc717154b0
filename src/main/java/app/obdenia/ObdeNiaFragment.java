/*
 * Shows the notifications stored on the device as a scrolling list, plus a keyword-alert switch
 * and a keyword count. onCreateView inflates the layout, prepares the adapters and starts
 * DataFetchRunnable on a background thread. That task reads recent rows from NotificationDatabase,
 * turns them into NotificationItem objects, then on the main thread copies them into the host
 * activity and calls initData. initData wires the RecyclerView and scrolls to the notification id
 * saved in preferences. onStart clears a flag and loads the keyword count, while clicks on the
 * switch flip keywordEnabled, persist it and pass it to SoundSettingTask.
 */
package app.obdenia;

import app.dialog.AppLog;

import app.gallery.GalleryUtils;
import app.gallery.NotificationItem;

import app.pelvatra.api.NotificationDatabase;
import app.pelvatra.api.PrefValues;

import app.post.BbsWriteRequest;

import app.task.SoundSettingTask;

import retrofit2.Call;
import retrofit2.Response;

import app.callback.ApiCallback;

import app.model.KeywordCountResult;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvatra.android.CustomSwitchCompat;
import com.pelvatra.android.ObdeNiaActivity;
import com.pelvatra.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Most state lives in package or public fields shared by the inner runnables, the click listener
 * and the host activity, so they all read the same rootView, adapters and activity.
 */
public class ObdeNiaFragment extends Fragment {
    public enum LoadState {
        WAIT, //최초 데이터 로드 없음
        RUN, //최초 데이터 로드 중
        END, // 최초 데이터 로드 완료
        FAIL //데이터 로드 실패한 상태 -> 즉 데이터가 없음
    }
    View rootView;
    public boolean firstLoad = true;
    public LoadState loadState = LoadState.WAIT;
    public RecyclerView recyclerView;
    public ObdeNiaAdapter listAdapter;
    public FooterAdapter footerAdapter;
    public ConcatAdapter concatAdapter;
    /**
     * Kept in a field so that a later initData call can remove the previous listener before adding
     * a new one.
     */
    public RecyclerView.OnScrollListener scrollListener;
    /**
     * Host used for runOnUiThread, the three button handlers, preferences and dialogs; it can
     * still be null until the second constructor, onCreateView or onStart sets it.
     */
    public ObdeNiaActivity activity;
    ImageView buttonTop;
    LinearLayout buttonMiddle;
    ConstraintLayout buttonBottom;
    /**
     * Assigned in onStart, savePreference and showAlert; the keyword-count response reads it, so
     * onStart must run before that response arrives.
     */
    private SharedPreferences prefs;
    CustomSwitchCompat keywordSwitch;
    /**
     * True only when push is allowed and the stored keyword preference is true; reloadSwitch draws
     * the switch from this field.
     */
    boolean keywordEnabled;
    /**
     * Built in onStart just before loadKeywordCount uses it.
     */
    BbsWriteRequest keywordRequester;
    /**
     * While the constructor runs the fragment is not attached, so getActivity() is null here and
     * activity stays null. It is filled in by the other constructor or in onCreateView().
     */
    public ObdeNiaFragment() {
        if (getActivity() != null) {
            activity = (ObdeNiaActivity) getContext();
        }
    }
    /**
     * Runs on the executor thread so the database read stays off the main thread; all view work is
     * posted back through activity.runOnUiThread.
     */
    private class DataFetchRunnable implements Runnable {
        @Override
        public void run() {
            // try-with-resources closes the database on both the normal path and the exception
            // path.
            try (NotificationDatabase notificationDatabase = new NotificationDatabase(rootView.getContext())) {
                AppLog.logDebug("START_PP insert message to db");
                List<HashMap<String, Object>> recentNotifications = notificationDatabase.getRecentNotifications(7);
                ArrayList<NotificationItem> items = new ArrayList<>();
                for (HashMap<String, Object> hashMap : recentNotifications) {
                    // getOrDefault substitutes the default only when the key is absent; a present
                    // value is cast to String as is.
                    String title = (String) hashMap.getOrDefault("title", "");
                    String body = (String) hashMap.getOrDefault("body", "");
                    String url = (String) hashMap.getOrDefault("url", "");
                    String ntype = (String) hashMap.getOrDefault("ntype", "");
                    String id = (String) hashMap.getOrDefault("id", "");
                    String messageId = (String) hashMap.getOrDefault("message_id", "");
                    String keyword = (String) hashMap.getOrDefault("keyword", "");
                    // The timestamp and read-flag columns arrive as strings and are parsed with
                    // Long.valueOf; a missing key gives "0", which becomes 0L.
                    Long createdAt = Long.valueOf((String) hashMap.getOrDefault("created_at", "0"));
                    Long updatedAt = Long.valueOf((String) hashMap.getOrDefault("updated_at", "0"));
                    Long isReaded = Long.valueOf((String) hashMap.getOrDefault("is_readed", "0"));
                    String etc = (String) hashMap.getOrDefault("etc", "");
                    items.add(new NotificationItem(title, body, url, ntype, id, messageId, keyword, createdAt, updatedAt, isReaded, etc));
                }
                // listAdapter is created in setupRecyclerView during onCreateView before this task
                // starts; if it is still null, the task returns without touching the UI.
                if(listAdapter == null) {
                    return;
                }
                // RecyclerView and layout changes must happen on the main thread; this requires
                // activity, which onCreateView fills in before starting the task.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been destroyed between the background read and this
                        // posted callback, so a null rootView ends the work here.
                        if (rootView == null) {
                            AppLog.logError("wtf null!!!");
                            AppLog.logError("wtf! why null?1");
                            return;
                        }
                        View mmLayoutHistory = rootView.findViewById(R.id.obdenia_mm_layout_history);
                        View mmLayoutNoObdenia = rootView.findViewById(R.id.obdenia_mm_layout_no_obdenia); // 기록이 없을 때
                        if(mmLayoutHistory == null || mmLayoutNoObdenia == null) {
                            AppLog.logError("wtf! why null?001111");
                        }
                        // Replaces the activity's shared history list so it holds the same items
                        // that are handed to the adapter next.
                        activity.historyItems.clear();
                        activity.historyItems.addAll(items);

                        initData(items);
                    }
                });
            } catch (Exception e) {
                // Any failure while reading or converting rows ends the host activity rather than
                // showing a partial list.
                AppLog.logError("WTF Exception!!! in ObdeniaDataFetchRunnable");
                e.printStackTrace();
                if(activity != null) {
                    activity.finish();
                }
            } finally {
                // Runs on both the success path and the failure path, so each fetch logs a
                // matching end line.
                AppLog.logDebug("END_PP insert message to db");
            }
        }

        /**
         * Steps run in this order: setupRecyclerView guarantees recyclerView and both adapters,
         * the concat adapter and layout manager are attached, and then the items go to the
         * adapter. setHistoryData also receives ScrollToRecentPosRunnable, which chooses between
         * the empty view and the saved scroll position.
         */
        public void initData(ArrayList<NotificationItem> items) {
            setupRecyclerView();

            if (recyclerView.getAdapter() != null){
                AppLog.logError("wtf adapter is not null ... in initData");
            }
            if (recyclerView.getLayoutManager() != null) {
                AppLog.logError("wtf layoutManager is not null .... in initData");
            }

            if(concatAdapter != null) {
                AppLog.logError("wtf concatAdapter is not null ... in initData");
            }

            // The list adapter comes first, so its item positions equal positions in the
            // concatenated adapter and getPositionOf results can be passed straight to the layout
            // manager; the footer follows the last item.
            concatAdapter = new ConcatAdapter(listAdapter, footerAdapter);

            // With no item animator, updates and scroll jumps are applied without change
            // animations.
            recyclerView.setItemAnimator(null);
            recyclerView.setHasFixedSize(false);
            FragmentActivity context = getActivity();
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            // Top-down layout: index 0 is drawn at the top and the list does not start from the
            // bottom.
            layoutManager.setReverseLayout(false);
            layoutManager.setStackFromEnd(false);
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setAdapter(concatAdapter);

            listAdapter.setHistoryData(items, new ScrollToRecentPosRunnable());

            // Removing the old listener keeps a repeated initData from leaving two listeners on
            // the same RecyclerView.
            if (scrollListener != null) {
                AppLog.logError("wtf recyclerViewOnScrollListener is not null ... in initData");
                recyclerView.removeOnScrollListener(scrollListener);
            }

            // The listener loads no data; it only logs when rootView or either layout can't be
            // found during a scroll.
            scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    AppLog.logError("wtf onScrolled!!!!!");

                    if (rootView == null) {
                        AppLog.logError("wtf why rootView is null? obdeNiaRecycleView.addOnScrollListener");
                        return;
                    }

                    View mmLayoutHistory = rootView.findViewById(R.id.obdenia_mm_layout_history);
                    View mmLayoutNoObdenia = rootView.findViewById(R.id.obdenia_mm_layout_no_obdenia);

                    if(mmLayoutHistory == null || mmLayoutNoObdenia == null) {
                        AppLog.logError("wtf why mmLayoutHistory is null OR mmLayoutNoObdenia is null? obdeNiaRecycleView.addOnScrollListener");
                    }
                }
            };
            recyclerView.addOnScrollListener(scrollListener);

            //디바이더
            if (activity != null) {
                // Added only when the host is known, because the decoration needs a context for
                // its divider drawable.
                DividerItemDecoration itemDecor = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
                recyclerView.addItemDecoration(itemDecor);
            }

            //하단 버튼 추가
            buttonTop.setOnClickListener(clickListener);
            buttonMiddle.setOnClickListener(clickListener);
            buttonBottom.setOnClickListener(clickListener);

            // The switch is driven by the shared click listener; its checked-change listener is
            // replaced in setSwitchChecked and only logs.
            keywordSwitch.setOnClickListener(clickListener);

            // 스크롤 위치 복원
            Handler handler = new Handler(Looper.getMainLooper());
            // Runs on the main looper 300 ms later; scrollToSavedPosition reads the adapter's list
            // as it is at that moment.
            handler.postDelayed(() -> {
                scrollToSavedPosition();
            }, 300);

            // Marks that the first load has finished.
            firstLoad = false;
        }

        /**
         * The checks run in a fixed order: an empty list shows the empty view whatever id is
         * saved, a missing id shows the list without scrolling, and otherwise the item with that
         * id is looked up. getPositionOf returning -1 means no scroll, though the list stays
         * visible.
         */
        private void scrollToSavedPosition() {
            String fullIdx = getRecentPosition();
            if(listAdapter.getCurrentList().isEmpty()) {
                AppLog.logError("wtf obdeNiaFragment list is empty");
                showEmptyView();
                return;
            }
            if (fullIdx == null || fullIdx.isEmpty()) {
                AppLog.logError("wtf fullIdx is null");
                hideEmptyView();
                return;
            }

            int concatPos = listAdapter.getPositionOf(fullIdx, 0);
            if (concatPos != -1) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int windowHeight = getWindowHeight();
                    // The target item's top is placed a third of the window height below the
                    // list's top; for a 2400 px window that is 800 px, and on API levels below R
                    // getWindowHeight returns 0, so the item lands at the very top.
                    layoutManager.scrollToPositionWithOffset(concatPos, windowHeight/3);
                }
            }
        }
    }

    /**
     * Needs rootView, so it is only safe after onCreateView; onStart calls it with the cached
     * count and the server response calls it again.
     */
    private void setCountText(int count) {
        TextView countText = rootView.findViewById(R.id.keyword_cnt);
        countText.setText(String.valueOf(count));
    }

    /**
     * Uses the current window bounds, available from API level R on, and returns 0 on older
     * devices, without a context, or on any exception; 0 makes the scroll offset zero.
     */
    private int getWindowHeight() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return 0;

        Context context = getContext();
        if (context == null) return 0;
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
            Rect windowBounds = windowMetrics.getBounds();

           // The window's bottom edge is used as its height.
           return windowBounds.bottom;
        } catch (Exception e) {
            AppLog.logError("MYDEBUG123456 something wrong. ");
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Passed to the adapter's setHistoryData. It toggles the empty view and scrolls to the saved
     * notification id.
     */
    public class ScrollToRecentPosRunnable implements Runnable {
        @Override
        public void run() {
            AppLog.logDebug("ScrollToRecentPosRunnable run!");
            String fullIdx = getRecentPosition();
            if(fullIdx == null || fullIdx.isEmpty()) {
                if(listAdapter.getCurrentList().isEmpty()) {
                    showEmptyView();
                    return;
                }
                hideEmptyView();
                return;
            }
            if(listAdapter == null) {
                AppLog.logError("wtf obdeNiaListAdapter is null");
                return;
            }
            AppLog.logDebug("ScrollToRecentPosRunnable 111");
            if(listAdapter.getCurrentList().isEmpty()){
                showEmptyView();
                return;
            }
            hideEmptyView();
            AppLog.logDebug("ScrollToRecentPosRunnable 222");


            // Looks up the saved id among the adapter's items; -1 means it is not in the current
            // list, so no scroll is made.
            int concatPos = listAdapter.getPositionOf(fullIdx, 0);

            AppLog.logDebug("concatPos: "); AppLog.logIntDebug(concatPos);

            if (concatPos != -1) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int windowHeight = getWindowHeight();
                    layoutManager.scrollToPositionWithOffset(concatPos, windowHeight/3);
                }
            }
        }
    }

    /**
     * Returns the id of the notification to scroll back to, or "" when none has been stored; both
     * callers treat "" as "don't scroll".
     */
    private String getRecentPosition() {
        AppLog.logDebug("getRecentPosition");
        return PrefValues.getStringPref(activity, "ppom_obdenia_recent_position2", "");
    }


    /**
     * Creates the adapters only when they are missing, so a later call reuses them; presenter and
     * activity are set again on each call so the adapter refers to this fragment and its current
     * host.
     */
    private void setupRecyclerView() {
        if(recyclerView == null) {
            recyclerView = rootView.findViewById(R.id.obdenia_recycleview);
        } else {
            RecyclerView rv = rootView.findViewById(R.id.obdenia_recycleview);
            // A different RecyclerView instance is only logged; the field keeps the earlier one.
            if(recyclerView != rv) {
                AppLog.logError("obdeNiaRecycleView is not null but not the same WTFFFFFF");
            }
        }
        if(footerAdapter == null) {
            footerAdapter = new FooterAdapter();
        }

        if(listAdapter == null) {
            listAdapter = new ObdeNiaAdapter();
        }
        listAdapter.setPresenter(this);
        listAdapter.setActivity(getActivity());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppLog.logDebug("onCreateView 122345");
        // A re-created fragment comes through the no-arg constructor; the data fetch below posts
        // its result through activity, so it is set before that task starts.
        if (activity == null) {
            activity = (ObdeNiaActivity) getActivity();
        }
        View view = inflater.inflate(R.layout.fragment_obdenia, container, false);
        this.rootView = view;

        recyclerView = view.findViewById(R.id.obdenia_recycleview);

        setupRecyclerView();

        keywordSwitch = view.findViewById(R.id.btng_alarm_keyword);
        // Runs after keywordSwitch is found, because setSwitchChecked returns early while the
        // switch is null.
        loadKeywordEnabled();
        buttonTop = view.findViewById(R.id.obdenia_btn_top);
        buttonMiddle = view.findViewById(R.id.obdenia_btn_middle);
        buttonBottom = view.findViewById(R.id.obdenia_btn_bottom);
        if(view != null) {
            // The no-history layout starts hidden; the empty-view logic later shows either it or
            // the history.
            View noObdeniaLayout = view.findViewById(R.id.obdenia_mm_layout_no_obdenia); // 기록이 없을 때
            if(noObdeniaLayout != null)
                noObdeniaLayout.setVisibility(View.GONE);
        }

        // A new single-thread executor per view creation, shut down once its task has run.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new DataFetchRunnable());
        // shutdown lets the queued task finish and then lets the thread end; it doesn't interrupt
        // the fetch.
        executor.shutdown();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Rereads push permission and the stored preference each time the fragment resumes, so the
        // switch reflects changes made while it was paused.
        loadKeywordEnabled();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppLog.logDebug("ObdeNiaFragment onStart!");
        // A last chance to get the host when neither constructor nor onCreateView provided it.
        if (activity == null) {
            if (getActivity() != null) {
                try {
                    activity = (ObdeNiaActivity) getContext();
                } catch (Exception e) {
                    AppLog.logError("WTF why context is null...... in ObdeniaFragment onStart");
                    e.printStackTrace();
                }
            }
        }

        // Writes false to the "ppom_keyword_new" flag on a background thread.
        ExecutorService flagSaver = Executors.newSingleThreadExecutor();
        flagSaver.execute(
                new PrefValues.PrefBooleanSaver(activity, "ppom_keyword_new", false));
        flagSaver.shutdown();

        // Must exist before loadKeywordCount below, which sends through it.
        keywordRequester = new BbsWriteRequest.Builder().build();
        if(activity != null) {
            // When activity is null, prefs keeps whatever value it already had.
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        } else {
            AppLog.logError("why context is null....");
        }

        // Shows the last cached count at once; loadKeywordCount replaces it when the server
        // answers.
        setCountText(PrefValues.getIntPref(activity, "ppom_keyword_cnt", 0));

        loadKeywordCount();
    }

    /**
     * The listener is removed before setChecked so the programmatic change triggers no callback;
     * the labels and thumb then follow keywordEnabled, not the checked argument, so callers set
     * that field first.
     */
    private void setSwitchChecked(boolean checked) {
        if(keywordSwitch == null) {
            AppLog.logError("wtf!!!!!!!!!!!!!!!!! obdenia fragment !!!!");
            return;
        }
        keywordSwitch.setOnCheckedChangeListener(null);
        keywordSwitch.setChecked(checked);
        keywordSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppLog.logError("wtf123");
        });

        reloadSwitch();
    }

    /**
     * Shows exactly one of the on and off labels and matching thumb drawable from keywordEnabled;
     * if any view or drawable is missing, nothing changes.
     */
    private void reloadSwitch() {
        if(keywordSwitch == null || rootView == null) {
            AppLog.logError("wtf!!!!!!!!!!!!!!!!! obdenia fragment !!!!");
            return;
        }
        TextView onText = rootView.findViewById(R.id.alarm_sw_enable);
        TextView offText = rootView.findViewById(R.id.alarm_sw_disable);

        Drawable thumbOn = ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.alarm_sw_thumb_on, null);
        Drawable thumbOff = ResourcesCompat.getDrawable(rootView.getResources(), R.drawable.alarm_sw_thumb_off, null);

        if(onText == null || offText == null || thumbOn == null || thumbOff == null) {
            AppLog.logError("wtf!!!!!!!!!!!!!!!!! obdenia fragment !!!! reloadSwitch fail....");
            return;
        }

        if (keywordEnabled) {
            onText.setVisibility(View.VISIBLE);
            offText.setVisibility(View.GONE);
            keywordSwitch.setThumbDrawable(thumbOn);
        } else {
            onText.setVisibility(View.GONE);
            offText.setVisibility(View.VISIBLE);
            keywordSwitch.setThumbDrawable(thumbOff);
        }
    }

    private void sendKeywordSetting(Context context, boolean enabled) {
        // Hands the new on or off state to SoundSettingTask.
        new SoundSettingTask(context).execute(enabled);
    }

    private void savePreference() {
        if(activity != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // apply() writes the preference asynchronously; loadKeywordEnabled reads this same
            // key.
            prefs.edit().putBoolean("pref_gcm_keyword_enable", keywordEnabled).apply();
        } else {
            AppLog.logError("why context is null....3");
        }
    }

    /**
     * keywordEnabled is the AND of push permission and the stored preference: with the preference
     * true but push blocked, the switch shows off while the stored value stays true.
     */
    private void loadKeywordEnabled() {
        Context context = getContext();
        if(context == null) {
            AppLog.logError("why context is null....3");
            return;
        }
        keywordEnabled = GalleryUtils.isPushAllowed(context) &&
                PrefValues.getBooleanPref(activity, "pref_gcm_keyword_enable", false);
        setSwitchChecked(keywordEnabled);

        AppLog.logDebug("current keyword_enable: "); AppLog.logBooleanDebug(keywordEnabled);
    }

    /**
     * Flips only the in-memory state and the switch's look; the click listener persists and sends
     * it afterwards.
     */
    private void toggleKeyword() {
        keywordEnabled = !keywordEnabled;

        setSwitchChecked(keywordEnabled);
    }

    /**
     * One listener serves the three buttons and the switch, dispatching by view id; the buttons
     * forward to the host activity.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.obdenia_btn_top) {
                activity.handleTopButton();
            } else if (id == R.id.obdenia_btn_middle) {
                activity.handleMiddleButton();
            } else if (id == R.id.obdenia_btn_bottom) {
                activity.handleBottomButton();
            } else if (id == R.id.btng_alarm_keyword) {
                AppLog.logError("wtf1");
                // This local shadows the activity field; the blocked check uses the fragment's
                // current host.
                FragmentActivity activity = getActivity();
                // When notifications are blocked, the switch is forced off without saving or
                // sending anything; otherwise the state is flipped, saved and sent. A null host
                // counts as not blocked.
                if(activity != null ? GalleryUtils.isNotificationBlocked(activity) : false) {
                    AppLog.logError("areNotificationEnabled == false");
                    keywordEnabled = false;
                    setSwitchChecked(false);
                } else {
                    toggleKeyword();
                    savePreference();
                    sendKeywordSetting(rootView.getContext(),keywordEnabled);
                }
            }else{
                AppLog.logDebug("undefined....");
            }
        }
    };



    /**
     * Requires keywordRequester and prefs from onStart; a transport failure shows an alert whose
     * OK button calls the activity's top-button handler.
     */
    private void loadKeywordCount() {
        keywordRequester.send(new ApiCallback<KeywordCountResult>() {
            @Override
            public void onFailure(Call<KeywordCountResult> call, Throwable t) {
                t.printStackTrace();

                showAlert("시스템 에러.\n(문제가 지속되면 관리자에게 문의주세요)", new Callback() {
                    @Override
                    public void run() {
                        activity.handleTopButton();
                    }
                });
            }

            @Override
            public void onResponse(Call<KeywordCountResult> call, Response<KeywordCountResult> response) {
                KeywordCountResult body = response.body();
                if (body != null) {
                    // Only "200" updates the count. "400", "404", "410", "500" and any other code
                    // fall through to the failure log, "401" and "403" return silently, and a null
                    // body does nothing.
                    switch (body.code) {
                        case "200":
                            AppLog.logDebug("cnt succ!!!");
                            KeywordCountResult.Data data = body.data;
                            if (data != null && data.count != null) {
                                int cnt = Integer.parseInt(data.count);

                                setCountText(cnt);

                                // The preference is rewritten only when the value changed: with 3
                                // cached and 5 from the server, the text and the preference both
                                // become 5, and commit() writes synchronously.
                                int preCnt = prefs.getInt("ppom_keyword_cnt", 0);
                                if (cnt != preCnt)
                                    prefs.edit().putInt("ppom_keyword_cnt", cnt).commit();
                            } else {
                                AppLog.logDebug("fail get count of keyword");
                            }
                            return;
                        case "400":
                            break;
                        case "401":
                        case "403":
                            return;
                        case "404":
                        case "410":
                        case "500":
                    }
                    AppLog.logDebug("fail get count of keyword");
                }
            }
        });
    }

    /**
     * Shows a message with one neutral button; the callback runs after the dialog is dismissed.
     * Without a host, no dialog appears and the callback never runs.
     */
    public void showAlert(String msg, final Callback callback) {
        if(activity != null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(msg);
            builder.setNeutralButton("확인", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    callback.run(); // 콜백 호출
                }
            });
            builder.show();
        } else {
            AppLog.logError("why context is null....3");
        }
    }

    private void showEmptyView() {
        setEmptyViewVisible(true);
    }

    private void hideEmptyView() {
        setEmptyViewVisible(false);
    }

    /**
     * Keeps exactly one of the history layout and the no-history layout visible; if either is
     * missing, both stay as they are.
     */
    private void setEmptyViewVisible(boolean visible) {
        if (rootView == null) {
            AppLog.logError("wtf!! why rootView is null... in obdeniaFragment.. displayNoObdenia");
            return;
        }

        View mmLayoutHistory = rootView.findViewById(R.id.obdenia_mm_layout_history);
        View mmLayoutNoObdenia = rootView.findViewById(R.id.obdenia_mm_layout_no_obdenia);

        if(mmLayoutHistory != null && mmLayoutNoObdenia != null) {
            if (visible) {
                mmLayoutNoObdenia.setVisibility(View.VISIBLE);
                mmLayoutHistory.setVisibility(View.GONE);
            } else {
                mmLayoutHistory.setVisibility(View.VISIBLE);
                mmLayoutNoObdenia.setVisibility(View.GONE);
            }
        } else {
            AppLog.logError("wtf!! why view is null... in obdeniaFragment.. displayNoObdenia");
        }
    }

    /**
     * Sets the host at construction, so onCreateView's fallback lookup is skipped.
     */
    public ObdeNiaFragment(ObdeNiaActivity activity) {
        this.activity = activity;
    }
}
