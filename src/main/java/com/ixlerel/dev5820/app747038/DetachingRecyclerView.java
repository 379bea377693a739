/*
 * A RecyclerView that gives up its adapter whenever it leaves its window; the three constructors
 * only forward to the framework.
 */
package com.ixlerel.dev5820.app747038;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// Releases the adapter when the view is detached from its window.
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after super so the framework finishes its own detach work first; passing true also
        // removes and recycles the views already shown.
        swapAdapter(null, true);
    }
}
