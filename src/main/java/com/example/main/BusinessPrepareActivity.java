/*
 * Shows the preparation screen for one service queue. It registers a meeting-manager callback,
 * asks for runtime permissions when needed, and then asks the SDK to create a meeting, passing TAG
 * as the cookie. The callback answers only to that cookie. It stores the meeting info, updates the
 * progress bar and text, and reports the result to Business. On success it opens VideoActivity
 * with the meeting ID and password and finishes this screen. The caller must set the static
 * mServiceQueueInfo before starting the screen, because onCreate reads its name straight away.
 */
package com.example.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.demo.Business;
import com.app.demo.PermissionUtils;
import com.qualerex.cloudroomvideosdk.CRMgrCallback;
import com.qualerex.cloudroomvideosdk.QualerexVideoMgr;
import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.MeetInfo;
import com.qualerex.cloudroomvideosdk.model.QueueInfo;
import com.dorralin.app.R;

/**
 * 
 * 业务准备界面
 * 
 * 业务准备工作：
 * 申请会议
 *
 */
public class BusinessPrepareActivity extends Activity {
	private static final String TAG = "BusinessPrepareActivity";
	
	//业务模式
	public static VideoActivity.ServiceMode mServiceMode = VideoActivity.ServiceMode.SELFHELP_REC;
	//业务排队队列的信息
	public static QueueInfo mServiceQueueInfo = null;
	//准备 - 申请业务的进度条
	private ProgressBar mPreparePB = null;
	//准备 - 申请业务的信息提示控件
	private TextView mPrepareTV = null;
	//会议号信息
	private MeetInfo mMeetInfo = null;

    /**
     * Runtime permissions for phone state, camera, storage and microphone, checked together on
     * Android 6.0 and later.
     */
    private String[] permissionList = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_business_prepare);

		mPreparePB = (ProgressBar)findViewById(R.id.pb_prepare);
		mPrepareTV = (TextView)findViewById(R.id.tv_prepare);
		mPrepareTV.setText(getString(R.string.business_preparing, mServiceQueueInfo.name));
		
		//注册云屋视频会议的回调接口
		QualerexVideoMgr.getInstance().registerCallback(mMgrCallback);

        // On Android 6.0 and later, if the permission check returns true, the permissions are
        // requested with request code 100 and preparation waits for onRequestPermissionsResult;
        // older versions create the meeting at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PermissionUtils.checkSelfPermission(this, permissionList)) {
                PermissionUtils.checkPermissions(this, 100, permissionList);
            } else {
                //准备业务
                startPrepare();
            }
        }else{
            startPrepare();
        }


	}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The meeting is created only when checkSelfResult accepts the grant results; otherwise
        // the screen stays on the preparing text.
        if (PermissionUtils.checkSelfResult(grantResults)) {
            //准备业务
            startPrepare();
        }
    }

	//准备业务
	private void startPrepare(){
		//创建会议，"自助业务"
		QualerexVideoMgr.getInstance().createMeeting("self service", false, TAG);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		//注销云屋视频会议的回调接口
		QualerexVideoMgr.getInstance().unregisterCallback(mMgrCallback);
	}
	
	public void onViewClick(View v) {
		int vID = v.getId();
		if( vID == R.id.btn_cancel_prepare ) {
			cancelPrepare();
		}else if( vID == R.id.btn_start_business ) {
			jump();
		}
	}

	//取消准备业务
	private void cancelPrepare(){
		//当前自助界面结束
		finish();
	}
	
	//创建会议成功
	private void prepareSuccess(){
		// Moves on only with a real meeting: a null info or an ID of zero or below leaves the
		// screen unchanged.
		if( mMeetInfo == null || mMeetInfo.ID <= 0 ) return;
		
		//更改排队信息
		mPreparePB.setProgress(mPreparePB.getMax());
		mPrepareTV.setText(getString(R.string.business_prepare_success, mServiceQueueInfo.name));
		
		//打开视频会议视频界面
		jump();
	}
	
	//打开视频会议视频界面
	private void jump() {
		//会议尚未创建成功时不跳转
		if( mMeetInfo == null ) return;
		// The start button also ends up here, but the guard above makes it do nothing until
		// createMeetingSuccess has stored the meeting info.
		Intent intent = new Intent(BusinessPrepareActivity.this, VideoActivity.class);
		//重置共享变量
		//业务类型
		VideoActivity.mServiceMode = mServiceMode;
		//会议号信息
		intent.putExtra("meetID", mMeetInfo.ID);
		intent.putExtra("password", mMeetInfo.pswd);
		startActivity(intent);
		// Finishing here keeps the back button from returning to a screen that would create a
		// second meeting.
		finish();
	}
	
	//创建会议失败
	private void prepareFail(){
		mPrepareTV.setText(getString(R.string.business_prepare_fail, mServiceQueueInfo.name));
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so results are not delivered after the
	 * screen is gone.
	 */
	private CRMgrCallback mMgrCallback = new CRMgrCallback() {
		
		@Override
		public void lineOff(CRVIDEOSDK_ERR_DEF sdkErr) {
			//掉线了，则任何业务都取消
			cancelPrepare();
		}
		
		@Override
		public void createMeetingSuccess(MeetInfo meetInfo, String cookie) {
			// The cookie is the one passed to createMeeting, so results of meetings created
			// elsewhere with another cookie are ignored.
			if( TAG.equals(cookie) ) {
				mMeetInfo = meetInfo;
				prepareSuccess();
				
				//返回给Business对象创建会议成功的消息
				Business.callBackSuccess();
			}
		}
		
		@Override
		public void createMeetingFail(CRVIDEOSDK_ERR_DEF sdkErr, String cookie) {
			if( TAG.equals(cookie) ) {
				// Clearing the info keeps the start button inert after a failure.
				mMeetInfo = null;
				prepareFail();
				//返回给Business对象创建会议失败的消息
				Business.callBackFail(cookie);
			}
		}
	};
}
