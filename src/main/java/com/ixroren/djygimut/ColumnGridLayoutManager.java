/*
 * Widens a grid's column count to suit the width the RecyclerView actually has. setSpanCount
 * stores the caller's count. On attachment, and again after the first layout if the view had no
 * width yet, computeSpanCount derives a count from that stored value. It applies the result
 * through the superclass setter, which leaves the stored value untouched. The view is held only
 * through a weak reference, which is emptied again on detach.
 */
package com.ixroren.djygimut;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Empty until attachment and emptied on detach; while it is empty, computeSpanCount returns
     * its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * The span count last passed to setSpanCount, which is the base for every widened count.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns orig_value when there is no view, no width yet, or DisplayUtils disallows adjusting.
     * Otherwise it tries orig_value to orig_value + 8 columns and keeps the one whose cell width
     * is nearest a target cell, the display width split into orig_value columns. Example: display
     * 1080, orig 2, view 1600 gives a target of 540. Two columns give 800 (off by 260), three give
     * 533 (off by 7), and four give 400 (off by 140, worse than the last), so it stops and returns
     * 3.
     */
    protected final int computeSpanCount(int orig_value) {
        int optimal = orig_value;
        RecyclerView view = recyclerViewRef.get();
        if (view == null) {
            return orig_value;
        } else {
            if (view.getWidth() == 0) {
                // Not laid out yet: recompute once the width is known
                view.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(view));
                return orig_value;
            }
        }
        Context context = view.getContext();
        if (!DisplayUtils.canAdjustColumns(context)) {
            return orig_value;
        }
        int available_width = view.getWidth();
        int desired_cell_width = DisplayUtils.getDisplayWidth(context) / orig_value;
        int difference = 0;
        int optimal_difference = Integer.MAX_VALUE;
        int last_difference = Integer.MAX_VALUE;
        for (int i = 0; i < 9; ++i) {
            // Column counts only grow from orig_value, so the result is never smaller than it.
            int column_count = orig_value + i;
            difference = Math.abs(available_width / column_count - desired_cell_width);
            if (difference < optimal_difference) {
                optimal = column_count;
                optimal_difference = difference;
            } else if (difference > last_difference) {
                // This is as near optimal as we're probably going to get
                break;
            }
            last_difference = difference;
        }
        return optimal;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // Uses the superclass setter so the stored spanCount keeps the caller's value and repeated
        // attachments don't compound the widening.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Remembered so later recomputes start from the span a caller set, not from a widened one.
        this.spanCount = spanCount;
    }

    /**
     * Registered only when computeSpanCount sees a zero width. It removes itself on its first
     * global layout, so it runs once, and then applies the widened count.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // Before Jelly Bean, only this older, deprecated removal method exists.
                    recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                    recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
