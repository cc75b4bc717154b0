/*
 * Feeds a touch sequence straight to CustomSwitchCompat.onTouchEvent to check that a drag still
 * toggles the switch. The sequence is a down at x 5, a move far off to x 5000, and an up there,
 * after which the switch must be checked as if it had been tapped. Each MotionEvent from touch
 * uses the same down and event time and y 10, so only the action and x differ.
 */
package com.pelvatra.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomSwitchCompatTest {

    private static boolean touch(CustomSwitchCompat view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        return view.onTouchEvent(MotionEvent.obtain(now, now, action, x, 10, 0));
    }

    @Test
    public void aDragIsIgnoredSoItEndsAsATapThatToggles() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomSwitchCompat keywordSwitch = new CustomSwitchCompat(activity, null);
        activity.setContentView(keywordSwitch);
        shadowOf(Looper.getMainLooper()).idle();

        touch(keywordSwitch, MotionEvent.ACTION_DOWN, 5);
        // The move still returns true, so the view consumes the event even though the finger has
        // gone far past its width.
        assertTrue(touch(keywordSwitch, MotionEvent.ACTION_MOVE, 5000));
        touch(keywordSwitch, MotionEvent.ACTION_UP, 5000);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(keywordSwitch.isChecked());
    }
}
