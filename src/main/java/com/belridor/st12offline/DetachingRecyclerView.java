package com.belridor.st12offline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A variation of RecyclerView that releases its adapter when it is detached from the window.
 * The adapter can be attached to the RecyclerView again by calling the setAdapter() method.
 */
@SuppressWarnings("unused")
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the adapter on detach releases it and its view holders; passing true also
        // recycles the item views already on screen. Call setAdapter() to reattach.
        swapAdapter(null, true);
    }
}
