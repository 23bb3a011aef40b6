package com.solnonia.vtlib.util;

import android.content.Context;
import android.view.View;
import android.widget.GridView;

public final class ExpandedGridView extends GridView {
    public ExpandedGridView(Context context) {
        super(context);
    }

    // Measures with a very large AT_MOST height so the grid takes the full height of all its rows.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the size in 30 bits, so MAX_VALUE >> 2 is the largest that fits;
        // Integer.MIN_VALUE is the AT_MOST mode.
        int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, Integer.MIN_VALUE);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
