package com.qualerex.cloudroomvideosdk;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.qualerex.cloudroomvideosdk.model.UsrVideoId;

import java.util.ArrayList;

/**
 * Keeps the VideoUIViews on screen, tells the engine which videos they show and hands each new
 * frame notice to them.
 */
final class SDKUIHelper {
	private static SDKUIHelper mInstance = null;
	private static String TAG = "SDKUIHelper";

	/**
	 * The posted watch update runs on the main thread, where the views' visibility is read.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private ArrayList<VideoUIView> mVideoUIViews = new ArrayList<VideoUIView>();

	private SDKUIHelper() {
		// The first getInstance hooks this helper into MeetingCallback, so frame notices reach the
		// views from then on.
		QualerexVideoMeeting.getInstance().registerCallback(mMeetingCallback);
	}

	static SDKUIHelper getInstance() {
		synchronized (TAG) {
			if (mInstance == null) {
				mInstance = new SDKUIHelper();
			}
		}
		return mInstance;
	}

	void addVideoUIView(VideoUIView view) {
		// The check keeps a view from being listed twice and handed each frame twice.
		if (!mVideoUIViews.contains(view)) {
			mVideoUIViews.add(view);
		}
		updateWatchVideos();
	}

	void removeVideoUIView(VideoUIView view) {
		mVideoUIViews.remove(view);
		updateWatchVideos();
	}

	/**
	 * Posted, so that a view which calls it before changing its own visibility is counted with the
	 * new one, and several changes in a row make one request.
	 */
	void updateWatchVideos() {
		mMainHandler.removeCallbacks(mUpdateWatchRunnable);
		mMainHandler.post(mUpdateWatchRunnable);
	}

	/**
	 * This drops a pending watch update, so no watchVideos call follows.
	 */
	void clearMessage() {
		mMainHandler.removeCallbacks(mUpdateWatchRunnable);
	}

	private Runnable mUpdateWatchRunnable = new Runnable() {
		@Override
		public void run() {
			ArrayList<UsrVideoId> videos = new ArrayList<UsrVideoId>();
			for (VideoUIView view : mVideoUIViews) {
				UsrVideoId usrVideoId = view.getUsrVideoId();
				if (usrVideoId == null || view.getVisibility() != View.VISIBLE) {
					continue;
				}
				// The camera ID carries the quality level the view asks for.
				UsrVideoId watch = new UsrVideoId(usrVideoId.userId, view.getCamID());
				// UsrVideoId.equals removes duplicates, so two views of the same user and camera
				// ask once.
				if (!videos.contains(watch)) {
					videos.add(watch);
				}
			}
			// With no visible view, this sends an empty list.
			QualerexVideoMeeting.getInstance().watchVideos(videos);
		}
	};

	private CRMeetingCallback mMeetingCallback = new CRMeetingCallback() {
		@Override
		public void notifyVideoData(UsrVideoId usrVideoID, long timeStamp) {
			// Iterating a copy lets a view add or remove itself during the notice without a
			// ConcurrentModificationException.
			for (VideoUIView view : new ArrayList<VideoUIView>(mVideoUIViews)) {
				view.notifyVideoData(usrVideoID, timeStamp);
			}
		}
	};
}
