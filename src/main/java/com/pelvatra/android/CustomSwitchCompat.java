/*
 * A switch that consumes finger-move events, so dragging the thumb never moves it or changes its
 * state, while down, up and cancel still reach SwitchCompat and a tap still toggles.
 */
package com.pelvatra.android;

import app.dialog.Logger;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.SwitchCompat;

import java.util.Arrays;
import java.util.List;

/*
 * 드래그(ACTION_MOVE) 터치 이벤트는 무시하고 나머지 터치만 처리하는 스위치
 * */
public class CustomSwitchCompat extends SwitchCompat {

    public CustomSwitchCompat(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int eventValue = event.getActionMasked();
        Logger.logIntError(eventValue);
        List<Integer> disabledEventList = Arrays.asList(MotionEvent.ACTION_MOVE);
        // Returning true marks the move event as consumed, so the parent class never starts its
        // drag handling.
        if (disabledEventList.contains(eventValue)) {

            return true;
        }

        return super.onTouchEvent(event);
    }
}
