/*
 * Shows the video frames of one user's media playback, and is active only while the view is
 * attached to a window. Media start and stop notifications clear the view and set or reset the
 * current user. Each media-data notice schedules a frame fetch on the main handler. That fetch
 * draws a YUV420P frame, and getDrawingImg supplies an RGB copy of the same user's media.
 */
package com.qualerex.cloudroomvideosdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.qualerex.cloudroomvideosdk.model.MEDIA_STOP_REASON;
import com.qualerex.cloudroomvideosdk.model.MediaFrame;
import com.qualerex.cloudroomvideosdk.model.ScreenShareImg;
import com.qualerex.cloudroomvideosdk.model.Size;
import com.qualerex.cloudroomvideosdk.model.VIDEO_FORMAT;

public class MediaUIView extends CRGLTextureView {
	
	private static final String TAG = "MediaUIView";
	/**
	 * User whose media is playing; null means getDrawingImg yields no image.
	 */
	private String mMediaUserID = null;
	public MediaUIView(Context context) {
		super(context);
	}

	public MediaUIView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MediaUIView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	public MediaUIView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private CRMeetingCallback mCallback = new CRMeetingCallback() {
		
		@Override
		public void notifyMediaStart(String userID) {
			clear();
			mMediaUserID = userID;
		}
		
		@Override
		public void notifyMediaStop(String userID, MEDIA_STOP_REASON reason) {
			clear();
			mMediaUserID = null;
		}
		
		@Override
		public void notifyMediaPause(String userID, boolean bPause) {
		}
		
		@Override
		public void notifyMediaOpened(int totalPlaySeconds, Size picSZ) {
		}
		
		@Override
		public void notifyMediaData(String userID, int curSeconds) {
			// Removing before posting keeps at most one pending run of the shared runnable, so a
			// burst of notices collapses into one fetch for the latest user ID.
			mMainHandler.removeCallbacks(mMediaDataRunnable);
			mMediaDataRunnable.userID = userID;
			mMainHandler.post(mMediaDataRunnable);
		}
	};
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Paired with the unregister on detach so notifications reach only an attached view.
		QualerexVideoMeeting.getInstance().registerCallback(mCallback);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		QualerexVideoMeeting.getInstance().unregisterCallback(mCallback);
	}

	class MediaDataRunnable implements Runnable {
		public String userID = null;
		public void run() {
			if (getVisibility() == View.VISIBLE) {
				MediaFrame mf = QualerexVideoMeeting.getInstance().getMediaImg(
						userID);
				// Missing or empty frames are skipped, so the last drawn image stays.
				if (mf != null && mf.buf != null && mf.buf.length > 0) {
					update(mf.buf, mf.w, mf.h, VIDEO_FORMAT.VFMT_YUV420P, mf.frameTime);
				}
			}
		}
	};

	@Override
	protected ScreenShareImg getDrawingImg() {
		// Read once so the null check and the lookup see the same value.
		String userID = mMediaUserID;
		ScreenShareImg img = new ScreenShareImg();
		if (userID == null
				|| !QualerexVideoMeeting.getInstance().getMediaRGBImg(userID,
						img)) {
			img = null;
		}
		return img;
	}

	@Override
	protected void clearMessage() {
		// Drops a queued frame fetch so no update runs after clearing.
		mMainHandler.removeCallbacks(mMediaDataRunnable);
	}

	private MediaDataRunnable mMediaDataRunnable = new MediaDataRunnable();
}
