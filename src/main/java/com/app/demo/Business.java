/*
 * Connects calls answered through a Cordova CallbackContext to a video SDK. The constructor
 * registers the login callback, doLogin reads server, account and password from the default
 * SharedPreferences and starts an asynchronous login, and the login callback answers the stored
 * context and sets the login flag. A successful login runs loginAfter, which registers queue and
 * manager callbacks that show queuing dialogs, accept incoming calls and open VideoActivity.
 * helpYourSelf works only after login, copying its arguments into the static helpBean before
 * opening BusinessPrepareActivity.
 */
package com.app.demo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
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

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class Business {

    private static final String TAG = "MainActivity2";
    /**
     * Shared by all instances and refilled by each parseHelpArgs call.
     */
    public static HelpBean helpBean = new HelpBean();
    /**
     * Static, so shared by all instances: doLogin and helpYourSelf replace it, and an earlier
     * caller is no longer answered by the login callbacks.
     */
    public static CallbackContext callbackContext;
    public boolean login = false;
    private Context context;

    public Business(Context context) {
        this.context = context;
        // Field initialisers run before this body, so mLoginCallback is already set; it keeps
        // receiving results until onDestroy removes it.
        QualerexVideoMgr.getInstance().registerCallback(mLoginCallback);
    }

    public void helpYourSelf(CallbackContext callbackContext, JSONArray args) {
        // Without a successful login the given context gets an error and is not stored.
        if (!login) {
            Toast.makeText(context, "", Toast.LENGTH_SHORT).show();
            callbackContext.error("请先登录");
        } else {
            Business.callbackContext = callbackContext;
            parseHelpArgs(args);
            // Needs at least one queue info; only the first is used.
            QueueInfo info = VideoSDKHelper.getInstance().getQueueInfos().get(0);
            startBusinessPrepare(VideoActivity.ServiceMode.SELFHELP_REC, info);
        }
    }

    private void parseHelpArgs(JSONArray args) {
        try {
            Log.e(TAG, "resolution: " + args.length());
            // Each element overwrites the same helpBean fields, so the last element wins.
            // optString gives an empty string for a missing key, but a missing params object makes
            // optJSONObject return null and the next call throws; the catch then ends parsing,
            // keeping fields set so far.
            for (int i = 0; i < args.length(); i++) {
                JSONObject jsonObject = args.getJSONObject(i);
                helpBean.url = jsonObject.optString("url");
                helpBean.access_token = jsonObject.optString("access_token");
                JSONObject params = jsonObject.optJSONObject("params");
                helpBean.params.user_id = params.optString("user_id");
                helpBean.params.source_type = params.optString("source_type");
                helpBean.params.pkvalue = params.optString("pkvalue");
                Log.e(TAG, "resolution: " + helpBean.params);
            }
        } catch (Exception e) {

        }
    }

    private CRMgrCallback mLoginCallback = new CRMgrCallback() {
        @Override
        public void loginFail(CRVIDEOSDK_ERR_DEF err, String cookie) {
            // Null until doLogin or helpYourSelf has stored a context.
            if (callbackContext != null) {
                callbackContext.error("loginQualeRex error!");
            }
            login = false;
            VideoSDKHelper.getInstance().showToast(R.string.login_fail, err);
            // Only a login-state error triggers logout; other errors just clear the flag and
            // toast.
            if (err == CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_LOGINSTATE_ERROR) {
                QualerexVideoMgr.getInstance().logout();
            }
        }

        @Override
        public void loginSuccess(String userID, String cookie) {
            if (callbackContext != null) {
                callbackContext.success(userID);
            }
            login = true;

            CRLog.debug(TAG, "onLoginSuccess");
            QualerexVideoMgr.getInstance().getMeetings();
            VideoSDKHelper.getInstance().showToast(R.string.login_success);
            // loginAfter runs again on every successful login.
            loginAfter();
        }

    };

    public void loginAfter() {
        QualerexQueue.getInstance().registerCallback(mQueueCallback);
        QualerexVideoMgr.getInstance().registerCallback(mMgrCallback);
        // Registering mQueueCallback first lets it receive initQueueDatRslt for this call.
        QualerexQueue.getInstance().initQueue("");
        //开启上传CR服务器log日志。
        String myUserID = VideoSDKHelper.getInstance().getLoginUserID();
        // An empty user id only logs a warning; log reporting starts anyway.
        if (TextUtils.isEmpty(myUserID)) {
            Log.w(TAG, "LoginUserID is null");
        }
        QualerexVideoSDK.getInstance().startLogReport(myUserID, "logserver.qualerex.com:12005");
    }

    private void startBusinessPrepare(VideoActivity.ServiceMode serviceMode, QueueInfo queueInfo) {
        // Queue info and mode are handed over through static fields set before the activity
        // starts, not through the intent.
        BusinessPrepareActivity.mServiceQueueInfo = queueInfo;
        BusinessPrepareActivity.mServiceMode = serviceMode;
        Intent intent = new Intent(context, BusinessPrepareActivity.class);
        context.startActivity(intent);
    }

    /**
     * These are not Activity overrides; the owner must call onResume and onDestroy itself to
     * refresh queue status and remove all three callbacks.
     */
    protected void onResume() {
        QualerexQueue.getInstance().refreshAllQueueStatus();
    }

    protected void onDestroy() {
        QualerexVideoMgr.getInstance().unregisterCallback(mLoginCallback);
        QualerexVideoMgr.getInstance().unregisterCallback(mMgrCallback);
        QualerexQueue.getInstance().unregisterCallback(mQueueCallback);
    }

    private CRMgrCallback mMgrCallback = new CRMgrCallback() {
        @Override
        public void lineOff(CRVIDEOSDK_ERR_DEF reason) {
            VideoSDKHelper.getInstance().showToast("", reason);
        }

        @Override
        public void notifyCallIn(String callID, MeetInfo meetInfo, String inviterID, String userExtDat) {
            VideoSDKHelper.getInstance().showToast(R.string.call_in);
            // Every incoming call is accepted without asking; call id and inviter are stored
            // before the video screen opens in REMOTE_REC mode.
            QualerexVideoMgr.getInstance().acceptCall(callID, meetInfo, "");
            VideoSDKHelper.getInstance().setCallId(callID);
            VideoSDKHelper.getInstance().setPeerUserId(inviterID);

            // 收到来电时直接进入会议
            enterVideo(VideoActivity.ServiceMode.REMOTE_REC, meetInfo.ID, meetInfo.pswd);
        }

    };

    private CRQueueCallback mQueueCallback = new CRQueueCallback() {
        @Override
        public void startQueuingRslt(CRVIDEOSDK_ERR_DEF err, String cookie) {
            // Success shows a QueuingDialog with the current queuing info; failure shows a toast
            // with the error.
            if (err == CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR) {
                QueuingInfo queuingInfo = QualerexQueue.getInstance().getQueuingInfo();
                QueuingDialog queuingDialog = new QueuingDialog(context, queuingInfo);
                queuingDialog.show();

            } else {
                VideoSDKHelper.getInstance().showToast(R.string.queue_fail, err);
            }
        }

        @Override
        public void queueStatusChanged(QueueStatus qstatus) {

        }

        @Override
        public void initQueueDatRslt(CRVIDEOSDK_ERR_DEF err, String cookie) {
            // err is not checked. A positive queID shows its queuing dialog again; a meeting id
            // above 0 with a non-empty callID restores that session by reopening the video screen.
            QueuingInfo queuingInfo = QualerexQueue.getInstance().getQueuingInfo();
            if (null != queuingInfo && queuingInfo.queID > 0) {
                QueuingDialog queuingDialog = new QueuingDialog(context, queuingInfo);
                queuingDialog.show();
            }

            VideoSessionInfo sessionInfo = QualerexQueue.getInstance().getSessionInfo();
            if (null != sessionInfo && sessionInfo.meetingID > 0 && !TextUtils.isEmpty(sessionInfo.callID)) {
                VideoSDKHelper.getInstance().showToast(R.string.restore_session);
                VideoSDKHelper.getInstance().setCallId(sessionInfo.callID);
                VideoSDKHelper.getInstance().setPeerUserId(sessionInfo.peerID);

                enterVideo(VideoActivity.ServiceMode.REMOTE_REC, sessionInfo.meetingID, sessionInfo.meetingPswd);
            }
        }

    };

    /**
     * 进入视频通话
     */
    private void enterVideo(VideoActivity.ServiceMode serviceMode, int meetID, String meetPswd) {
        Intent intent = new Intent(context, VideoActivity.class);
        // The mode goes through a static field set before startActivity; meeting id and password
        // travel as intent extras.
        VideoActivity.mServiceMode = serviceMode;
        intent.putExtra("meetID", meetID);
        intent.putExtra("password", meetPswd);
        context.startActivity(intent);
    }

    /**
     * 登录
     *
     * @param nickname 登录昵称
     */
    public void doLogin(String nickname, CallbackContext callbackContext) {
        Business.callbackContext = callbackContext;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing preferences fall back to a default server, an empty account and
        // SettingActivity.DEFAULT_PSWD, so the account check fails until an account is saved.
        String server = sp.getString("server", "www.qualerex.com"); //地址
        String account = sp.getString("account", "");
        String password = sp.getString("password", SettingActivity.DEFAULT_PSWD);
        // Checks run in order server, account, password, nickname; the first empty one shows its
        // toast and falls through to callBackFail, while a complete set returns after starting
        // login.
        if (TextUtils.isEmpty(server)) {
            VideoSDKHelper.getInstance().showToast(R.string.null_server);
        } else if (TextUtils.isEmpty(account)) {
            VideoSDKHelper.getInstance().showToast(R.string.null_account);
        } else if (TextUtils.isEmpty(password)) {
            VideoSDKHelper.getInstance().showToast(R.string.null_pswd);
        } else if (TextUtils.isEmpty(nickname)) {
            VideoSDKHelper.getInstance().showToast(R.string.null_nickname);
        } else {
            // The nickname is passed again as privAcnt.
            doLogin(server, account, password, nickname, nickname);
            return;
        }
        callBackFail("loginQualeRex error!");
    }

    private void doLogin(String server, String account, String pswd, String nickname, String privAcnt) {
        // The result arrives later in mLoginCallback, not as a return value.
        QualerexVideoSDK.getInstance().setServerAddr(server);

        LoginDat loginDat = new LoginDat();
        loginDat.nickName = nickname;
        loginDat.privAcnt = privAcnt;
        loginDat.authAcnt = account;
        loginDat.authPswd = pswd;
        QualerexVideoMgr.getInstance().login(loginDat);
    }

    public static void callBackSuccess() {

    }

    public static void callBackFail(String error) {
        // With no stored context the error is dropped.
        if (callbackContext != null) {
            callbackContext.error(error);
        }
    }
}
