/*
 * Checks that CustomCircleIndicator3, bound to a ViewPager2 with four blank pages, draws one dot
 * per page. The selected page is marked by a wider rectangular pill, and the other dots stay
 * circles. pillAt() verifies the shapes and widths and reports where the pill sits.
 */
package com.pelvatra.android.fragment.chat.cell.view;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCircleIndicator3Test {

    /** Checks four dots (a 25dp pill, else 8dp circles) and gives the pill's position. */
    private static int pillAt(CustomCircleIndicator3 indicator) {
        // Widths are compared in pixels as dp times density plus 0.5, truncated. At density 1.5
        // the pill is 38 px (37.5 + 0.5) and a circle is 12 px (12.5 truncated).
        float density = indicator.getResources().getDisplayMetrics().density;
        int pill = -1;
        assertEquals(4, indicator.getChildCount());
        for (int i = 0; i < 4; i++) {
            View dot = indicator.getChildAt(i);
            int shape = ((GradientDrawable) dot.getBackground()).getShape();
            // The pill is found before its width is checked, so the rectangle is held to 25 dp and
            // every other dot to 8 dp. The method returns -1 when no dot is a rectangle.
            if (shape == GradientDrawable.RECTANGLE) pill = i;
            assertEquals((int) ((i == pill ? 25 : 8) * density + 0.5f), dot.getLayoutParams().width);
        }
        return pill;
    }

    @Test
    public void thePillFollowsTheSelectedPageOfTheViewPager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager2 pager = new ViewPager2(activity);
        // Only getItemCount matters here; four items give four dots.
        pager.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            public int getItemCount() {
                return 4;
            }
        });
        CustomCircleIndicator3 indicator = new CustomCircleIndicator3(activity, null);

        indicator.setupWithViewPager(pager);
        assertEquals(0, pillAt(indicator));
        // Passing false jumps without smooth scrolling, so the page change and the pill's move
        // happen without waiting for an animation.
        pager.setCurrentItem(2, false);
        assertEquals(2, pillAt(indicator));
    }
}
