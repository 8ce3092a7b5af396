package com.vallator.dvr.ui.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the same gap, in pixels, between the cells of a list or grid.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // half on each side of every cell, so two neighbours are one space apart
        int half = space / 2;
        // An odd space loses a pixel: 5 gives 2 per side, so neighbours end up 4 apart. The outer
        // edges get half a space.
        outRect.set(half, half, half, half);
    }
}
