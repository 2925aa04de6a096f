package com.jalmeza.twice.moreandmore;

import android.content.Context;

// Layout settings that ship in res/values, so a configuration can override them.
public final class LayoutMetrics {
    private LayoutMetrics() {
    }

    // Whether grids fit their column count to their width.
    public static boolean usesColumnLayout(Context context) {
        return context.getResources().getBoolean(R.bool.uses_column_layout);
    }

    // The width, in pixels, that a grid's requested span count should fill.
    public static int getPreferredGridWidth(Context context) {
        // Rounded to whole pixels, and at least 1 when the dimension is not zero.
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
