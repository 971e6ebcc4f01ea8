/*
 * Scroll listener that calls onLoadMore when a downward scroll reaches the point where the list
 * can scroll no further.
 */
package com.belrenex.wardrobe.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Calls onLoadMore with the list when it is scrolled down to its end.
 */
public class EndlessScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // dy > 0 skips upward scrolls and the dy = 0 layout callbacks. Every further downward
        // scroll event at the bottom calls onLoadMore again, and nothing here holds back a repeat.
        if (dy > 0 && !recyclerView.canScrollVertically(1)) {
            onLoadMore(recyclerView);
        }
    }

    /**
     * Override to load the next page.
     */
    public void onLoadMore(View view) {
    }
}
