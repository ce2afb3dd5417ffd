/*
 * Runs one video meeting screen in one of two modes, chosen through the static mServiceMode before
 * launch. Self-help mode hides the peer view and hang-up button and offers local recording; remote
 * mode shows the peer's video and a hang-up button. onCreate registers the meeting and manager
 * callbacks, then enters the meeting whose id and password come from the intent extras, and
 * enterMeetingRslt then opens the local camera and mic. Every drop, stop or hang-up event ends in
 * exitMeeting.
 */
package com.example.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.qualerex.cloudroomvideosdk.CRMeetingCallback;
import com.qualerex.cloudroomvideosdk.CRMgrCallback;
import com.qualerex.cloudroomvideosdk.QualerexVideoMeeting;
import com.qualerex.cloudroomvideosdk.QualerexVideoMgr;
import com.qualerex.cloudroomvideosdk.VideoUIView;
import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.UsrVideoId;
import com.examples.common.VideoSDKHelper;
import com.dorralin.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 视频会议界面
 *
 * 自助业务(SELFHELP_REC)：本地录制后上传
 * 远程业务(REMOTE_REC)：与坐席视频通话，可挂断
 * 两种业务都可以：聊天、身份证识别、签名、播放影音、屏幕共享
 */
public class VideoActivity extends BaseActivity {
	private static final String TAG = "VideoActivity";
	/**
	 * Request code that onActivityResult matches to pick out the ID card OCR result.
	 */
	private static final int REQUEST_IDCARD_OCR = 101;

	public enum ServiceMode {
		SELFHELP_REC, REMOTE_REC
	}

	//业务模式，打开本界面前设置
	public static ServiceMode mServiceMode = ServiceMode.SELFHELP_REC;

