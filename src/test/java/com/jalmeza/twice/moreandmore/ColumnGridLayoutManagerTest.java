/*
 * Lays out a RecyclerView whose ColumnGridLayoutManager asks for 2 spans, in a fresh activity, and
 * reads back the span count it settles on at screen widths set by Robolectric qualifiers. With
 * 240dp columns, 720dp fits 3, and 1024dp fits 4, since a fifth would need 1200dp.
 */
package com.jalmeza.twice.moreandmore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The preferred grid width of 480dp over the requested 2 spans asks for 240dp columns.
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private Activity activity;
    private RecyclerView view;
    private ColumnGridLayoutManager layoutManager;

    /**
     * Builds a new activity and view on each call, so every test lays out from scratch.
     */
    private int laidOutSpanCount() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new RecyclerView(activity);
        layoutManager = new ColumnGridLayoutManager(activity, 2);
        view.setLayoutManager(layoutManager);
        activity.setContentView(view);
        // Idling the main looper runs the pending layout pass before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-mdpi")
    public void viewOf720FitsThreeSpans() {
        assertEquals(3, laidOutSpanCount());
    }

    @Test
    @Config(qualifiers = "w720dp-h1280dp-mdpi")
    public void reattachedViewKeepsItsSpans() {
        assertEquals(3, laidOutSpanCount());
        // Swapping the view out and back in detaches and reattaches it; after relayout the count
        // is still 3.
        activity.setContentView(new View(activity));
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-mdpi")
    public void viewOf1024FitsFourSpans() {
        assertEquals(4, laidOutSpanCount());
    }
}
