package com.jalmeza.twice.moreandmore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The span count last asked for through setSpanCount; used as the requested
     * span count when the number of columns is recomputed.
     */
    protected int spanCount;

    /**
     * The {@link RecyclerView} this layout manager is attached to, or a null
     * reference while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    /**
     * Constructs a GridLayoutManager that adjusts its span count to the width
     * of the {@link RecyclerView} it is attached to.
     *
     * @param spanCount the span count used when creating the {@link GridLayoutManager}
     *
     * @see GridLayoutManager#GridLayoutManager(android.content.Context, int)
     */
    public ColumnGridLayoutManager(final Context context, int spanCount) {
        super(context, spanCount);
    }


    /**
     * Returns the span count, starting at the requested one, whose column width
     * is closest to the preferred column width. If the RecyclerView is not
     * attached or not yet laid out, the requested span count is returned.
     *
     * @param requestedSpanCount the span count to start from
     * @return the span count to use
     */
    protected final int computeSpanCount(int requestedSpanCount) {
        final RecyclerView rv = recyclerViewRef.get();
        // Without an attached view there is no width to fit, so the requested count is kept.
        if (rv == null) return requestedSpanCount;
        // Width 0 means the view is not laid out yet; the count is computed again when layout
        // finishes.
        if (rv.getWidth() == 0) {
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(rv));
            return requestedSpanCount;
        }

        final Context context = rv.getContext();
        if (! LayoutMetrics.usesColumnLayout(context)) {
            return requestedSpanCount;
        }

        final int recyclerViewWidth = rv.getWidth();
        // The preferred total width is split over the requested count, so the target column width
        // stays fixed while more spans are tried; requestedSpanCount must not be 0.
        final int targetColumnWidth = LayoutMetrics.getPreferredGridWidth(context) / requestedSpanCount;
        final int spanCountRange = 9; // number of span counts tried, starting at the requested one

        int bestSpanCount = requestedSpanCount;
        int minColDiff = Integer.MAX_VALUE;
        int prevColDiff = Integer.MAX_VALUE;
        // Span counts from the requested one to requested + 8 are tried; the loop stops early once
        // the difference starts to grow, because more spans only make the columns narrower. For
        // example, width 1000 and target 240 gives differences 10 at 4 and 40 at 5, so the result
        // is 4.
        for (int spanCountOffset=0; spanCountOffset<spanCountRange; spanCountOffset++) {
            int spanCount = requestedSpanCount + spanCountOffset;
            int colWidth = recyclerViewWidth / spanCount;
            int colDiff = Math.abs(colWidth - targetColumnWidth);
            if (colDiff < minColDiff) {
                bestSpanCount = spanCount;
                minColDiff = colDiff;
            } else if (colDiff > prevColDiff) {
                break;
            }
            prevColDiff = colDiff;
        }

        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        // The spanCount field holds the count last asked for, and the computed count is set
        // through super, so a re-attach starts the search from the same count.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared so computeSpanCount returns the requested count while the view is detached.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Stored after super; computed counts bypass this, so the field keeps the count asked for.
        this.spanCount = spanCount;
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out,
     * then removes itself from the view tree observer.
     */
    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from JELLY_BEAN on; older versions need the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The listener is removed first, so a setSpanCount that triggers another layout does
            // not run this again.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

}