	private VideoUIView mSelfVideoView = null;
	private VideoUIView mPeerVideoView = null;
	private HandWriteView mHandWriteView = null;
	//正在录制的文件名
	private String mRecFileName = null;
	/**
	 * Set only from the screen share result callbacks, so it follows what the SDK reported rather
	 * than the last button press.
	 */
	private boolean mScreenSharing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		LinearLayout videos = (LinearLayout) findViewById(R.id.videos);
		mSelfVideoView = new VideoUIView(this);
		mPeerVideoView = new VideoUIView(this);
		// Both views get weight 1 with zero width, so they split the row equally; when the peer
		// view is GONE the self view takes the full width.
		videos.addView(mSelfVideoView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		videos.addView(mPeerVideoView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		mHandWriteView = (HandWriteView) findViewById(R.id.view_signature);

		boolean selfHelp = mServiceMode == ServiceMode.SELFHELP_REC;
		mPeerVideoView.setVisibility(selfHelp ? View.GONE : View.VISIBLE);
		findViewById(R.id.btn_hangup).setVisibility(selfHelp ? View.GONE : View.VISIBLE);
		findViewById(R.id.btn_record).setVisibility(selfHelp ? View.VISIBLE : View.GONE);
		// The stop button starts hidden and is shown only once recordStateChanged reports that
		// recording started.
		findViewById(R.id.btn_stop_record).setVisibility(View.GONE);

		// Registered before enterMeeting so the enter result and later events reach this screen's
		// callbacks.
		QualerexVideoMeeting.getInstance().registerCallback(mMeetingCallback);
		QualerexVideoMgr.getInstance().registerCallback(mMgrCallback);

		//进入会议
		int meetID = getIntent().getIntExtra("meetID", 0);
		// A missing meetID extra becomes 0; the password extra is passed on as is, null included.
		String pswd = getIntent().getStringExtra("password");
		QualerexVideoMeeting.getInstance().enterMeeting(meetID, pswd);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		QualerexVideoMeeting.getInstance().unregisterCallback(mMeetingCallback);
		QualerexVideoMgr.getInstance().unregisterCallback(mMgrCallback);
	}

	public void onViewClick(View v) {
		QualerexVideoMeeting meeting = QualerexVideoMeeting.getInstance();
		switch (v.getId()) {
		case R.id.btn_exit:
			exitMeeting();
			break;
		case R.id.btn_hangup:
			// Hangs up the call id kept by VideoSDKHelper; the screen closes only when
			// hangupCallSuccess arrives.
			QualerexVideoMgr.getInstance().hangupCall(VideoSDKHelper.getInstance().getCallId());
			break;
		case R.id.btn_im:
			startActivity(new Intent(this, IMActivity.class));
			break;
		case R.id.btn_camera:
			startActivityForResult(new Intent(this, IDCardOCRActivity.class), REQUEST_IDCARD_OCR);
			break;
		case R.id.tv_clear:
			mHandWriteView.clear();
			break;
		case R.id.tv_signaturefinish:
			mHandWriteView.updateSignatureRes();
			break;
		case R.id.btn_playback:
			meeting.startPlayMedia(DemoApp.DEMO_FILE_DIR + "test_media.mp4");
			break;
		case R.id.btn_stop_mediaplay:
			meeting.stopPlayMedia();
			break;
		case R.id.view_screenshare:
			// The button toggles on the reported state, so a second press before the start result
			// arrives sends another start.
			if (mScreenSharing) {
				meeting.stopScreenShare();
			} else {
				meeting.startScreenShare();
			}
			break;
		case R.id.btn_record:
			// 按时间命名，RecUploadDialog取前10个字符(日期)作为目录
			mRecFileName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + ".mp4";
			// The name comes from a Locale.US date and time, so its digits do not depend on the
			// device locale and its first 10 characters are the yyyy-MM-dd part. It is kept in
			// mRecFileName until recordStateChanged reports the end.
			meeting.startLocRecord(DemoApp.DEMO_FILE_DIR + mRecFileName);
			break;
		case R.id.btn_stop_record:
			meeting.stopLocRecord();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful OCR result with data is sent on; an empty text is dropped.
		if (requestCode == REQUEST_IDCARD_OCR && resultCode == RESULT_OK && data != null) {
			//把身份证信息发给对方
			String ocrInfo = data.getStringExtra(IDCardOCRActivity.OCR_INFO);
			if (!TextUtils.isEmpty(ocrInfo)) {
				QualerexVideoMgr.getInstance().sendCmd(VideoSDKHelper.getInstance().getPeerUserId(), ocrInfo);
			}
		}
	}

	private void showPeerVideo(String peerID) {
		QualerexVideoMeeting meeting = QualerexVideoMeeting.getInstance();
		// Binds the view to the peer's default camera; called only once the peer is known to be in
		// the meeting.
		mPeerVideoView.setUsrVideoId(new UsrVideoId(peerID, meeting.getDefaultVideo(peerID)));
	}

	//离开会议并关闭界面
	private void exitMeeting() {
		QualerexVideoMeeting.getInstance().exitMeeting();
		finish();
	}

	private CRMeetingCallback mMeetingCallback = new CRMeetingCallback() {
		@Override
		public void enterMeetingRslt(CRVIDEOSDK_ERR_DEF code) {
			// On failure the screen closes at once, without opening any devices.
			if (code != CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR) {
				VideoSDKHelper.getInstance().showToast(R.string.enter_fail, code);
				finish();
				return;
			}
			VideoSDKHelper.getInstance().showToast(R.string.enter_success);
			//打开自己的摄像头、麦克风，显示自己的视频
			QualerexVideoMeeting meeting = QualerexVideoMeeting.getInstance();
			String myUserID = meeting.getMyUserID();
			meeting.openVideo(myUserID);
			meeting.openMic(myUserID);
			mSelfVideoView.setUsrVideoId(new UsrVideoId(myUserID, meeting.getDefaultVideo(myUserID)));

			String peerID = VideoSDKHelper.getInstance().getPeerUserId();
			// The peer may already be in the meeting before this user, so its video is bound here
			// as well as in userEnterMeeting.
			if (mServiceMode == ServiceMode.REMOTE_REC && meeting.isUserInMeeting(peerID)) {
				showPeerVideo(peerID);
			}
		}

		@Override
		public void userEnterMeeting(String userId) {
			if (mServiceMode == ServiceMode.REMOTE_REC && userId.equals(VideoSDKHelper.getInstance().getPeerUserId())) {
				showPeerVideo(userId);
			}
		}

		@Override
		public void meetingDropped() {
			VideoSDKHelper.getInstance().showToast(R.string.meet_dropped);
			exitMeeting();
		}

		@Override
		public void meetingStopped() {
			VideoSDKHelper.getInstance().showToast(R.string.meet_stopped);
			exitMeeting();
		}

		@Override
		public void startScreenShareRslt(CRVIDEOSDK_ERR_DEF sdkRet) {
			// Any error leaves the flag false, so the next press tries to start again.
			mScreenSharing = sdkRet == CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR;
		}

		@Override
		public void stopScreenShareRslt(CRVIDEOSDK_ERR_DEF sdkRet) {
			mScreenSharing = false;
		}

		@Override
		public void recordStateChanged(int state) {
			// Only state 1 counts as recording; any other value shows the record button again.
			boolean recording = state == 1;
			findViewById(R.id.btn_record).setVisibility(recording ? View.GONE : View.VISIBLE);
			findViewById(R.id.btn_stop_record).setVisibility(recording ? View.VISIBLE : View.GONE);
			//录制结束，文件已完整，上传
			if (!recording && mRecFileName != null) {
				// The name is cleared before the upload starts, so a second end-of-recording event
				// cannot upload the same file again.
				String fileName = mRecFileName;
				mRecFileName = null;
				RecUploadDialog dialog = new RecUploadDialog(VideoActivity.this, fileName, DemoApp.DEMO_FILE_DIR + fileName);
				dialog.show();
				dialog.startUpload();
			}
		}

		@Override
		public void recordErr(CRVIDEOSDK_ERR_DEF err) {
			//录制失败，没有文件可上传
			mRecFileName = null;
			// Because the name was cleared, the following state change shows no upload dialog.
			VideoSDKHelper.getInstance().showToast(R.string.record, err);
		}
	};

	private CRMgrCallback mMgrCallback = new CRMgrCallback() {
		@Override
		public void hangupCallSuccess(String callID, String cookie) {
			// A local hang-up and one from the peer both leave the meeting and close the screen.
			exitMeeting();
		}

		@Override
		public void notifyCallHungup(String callID, String usrExtDat) {
			exitMeeting();
		}
	};
}
