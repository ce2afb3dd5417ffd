/*
 * Drives a login-then-queue screen for a video SDK. The login button reads stored credentials and
 * calls the manager's login. The login callback, registered in onCreate, records the outcome in
 * the login flag and on success runs loginAfter, which registers the queue and call-in callbacks
 * and initialises queue data. Once queue data arrives, the queue callback reopens a pending queue
 * dialog or an active video session, while the call-in callback accepts incoming calls at once;
 * both paths open the video screen through enterVideo. onDestroy unregisters all three callbacks.
 */
package com.app.demo;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.qualerex.cloudroomvideosdk.CRMgrCallback;
import com.qualerex.cloudroomvideosdk.CRQueueCallback;
import com.qualerex.cloudroomvideosdk.QualerexQueue;
import com.qualerex.cloudroomvideosdk.QualerexVideoMgr;
import com.qualerex.cloudroomvideosdk.QualerexVideoSDK;
import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.LoginDat;
import com.qualerex.cloudroomvideosdk.model.MeetInfo;
import com.qualerex.cloudroomvideosdk.model.QueueInfo;
import com.qualerex.cloudroomvideosdk.model.QueueStatus;
import com.qualerex.cloudroomvideosdk.model.QueuingInfo;
import com.qualerex.cloudroomvideosdk.model.VideoSessionInfo;
import com.example.main.BusinessPrepareActivity;
import com.example.main.SettingActivity;
import com.example.main.VideoActivity;
import com.examples.common.QueuingDialog;
import com.examples.common.VideoSDKHelper;
import com.examples.tool.CRLog;
import com.dorralin.app.R;

