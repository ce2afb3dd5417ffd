/*
 * setCanLayout flips a flag that onLayout checks on every pass; while it is false, children keep
 * the positions from the last completed layout.
 */
package com.examples.tool;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose layout passes can be switched off via setCanLayout.
 */
public class VideoLayout extends RelativeLayout {
    private final static String TAG = "VideoLayout";

    /**
     * Starts true, so layout works normally until it is switched off.
     */
    private boolean mCanLayout = true;

    public VideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Skipping super means no child is repositioned, even when changed is true.
        if (!mCanLayout) {
            Log.d(TAG, "onLayout ignore");
            return;
        }

        super.onLayout(changed, l, t, r, b);
    }

    public void setCanLayout(boolean canLayout) {
        Log.d(TAG, "setCanLayout:"+canLayout);
        mCanLayout = canLayout;
    }
}
