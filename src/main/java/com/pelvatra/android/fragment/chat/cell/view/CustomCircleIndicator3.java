/*
 * Draws a page indicator from plain child views: the selected page is a wide rounded pill and the
 * others are small circles. setupWithViewPager builds the dots from the pager adapter's item count
 * and registers a page callback. onPageScrolled resizes the current and next dot as the swipe
 * progresses, and onPageSelected rebuilds every dot at its resting size for the new page. The dot
 * count is read from the adapter only once, at setup.
 */
package com.pelvatra.android.fragment.chat.cell.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager2.widget.ViewPager2;

import me.relex.circleindicator.CircleIndicator3;

import app.dialog.Logger;

public class CustomCircleIndicator3 extends CircleIndicator3 {

    private int currentPage = 0;
    private ViewPager2 viewPager;

    public CustomCircleIndicator3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sizes are in dp; every dot gets a 4dp margin on each side, so neighbouring dots sit 8dp
     * apart.
     */
    private void addDot(int width, int height, boolean isActive) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(width), dpToPx(height));
        params.setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4));

        Drawable background;
        if (isActive) {
            background = createActiveDot( Color.parseColor("#bf64ff"));
        } else {
            background = createInactiveDot(Color.parseColor("#c8cbd0"));
        }

        View dot = new View(getContext());
        dot.setLayoutParams(params);
        dot.setBackground(background);
        addView(dot);
    }

    private Drawable createInactiveDot(int color) {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        return dot;
    }

    private Drawable createActiveDot(int color) {
        GradientDrawable pill = new GradientDrawable();
        pill.setShape(GradientDrawable.RECTANGLE);
        pill.setColor(color);
        // The 4dp radius is half of the 8dp height, so the short ends are fully rounded.
        pill.setCornerRadius(dpToPx(4));
        return pill;
    }

    /**
     * Rounds to the nearest pixel: at density 2.75, 25dp gives 68.75 + 0.5 → 69 px and 8dp gives
     * 22 + 0.5 → 22 px.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    @Override
    public void createIndicators(int count, int selectedDotPosition) {
        Logger.log("createIndicators , count:" + count + ", position :" + selectedDotPosition );
        removeAllViews();
        for (int i = 0; i < count; i++) {
            if (i == selectedDotPosition) {
                addDot(25, 8, true); // 활성화된 점
            } else {
                addDot(8, 8, false); // 비활성화된 점
            }
        }
    }

    public void setupWithViewPager(ViewPager2 vp) {
        this.viewPager = vp;
        // The pager must already have its adapter here; later changes in item count are not picked
        // up, because onPageSelected reuses the current child count.
        createIndicators(vp.getAdapter().getItemCount(), 0);
        vp.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                createIndicators(getChildCount(), position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                updateDotSizes(position, positionOffset); // updateDotSizes 호출
            }
        });
    }

    private void updateDotSizes(int position, float positionOffset) {
        if (getChildCount() == 0) return;

        int totalDots = getChildCount();
        // The modulo keeps both indices in range; on the last page the right index wraps to 0.
        int leftDotIndex = position % totalDots;
        int rightDotIndex = (position + 1) % totalDots;

        View leftDot = getChildAt(leftDotIndex);
        View rightDot = getChildAt(rightDotIndex);

        if (leftDot == null || rightDot == null) return;

        // The pill shrinks and the next dot grows by the same share of the width gap: at density
        // 2.75 the gap is 47 px, so at offset 0.5 the left dot is 69 - 23 = 46 px and the right
        // one 22 + 23 = 45 px. The height gap is zero, so heights stay at 8dp.
        int deltaWidth = dpToPx(25) - dpToPx(8);
        int deltaHeight = dpToPx(8) - dpToPx(8);

        // Update left dot
        ViewGroup.LayoutParams leftParams = leftDot.getLayoutParams();
        leftParams.width = dpToPx(25) - (int) (positionOffset * deltaWidth);
        leftParams.height = dpToPx(8) - (int) (positionOffset * deltaHeight);
        leftDot.setLayoutParams(leftParams);

        // Update right dot
        ViewGroup.LayoutParams rightParams = rightDot.getLayoutParams();
        rightParams.width = dpToPx(8) + (int) (positionOffset * deltaWidth);
        rightParams.height = dpToPx(8) + (int) (positionOffset * deltaHeight);
        rightDot.setLayoutParams(rightParams);
    }
}