public class MainActivity2 extends Activity {
	private final static String TAG = "MainActivity2";
	private Button mLoginBtn = null;
	/**
	 * Set by mLoginCallback: true on loginSuccess, false on loginFail; the self-help button
	 * refuses to proceed while it is false.
	 */
	private boolean login = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main2);

		mLoginBtn = (Button) findViewById(R.id.btn_login);
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 单击登陆按钮
				doLogin();
			}
		});

		findViewById(R.id.btn_help_your_self).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a successful login this only shows a toast; otherwise the first entry of
				// the helper's queue list goes to the prepare screen with the self-help recording
				// mode.
				if (!login) {
					Toast.makeText(MainActivity2.this, "请先登录", Toast.LENGTH_SHORT).show();
					return;
				}
				QueueInfo info = VideoSDKHelper.getInstance().getQueueInfos().get(0);
				startBusinessPrepare(VideoActivity.ServiceMode.SELFHELP_REC,info);
				
			}
		});

		findViewById(R.id.btn_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity2.this, SettingActivity.class));
			}
		});

		// 注册CRMgrCallback回调
		QualerexVideoMgr.getInstance().registerCallback(mLoginCallback);

	}
	
	/**
	 * Runs after each login success from mLoginCallback; the queue and manager callbacks are
	 * registered before initQueue so that initQueueDatRslt has a listener, then log reporting
	 * starts under the logged-in user ID.
	 */
	public void loginAfter() {
		// 注册CRQueueCallback回调
		QualerexQueue.getInstance().registerCallback(mQueueCallback);
		// 注册CRMgrCallback回调
		QualerexVideoMgr.getInstance().registerCallback(mMgrCallback);
		
		
		// 初始化业务数据
		QualerexQueue.getInstance().initQueue("");
		
		// 启动日志收集
		String myUserID = VideoSDKHelper.getInstance().getLoginUserID();
		// An empty user ID is logged and the activity is asked to finish.
		if (TextUtils.isEmpty(myUserID)) {
			Log.w(TAG, "LoginUserID is null");
			finish();
		}
		QualerexVideoSDK.getInstance().startLogReport(myUserID, "logserver.qualerex.com:12005");

	}
	
	/**
	 * Mode and queue reach BusinessPrepareActivity through its static fields rather than intent
	 * extras, so they stay set until the next call overwrites them.
	 */
	private void startBusinessPrepare(VideoActivity.ServiceMode serviceMode, QueueInfo info) {
		BusinessPrepareActivity.mServiceQueueInfo = info;
		BusinessPrepareActivity.mServiceMode = serviceMode;
		Intent intent = new Intent(this, BusinessPrepareActivity.class);
		startActivity(intent);
	}	

	@Override
	protected void onResume() {
		super.onResume();
		// 刷新队列情况
		QualerexQueue.getInstance().refreshAllQueueStatus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All three callbacks are unregistered here, including mMgrCallback and mQueueCallback,
		// which are registered only once loginAfter has run.
		QualerexVideoMgr.getInstance().unregisterCallback(mLoginCallback);
		QualerexVideoMgr.getInstance().unregisterCallback(mMgrCallback);
		QualerexQueue.getInstance().unregisterCallback(mQueueCallback);
	}

	/**
	 * Registered in onCreate so it is in place before the first login click; success and failure
	 * both re-enable the button that doLogin disabled.
	 */
	private CRMgrCallback mLoginCallback = new CRMgrCallback() {
		@Override
		public void loginFail(CRVIDEOSDK_ERR_DEF sdkErr, String cookie) {
			login = false;
			mLoginBtn.setClickable(true);
			mLoginBtn.setEnabled(true);
			VideoSDKHelper.getInstance().showToast(R.string.login_fail, sdkErr);
			if (sdkErr == CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_LOGINSTATE_ERROR) {
				// 登录状态错误,强制退出登录
				QualerexVideoMgr.getInstance().logout();
			}
		}

		@Override
		public void loginSuccess(String usrID, String cookie) {
			login = true;
			CRLog.debug(TAG, "onLoginSuccess");
			mLoginBtn.setClickable(true);
			mLoginBtn.setEnabled(true);
			// 获取会议列表
			QualerexVideoMgr.getInstance().getMeetings();
			VideoSDKHelper.getInstance().showToast(R.string.login_success);
			// loginAfter runs on every success, so each successful login calls registerCallback
			// for the queue and manager callbacks again.
			loginAfter();
		}

	};
	
	/** 掉线及呼入回调 */
	private CRMgrCallback mMgrCallback = new CRMgrCallback() {

		/**
		 * 通知客户端被踢掉线。
		 * 
		 * @param sdkErr
		 *            掉线原因
		 */
		@Override
		public void lineOff(CRVIDEOSDK_ERR_DEF sdkErr) {
			// 提示掉线并关闭界面
			VideoSDKHelper.getInstance().showToast("掉线", sdkErr);
			// A dropped connection closes this screen after the toast.
			finish();
		}


		// Accepts each incoming call without asking, stores the call and caller IDs in the helper
		// for the video screen, and joins the call's meeting in remote recording mode.
		@Override
		public void notifyCallIn(String callID, MeetInfo meetInfo,String callerID, String userExtDat) {
			VideoSDKHelper.getInstance().showToast(R.string.call_in);
			// 直接同意对方的呼叫
			QualerexVideoMgr.getInstance().acceptCall(callID, meetInfo,"");
			VideoSDKHelper.getInstance().setCallId(callID);
			VideoSDKHelper.getInstance().setPeerUserId(callerID);
			enterVideo(VideoActivity.ServiceMode.REMOTE_REC,meetInfo.ID,meetInfo.pswd);
		}


	};

	/** 排队回调 */
	private CRQueueCallback mQueueCallback = new CRQueueCallback() {

		// Receives the result of initQueue from loginAfter; errCode is not checked, and queue and
		// session state are read directly from the queue singleton.
		@Override
		public void initQueueDatRslt(CRVIDEOSDK_ERR_DEF errCode, String cookie) {
			
			// A queue ID above zero means the client is still queued, so the queuing dialog is
			// reopened; for example queID 3 shows the dialog and queID 0 does not.
			QueuingInfo queuingInfo = QualerexQueue.getInstance().getQueuingInfo();
			//判断客户端是否正在排队
			if (queuingInfo != null && queuingInfo.queID >0) {
				QueuingDialog dialog = new QueuingDialog(MainActivity2.this, queuingInfo);
				dialog.show();
			}
			
			// A session counts as active only with a positive meeting ID and a non-empty call ID;
			// in that case the call and peer IDs are restored and the same meeting is reopened,
			// while meetingID 0 or an empty callID skips this.
			VideoSessionInfo sessionInfo = QualerexQueue.getInstance().getSessionInfo();
			//判断客户端是否正在视频会话
			if (sessionInfo != null && sessionInfo.meetingID>0 && !TextUtils.isEmpty(sessionInfo.callID)) {
				VideoSDKHelper.getInstance().showToast(R.string.restore_session);
				VideoSDKHelper.getInstance().setCallId(sessionInfo.callID);
				VideoSDKHelper.getInstance().setPeerUserId(sessionInfo.peerID);
				enterVideo(VideoActivity.ServiceMode.REMOTE_REC,sessionInfo.meetingID,sessionInfo.meetingPswd);
			}
		}

		@Override
		public void startQueuingRslt(CRVIDEOSDK_ERR_DEF errCode, String cookie) {
			// Only a no-error result shows the queuing dialog with the current queuing info; any
			// other code shows the failure toast with that code.
			if (errCode == CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR) {
				QueuingInfo queuingInfo = QualerexQueue.getInstance().getQueuingInfo();
				QueuingDialog dialog = new QueuingDialog(MainActivity2.this, queuingInfo);
				dialog.show();
			} else {
				VideoSDKHelper.getInstance().showToast(R.string.queue_fail,errCode);
			}
		}

		@Override
		public void queueStatusChanged(QueueStatus queStatus) {
		}

	};

	/**
	 * The mode goes through VideoActivity's static field, while the meeting ID and password travel
	 * as the "meetID" and "password" extras.
	 */
	private void enterVideo(VideoActivity.ServiceMode serviceMode,int meetID,String meetPswd) {
		Intent intent = new Intent(this, VideoActivity.class);
		VideoActivity.mServiceMode = serviceMode;
		intent.putExtra("meetID", meetID);
		intent.putExtra("password", meetPswd);
		startActivity(intent);
	}

	/** 读取登录参数，开始登录 */
	private void doLogin() {
		// Stored values fall back to built-in defaults when absent and the nickname is fixed, so
		// only stored empty strings trip the checks below, which run in order server, account,
		// password, nickname and report just the first empty one.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	
		// 获取登陆参数
		String server = sharedPreferences.getString("server", "www.qualerex.com");
		String authAccount = sharedPreferences.getString("account", "demo@mail.example");
		String authPswd = sharedPreferences.getString("password", SettingActivity.DEFAULT_PSWD);
		String nickName = "abc";

		// 判断登录参数是否有效
		if (TextUtils.isEmpty(server)) {
			VideoSDKHelper.getInstance().showToast(R.string.null_server);
		} else if (TextUtils.isEmpty(authAccount)) {
			VideoSDKHelper.getInstance().showToast(R.string.null_account);
		} else if (TextUtils.isEmpty(authPswd)) {
			VideoSDKHelper.getInstance().showToast(R.string.null_pswd);
		} else if (TextUtils.isEmpty(nickName)) {
			VideoSDKHelper.getInstance().showToast(R.string.null_nickname);
		} else {
			// The nickname serves as both nickName and privAcnt; the button stays disabled until
			// mLoginCallback reports success or failure.
			doLogin(server, authAccount, authPswd, nickName, nickName); // 启动登录操作
			mLoginBtn.setClickable(false);
			mLoginBtn.setEnabled(false);
		}
	}

	/** 开始登录 */
	private void doLogin(String server, String authAcnt, String authPswd, String nickName, String privAcnt) {
		// The server address goes to the SDK before login is called; the outcome arrives in
		// mLoginCallback's loginSuccess or loginFail.
		QualerexVideoSDK.getInstance().setServerAddr(server);

		LoginDat loginDat = new LoginDat();
		loginDat.nickName = nickName;
		loginDat.privAcnt = privAcnt;
		loginDat.authAcnt = authAcnt;
		loginDat.authPswd = authPswd;

		QualerexVideoMgr.getInstance().login(loginDat);
	}
}
