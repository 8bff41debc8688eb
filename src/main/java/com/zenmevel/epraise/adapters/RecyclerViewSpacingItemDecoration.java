/*
 * Adds the same margin on all four sides of every RecyclerView item. Neighbouring items are
 * therefore separated by twice the margin, so a margin of 8 gives 16 between rows and 8 at the
 * outer edges.
 */
package com.zenmevel.epraise.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int margin;

    public RecyclerViewSpacingItemDecoration(int margin) {
        this.margin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.bottom = margin;
        outRect.top = margin;
        outRect.left = margin;
        outRect.right = margin;
    }
}
