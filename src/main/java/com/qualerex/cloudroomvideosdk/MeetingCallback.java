/*
 * Fans meeting events out to every registered QualerexVideoCallback. One process-wide instance,
 * created lazily by getInstance, keeps its list through CRCallbackList, and
 * QualerexVideoMeeting.registerCallback and unregisterCallback edit that list. Each method loops
 * over callbacks() and calls the same-named method with the arguments unchanged. The call runs on
 * whatever thread the engine calls in on, with no hand-off to another thread.
 */
package com.qualerex.cloudroomvideosdk;

import com.qualerex.cloudroomvideosdk.QualerexVideoMeeting.QualerexVideoCallback;
import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.MEDIA_STOP_REASON;
import com.qualerex.cloudroomvideosdk.model.Size;
import com.qualerex.cloudroomvideosdk.model.UsrVideoId;

/**
 * Handed to the engine by QualerexVideoSDK.init; forwards every meeting event to the registered callbacks.
 */
final class MeetingCallback extends CRCallbackList<QualerexVideoCallback> implements QualerexVideoCallback {
	private static MeetingCallback mInstance = null;
	private static String TAG = "MeetingCallback";

	private MeetingCallback() {
	}

	static MeetingCallback getInstance() {
		// The null check and the creation share one lock, so concurrent first calls all get a
		// single instance.
		synchronized (TAG) {
			if (mInstance == null) {
				mInstance = new MeetingCallback();
			}
		}
		return mInstance;
	}

	public void enterMeetingRslt(CRVIDEOSDK_ERR_DEF code) {
		// An exception thrown by one entry leaves this loop, so entries after it miss the event.
		// The same holds for every forwarder below.
		for (QualerexVideoCallback cb : callbacks()) cb.enterMeetingRslt(code);
	}

	public void userEnterMeeting(String userId) {
		for (QualerexVideoCallback cb : callbacks()) cb.userEnterMeeting(userId);
	}

	public void userLeftMeeting(String userId) {
		for (QualerexVideoCallback cb : callbacks()) cb.userLeftMeeting(userId);
	}

	public void meetingDropped() {
		for (QualerexVideoCallback cb : callbacks()) cb.meetingDropped();
	}

	public void meetingStopped() {
		for (QualerexVideoCallback cb : callbacks()) cb.meetingStopped();
	}

	public void notifyIMmsg(String fromUserID, String text, int sendTime) {
		for (QualerexVideoCallback cb : callbacks()) cb.notifyIMmsg(fromUserID, text, sendTime);
	}

	public void sendIMmsgRlst(String taskID, CRVIDEOSDK_ERR_DEF sdkRet, String cookie) {
		for (QualerexVideoCallback cb : callbacks()) cb.sendIMmsgRlst(taskID, sdkRet, cookie);
	}

	/**
	 * Reaches every registered callback, including the one SDKUIHelper uses to pass frame notices
	 * on to each of its views.
	 */
	public void notifyVideoData(UsrVideoId usrVideoID, long timeStamp) {
		for (QualerexVideoCallback cb : callbacks()) cb.notifyVideoData(usrVideoID, timeStamp);
	}

	public void notifyMediaOpened(int totalPlaySeconds, Size picSZ) {
		for (QualerexVideoCallback cb : callbacks()) cb.notifyMediaOpened(totalPlaySeconds, picSZ);
	}

	public void notifyMediaStart(String userid) {
		for (QualerexVideoCallback cb : callbacks()) cb.notifyMediaStart(userid);
	}

	public void notifyMediaStop(String userid, MEDIA_STOP_REASON reason) {
		for (QualerexVideoCallback cb : callbacks()) cb.notifyMediaStop(userid, reason);
	}

	/**
	 * curSeconds is relayed as given; every callback hears the progress of every playing user.
	 */
	public void notifyMediaData(String userid, int curSeconds) {
		for (QualerexVideoCallback cb : callbacks()) cb.notifyMediaData(userid, curSeconds);
	}

	public void startScreenShareRslt(CRVIDEOSDK_ERR_DEF sdkRet) {
		for (QualerexVideoCallback cb : callbacks()) cb.startScreenShareRslt(sdkRet);
	}

	public void stopScreenShareRslt(CRVIDEOSDK_ERR_DEF sdkRet) {
		for (QualerexVideoCallback cb : callbacks()) cb.stopScreenShareRslt(sdkRet);
	}

	public void recordStateChanged(int state) {
		for (QualerexVideoCallback cb : callbacks()) cb.recordStateChanged(state);
	}

	public void recordErr(CRVIDEOSDK_ERR_DEF err) {
		for (QualerexVideoCallback cb : callbacks()) cb.recordErr(err);
	}
}
