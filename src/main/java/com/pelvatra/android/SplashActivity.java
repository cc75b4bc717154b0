/*
 * Shows a themed splash layout and waits 1 to 1.5 seconds on a main-thread Handler. It then either
 * opens MainActivity or first shows a full-screen permission dialog. A tap on the dialog records
 * the permission as granted in AppConfig and takes the same path to MainActivity. checkAndProceed
 * starts MainActivity whether or not the network is connected, and the splash finishes itself so
 * it is not left in the back stack.
 */
package com.pelvatra.android;

import app.dialog.AppConfig;
import app.dialog.DialogHelper;
import app.pelvatra.api.DeviceUtil;

import app.listener.DialogClickListener;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

/**
 * 앱 시작 시 권한 확인과 네트워크 상태를 체크한 뒤 메인 화면으로 진입하는 스플래시 화면입니다.
 */
public class SplashActivity extends FragmentActivity{
    private SharedPreferences sp;
    private Context context;
    /**
     * Created during field initialisation on the main thread, so it posts to the main looper;
     * onDestroy clears its pending callbacks.
     */
    private final Handler handler = new Handler();

    private void proceedToMain() {
        startMainActivity();
    }

    private void checkAndProceed() {
        if (!DeviceUtil.isNetworkConnected(context)){
            proceedToMain();
            return;
        }

        proceedToMain();
    }

    private void showPermissionDialog() {
        DialogHelper helper = new DialogHelper();

        helper.setListener(new DialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any click, whichever button, marks the permission as granted before continuing,
                // so later launches skip the dialog and use the shorter delay.
                AppConfig.getInstance().setPermissionGranted(getActivityContext(SplashActivity.this), true);
                resumeStartup(SplashActivity.this);
            }
        });

        helper.showFullscreenDialog(context);
    }


    private void continueAfterDialog() {
        checkAndProceed();
    }

    private void startMainActivity() {
        Intent intent = new Intent(getApplication(), MainActivity.class);
        // NO_ANIMATION suppresses the transition into MainActivity; finish removes the splash so
        // that back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        String defTheme = getResources().getString(R.string.pref_theme_default);
        // The layout is chosen by the pref_theme value: only the exact text dark picks the dark
        // variant, and anything else gets the light one.
        String theme = sp.getString("pref_theme", defTheme);
        if (theme.equals("dark")) {
            setContentView(R.layout.splash_activity_dark);
        } else {
            setContentView(R.layout.splash_activity);
        }
        super.onCreate(savedInstanceState);

        int delay = 1500;
        // When permission is already granted the wait is 1000 ms; on a first run, or when not yet
        // granted, it is 1500 ms before the dialog.
        if (AppConfig.getInstance().isPermissionGranted(context)) delay = 1000;

        handler.postDelayed(new Runnable() {

            /*
             * Showing splash screen with a timer. This will be useful when you
             * want to show case your app logo / company
             */

            @Override
            public void run() {
                // Permission is checked again when the timer fires, rather than reusing the result
                // read in onCreate.
                if (AppConfig.getInstance().isPermissionGranted(getActivityContext(SplashActivity.this))) {
                    resumeStartup(SplashActivity.this);
                } else {
                    promptPermission(SplashActivity.this);
                }
            }
        }, delay);


    }

    @Override
    protected void onDestroy() {
        // A splash left before the delay opens nothing afterwards.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * These static helpers let the anonymous listener and runnable reach the activity's private
     * members through an explicit SplashActivity argument.
     */
    static Context getActivityContext(SplashActivity activity) {
        return activity.context;
    }

    static void promptPermission(SplashActivity activity) {
        activity.showPermissionDialog();
    }

    static void resumeStartup(SplashActivity activity) {
        activity.continueAfterDialog();
    }
}
