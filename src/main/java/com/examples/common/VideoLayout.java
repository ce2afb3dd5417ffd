/*
 * Relative layout whose child positioning can be switched off: while disabled, each layout pass is
 * logged and skipped, so children are not repositioned.
 */
package com.examples.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.examples.tool.CRLog;

public class VideoLayout extends RelativeLayout {
	final static private String TAG = "VideoLayout";
	/**
	 * True by default, so layout runs normally until disabled.
	 */
	private boolean mCanLayout = true;
	public VideoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!mCanLayout) {
			CRLog.debug(TAG, "onLayout ignore");
			return;
		} else {
			super.onLayout(changed, l, t, r, b);
		}
	}

	/**
	 * Takes effect on the next layout pass, which this does not request.
	 */
	public void setCanLayout(boolean canLayout) {
		CRLog.debug(TAG, "setCanLayout:" + canLayout);
		mCanLayout = canLayout;
	}
}
