/*
 * Holds state shared by the app's screens in one lazily created instance: the Context used for
 * toasts, the logged-in user id from loginSuccess, the call and peer ids set by callers, and every
 * IM message received in a meeting. Its constructor registers its own manager and meeting
 * callbacks, so those values update as SDK events arrive.
 */
package com.examples.common;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.qualerex.cloudroomvideosdk.CRMeetingCallback;
import com.qualerex.cloudroomvideosdk.CRMgrCallback;
import com.qualerex.cloudroomvideosdk.QualerexQueue;
import com.qualerex.cloudroomvideosdk.QualerexVideoMeeting;
import com.qualerex.cloudroomvideosdk.QualerexVideoMgr;
import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.QueueInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * What the screens share: toasts, the login user, the current call and peer, the queues and the
 * chat messages of the meeting.
 */
public class VideoSDKHelper {
	private static final String TAG = "VideoSDKHelper";
	private static VideoSDKHelper mInstance = null;

	/**
	 * Must be set through setContext before any showToast or getErrText call, since both use it
	 * directly.
	 */
	private Context mContext = null;
	private String mLoginUserID = null;
	private String mCallId = null;
	private String mPeerUserId = null;
	/**
	 * Grows for the life of the instance; nothing here removes messages.
	 */
	private ArrayList<IMmsg> mIMmsgList = new ArrayList<IMmsg>();

	/**
	 * Registered before any screen, so the login user and the messages are known when the
	 * screens get the same events.
	 */
	private VideoSDKHelper() {
		QualerexVideoMgr.getInstance().registerCallback(mMgrCallback);
		QualerexVideoMeeting.getInstance().registerCallback(mMeetingCallback);
	}

	public static VideoSDKHelper getInstance() {
		// Creation is serialized so that two threads cannot each build an instance and register
		// the callbacks twice.
		synchronized (TAG) {
			if (mInstance == null) {
				mInstance = new VideoSDKHelper();
			}
		}
		return mInstance;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void showToast(int resId) {
		showToast(mContext.getString(resId));
	}

	public void showToast(int resId, CRVIDEOSDK_ERR_DEF sdkErr) {
		showToast(mContext.getString(resId), sdkErr);
	}

	public void showToast(String text, CRVIDEOSDK_ERR_DEF sdkErr) {
		String errText = getErrText(sdkErr);
		// With empty text the toast shows only the error text; otherwise it reads as the text, a
		// colon and the error.
		showToast(TextUtils.isEmpty(text) ? errText : text + ": " + errText);
	}

	private void showToast(String text) {
		Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The error's R.string text of the same name, else the name itself.
	 */
	private String getErrText(CRVIDEOSDK_ERR_DEF sdkErr) {
		// getIdentifier returns 0 when no string resource has the enum's name, and 0 selects the
		// name itself as the fallback.
		int resId = mContext.getResources().getIdentifier(sdkErr.name(), "string", mContext.getPackageName());
		return resId != 0 ? mContext.getString(resId) : sdkErr.name();
	}

	public List<QueueInfo> getQueueInfos() {
		return QualerexQueue.getInstance().getAllQueueInfo();
	}

	public String getLoginUserID() {
		return mLoginUserID;
	}

	public void setCallId(String callId) {
		mCallId = callId;
	}

	public String getCallId() {
		return mCallId;
	}

	public void setPeerUserId(String peerUserId) {
		mPeerUserId = peerUserId;
	}

	public String getPeerUserId() {
		return mPeerUserId;
	}

	public List<IMmsg> getIMmsgList() {
		return mIMmsgList;
	}

	private CRMgrCallback mMgrCallback = new CRMgrCallback() {
		@Override
		public void loginSuccess(String userID, String cookie) {
			mLoginUserID = userID;
		}
	};

	private CRMeetingCallback mMeetingCallback = new CRMeetingCallback() {
		@Override
		public void notifyIMmsg(String fromUserID, String text, int sendTime) {
			IMmsg msg = new IMmsg();
			msg.fromUserID = fromUserID;
			msg.text = text;
			// the engine gives seconds
			msg.sendTime = sendTime * 1000L;
			mIMmsgList.add(msg);
		}
	};
}
