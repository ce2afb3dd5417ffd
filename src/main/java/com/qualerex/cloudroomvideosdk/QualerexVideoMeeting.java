package com.qualerex.cloudroomvideosdk;

import android.graphics.Bitmap;

import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.MEDIA_STOP_REASON;
import com.qualerex.cloudroomvideosdk.model.MediaFrame;
import com.qualerex.cloudroomvideosdk.model.RawFrame;
import com.qualerex.cloudroomvideosdk.model.ScreenShareImg;
import com.qualerex.cloudroomvideosdk.model.Size;
import com.qualerex.cloudroomvideosdk.model.UsrVideoId;

import java.util.ArrayList;

/**
 * Process-wide singleton facade over the native meeting API: members, audio and video, chat,
 * local recording, media playing and screen sharing. Results arrive through QualerexVideoCallback.
 */
public final class QualerexVideoMeeting {

	private static QualerexVideoMeeting mInstance = null;
	private static String TAG = "QualerexVideoMeeting";

	private QualerexVideoMeeting() {
	}

	public static QualerexVideoMeeting getInstance() {
		synchronized (TAG) {
			if (mInstance == null) {
				mInstance = new QualerexVideoMeeting();
			}
		}
		return mInstance;
	}

	/**
	 * Callbacks are kept by the MeetingCallback singleton, which init installs as the native
	 * callback.
	 */
	public void registerCallback(QualerexVideoCallback cb) {
		// The callback list is process-wide, so a callback that is never unregistered stays
		// reachable.
		MeetingCallback.getInstance().registerCallback(cb);
	}

	public void unregisterCallback(QualerexVideoCallback cb) {
		MeetingCallback.getInstance().unregisterCallback(cb);
	}

	/**
	 * To enter a meeting, the result comes back in enterMeetingRslt
	 * @param meetID	Meeting ID
	 * @param pswd		Meeting password
	 */
	public native void enterMeeting(int meetID, String pswd);

	/**
	 * To leave the current meeting
	 */
	public native void exitMeeting();

	/**
	 * @return	The user ID of the current user in the meeting
	 */
	public native String getMyUserID();

	/**
	 * Ask this before openVideo or openMic on another user.
	 */
	public native boolean isUserInMeeting(String userID);

	/**
	 * @return	The default camera of the user
	 */
	public native short getDefaultVideo(String userID);

	public native void openVideo(String userID);

	public native void openMic(String userID);

	/**
	 * To choose the videos whose data is wanted; notifyVideoData reports new frames of these only
	 */
	public native void watchVideos(ArrayList<UsrVideoId> videos);

	/**
	 * @return	false when there is no frame of the video
	 */
	public native boolean getVideoImg(UsrVideoId usrVideoId, RawFrame frame);

	/**
	 * The return value tells whether img was filled. On false, leave img unread.
	 */
	public native boolean getVideoRGBImg(UsrVideoId usrVideoId, ScreenShareImg img);

	/**
	 * To send a chat message to everyone in the meeting
	 * @return	The task ID that sendIMmsgRlst reports
	 */
	public native String sendIMmsg(String text, String cookie);

	/**
	 * To record the meeting locally into a file; recordStateChanged reports the state
	 * @param pathFileName	The mp4 file to write
	 */
	public native void startLocRecord(String pathFileName);

	/**
	 * recordStateChanged with 0 tells when the file is complete.
	 */
	public native void stopLocRecord();

	public native void cancelUploadRecordFile(String fileName);

	/**
	 * To add or replace a picture resource of the meeting under the given ID
	 */
	public native void setPicResource(String resID, Bitmap bmp);

	/**
	 * To play a media file to the meeting; notifyMediaStart, notifyMediaData and notifyMediaStop follow
	 */
	public native void startPlayMedia(String fileName);

	public native void stopPlayMedia();

	/**
	 * The frame's buf is null and w and h are 0 unless filled.
	 */
	public native MediaFrame getMediaImg(String userID);

	public native boolean getMediaRGBImg(String userID, ScreenShareImg img);

	/**
	 * The outcome comes only through startScreenShareRslt.
	 */
	public native void startScreenShare();

	/**
	 * The outcome comes only through stopScreenShareRslt.
	 */
	public native void stopScreenShare();

	/*CallBacks methods*/
	native void setCallback(QualerexVideoCallback cb);

	/**
	 * The meeting events; CRMeetingCallback implements every one with an empty body.
	 */
	public interface QualerexVideoCallback {
		/**
		 * This answers enterMeeting.
		 */
		void enterMeetingRslt(CRVIDEOSDK_ERR_DEF code);
		void userEnterMeeting(String userId);
		void userLeftMeeting(String userId);
		void meetingDropped();
		void meetingStopped();
		void notifyIMmsg(String fromUserID, String text, int sendTime);
		/**
		 * taskID matches the value sendIMmsg returned.
		 */
		void sendIMmsgRlst(String taskID, CRVIDEOSDK_ERR_DEF sdkRet, String cookie);
		void notifyVideoData(UsrVideoId usrVideoID, long timeStamp);
		void notifyMediaOpened(int totalPlaySeconds, Size picSZ);
		void notifyMediaStart(String userid);
		void notifyMediaStop(String userid, MEDIA_STOP_REASON reason);
		void notifyMediaData(String userid, int curSeconds);
		void startScreenShareRslt(CRVIDEOSDK_ERR_DEF sdkRet);
		void stopScreenShareRslt(CRVIDEOSDK_ERR_DEF sdkRet);
		/**
		 * state: 0 stopped (the file is complete), 1 recording
		 */
		void recordStateChanged(int state);
		void recordErr(CRVIDEOSDK_ERR_DEF err);
	}
}
