/*
 * Robolectric tests for the splash screen's timing, driven by advancing the paused main looper's
 * clock. On a first run, with no permission recorded in AppConfig, a dialog appears after about
 * 1.5 s. Closing it records the permission and opens MainActivity. Once permission is recorded,
 * MainActivity opens after about 1 s with no dialog. Leaving early opens nothing, and the
 * "pref_theme" preference picks the splash colour.
 */
package com.pelvatra.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.graphics.drawable.ColorDrawable;

import app.dialog.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * The application under test: started activities and AppConfig state are checked through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup().get();
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task that falls due in that
     * span.
     */
    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void firstRunShowsThePermissionDialogAndAcceptingOpensMain() {
        SplashActivity splash = launch();
        // Nothing at 1400 ms but a dialog by 1600 ms puts the first-run delay between those two
        // times.
        pass(1400);
        assertNull(ShadowDialog.getLatestDialog());

        pass(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the dialog is open no activity has been started.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Closing the dialog records the permission, starts MainActivity and finishes the splash.
        dialog.findViewById(R.id.ibClose).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(AppConfig.getInstance().isPermissionGranted(app));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void laterRunsSkipTheDialogAfterTheShorterDelay() {
        // With permission already recorded, MainActivity starts between 900 and 1100 ms and no
        // dialog is shown.
        AppConfig.getInstance().setPermissionGranted(app, true);
        SplashActivity splash = launch();
        pass(900);
        assertNull(shadowOf(app).getNextStartedActivity());

        pass(200);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void leavingBeforeTheDelayOpensNothing() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        pass(500);
        // Back at 500 ms and then destroy; a further 1500 ms passes both delays, yet no dialog
        // appears and nothing starts.
        splash.get().getOnBackPressedDispatcher().onBackPressed();
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        pass(1500);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Colour of the content view's first child, the splash layout's root; it must be a
     * ColorDrawable or the cast fails.
     */
    private int background(SplashActivity splash) {
        ViewGroup content = splash.findViewById(android.R.id.content);
        return ((ColorDrawable) content.getChildAt(0).getBackground()).getColor();
    }

    @Test
    public void themePreferencePicksTheSplash() {
        assertEquals(app.getColor(R.color.splash_light), background(launch()));
        // With "pref_theme" set to "dark" the next launch uses the dark splash colour.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_theme", "dark").commit();
        assertEquals(app.getColor(R.color.splash_dark), background(launch()));
    }
}
