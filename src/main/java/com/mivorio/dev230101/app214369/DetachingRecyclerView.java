/*
 * Drops its adapter whenever the view is detached from a window; otherwise it behaves as a plain
 * RecyclerView built through the three standard constructors.
 */
package com.mivorio.dev230101.app214369;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true makes swapAdapter remove and recycle the current item views, so after a
        // reattach the list shows nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}
