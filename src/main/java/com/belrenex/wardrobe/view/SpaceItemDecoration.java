/*
 * Gives each RecyclerView item the same spacing on left, right and bottom, and adds top spacing
 * only at adapter position 0, so stacked items get one gap between neighbours.
 */
package com.belrenex.wardrobe.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Applied directly as Rect offsets, so it is in pixels.
     */
    int spacing;

    public SpaceItemDecoration(int spacing) {
        this.spacing = spacing;

    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.left = spacing;
        outRect.right = spacing;
        outRect.bottom = spacing;

        // Add top margin only for the first item to avoid double space between items
        if (parent.getChildAdapterPosition(view) == 0)
            outRect.top = spacing;
    }


}
