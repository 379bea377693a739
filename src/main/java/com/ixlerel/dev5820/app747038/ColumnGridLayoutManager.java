package com.ixlerel.dev5820.app747038;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Helper class that adjusts the number of columns in a grid.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(
            null);

    protected int spanCount;

    /** The span count given at construction, which each recalculation starts from. */
    private final int targetSpanCount;

    /**
     * The second argument reaches GridLayoutManager as its initial span count.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        targetSpanCount = spanCount;
    }

    /**
     * Returns the argument unchanged when detached, before the first layout, or when no adjustment
     * is wanted. The result is never below it.
     */
    protected final int calculateSpanCount(int baseSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return baseSpanCount;
        } else {
            if (recyclerView.getWidth() == 0) {
                // Recalculate once the view has been laid out
                ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                // Runs the calculation again once the view has a width. The listener removes
                // itself after the first layout.
                observer.addOnGlobalLayoutListener(new GridLayoutListener(recyclerView));
                return baseSpanCount;
            }
            Context context = recyclerView.getContext();
            int span_count = baseSpanCount;
            if (ScreenUtils.shouldAdjustColumns(context)) {
                int width = recyclerView.getWidth();
                int max_width = ScreenUtils.getMaxWidth(context);
                // baseSpanCount must be positive, because zero divides by zero here.
                int target_column_width = max_width / baseSpanCount;
                int minimal_difference = Integer.MAX_VALUE;
                int new_span_count = baseSpanCount;
                int previous_difference = minimal_difference;
                // Tries the given span and up to 8 more, keeping the one whose column width is
                // closest to max_width / baseSpanCount. Example: max 1200 and target 3 give
                // 400. A width of 2000 yields 666, 500, 400, 333 for spans 3 to 6, so the loop
                // stops at 6 and the result is 5.
                for (int i = 0; i < 9; i++) {
                    int current_span_count = baseSpanCount + i;
                    int current_difference = Math.abs(width / current_span_count - target_column_width);
                    if (current_difference < minimal_difference) {
                        new_span_count = current_span_count;
                        minimal_difference = current_difference;
                    } else {
                        // An equal difference does not stop the search, only a strict increase
                        // does.
                        if (current_difference > previous_difference) {
                            // when the difference starts to increase, there is no chance anymore for a smaller difference
                            break;
                        }
                    }
                    previous_difference = current_difference;
                }
                span_count = new_span_count;
            }
            return span_count;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The weak reference keeps the manager from holding a detached view in memory.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        int span_count = calculateSpanCount(targetSpanCount);
        setSpanCount(span_count);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared, so later calls return the span unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the field equal to the last span set.
        this.spanCount = spanCount;
    }

    protected final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GridLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Assumes the view is still managed by a GridLayoutManager, otherwise the cast fails.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(calculateSpanCount(targetSpanCount));
        }
    }
}
