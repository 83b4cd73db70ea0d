/*
 * A RecyclerView that drops its adapter when it leaves the window, so a detached list keeps no
 * reference to the adapter or to the adapter's views.
 */
package com.mivorio.dev614087.app1001809;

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

        // Passing true removes and recycles the current item views as well as clearing the
        // adapter.
        swapAdapter(null, true);
    }
}
