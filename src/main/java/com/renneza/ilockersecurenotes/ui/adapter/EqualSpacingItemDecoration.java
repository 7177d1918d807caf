/*
 * Pads every RecyclerView item equally on all four sides with one fixed pixel value.
 */
package com.renneza.ilockersecurenotes.ui.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves the same space around every item of a list or grid.
 */
public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public EqualSpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        // The offsets add up between neighbours: with a spacing of 8, two adjacent items sit 16
        // apart, while an item at the list edge sits 8 from it.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
