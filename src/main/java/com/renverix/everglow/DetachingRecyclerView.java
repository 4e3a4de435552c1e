package com.renverix.everglow;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A custom version of RecyclerView to detach from adapters when detached from the window itself.
 */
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
        // Drops the adapter and removes and recycles the existing views, so the adapter holds no
        // link to this view. After reattaching, nothing is shown until an adapter is set again.
        swapAdapter(null, true);
    }
}
