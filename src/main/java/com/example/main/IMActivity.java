/*
 * Shows the meeting's chat messages in a list and sends typed text into the meeting. The adapter
 * wraps the message list held by VideoSDKHelper, so the incoming-message callback only asks it to
 * redraw. Callbacks for the meeting and the call manager are registered in onCreate and removed in
 * onDestroy. A stopped or dropped meeting, or a hung-up call, closes the screen.
 */
package com.example.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualerex.cloudroomvideosdk.CRMeetingCallback;
import com.qualerex.cloudroomvideosdk.CRMgrCallback;
import com.qualerex.cloudroomvideosdk.QualerexVideoMeeting;
import com.qualerex.cloudroomvideosdk.QualerexVideoMgr;
import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.tool.AndroidTool;
import com.examples.common.IMmsg;
import com.examples.common.VideoSDKHelper;
import com.examples.tool.CRLog;
import com.dorralin.app.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressLint({ "NewApi", "SimpleDateFormat" })
public class IMActivity extends BaseActivity {

	private static final String TAG = "IMActivity";

	// Shared formatter, so only the time of day is shown after each sender ID.
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"HH:mm:ss");

	private CRMeetingCallback mMeetingCallback = new CRMeetingCallback() {

		// The handler does not add the message itself; it only refreshes rows from the shared list
		// the adapter wraps.
		@Override
		public void notifyIMmsg(String fromUserId, String text, int sendTime) {
			mIMAdapter.notifyDataSetChanged();
		}

		@Override
		public void meetingStopped() {
			finish();
		}

		@Override
		public void meetingDropped() {
			finish();
		}

		// Only logs the outcome; a failed send shows nothing to the user, and sendMsg has already
		// cleared the input.
		@Override
		public void sendIMmsgRlst(String taskId, CRVIDEOSDK_ERR_DEF sdkErr,
				String cookie) {
			if (sdkErr != CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR) {
				CRLog.debug(TAG, "sendIMmsg fail, taskID:" + taskId
						+ " sdkErr:" + sdkErr);
				return;
			}
			CRLog.debug(TAG, "sendIMmsg success, taskID:" + taskId);
		}

	};

	private CRMgrCallback mMgrCallback = new CRMgrCallback() {

		@Override
		public void hangupCallSuccess(String callId, String cookie) {
			finish();
		}

		@Override
		public void notifyCallHungup(String callId, String usrExtDat) {
			finish();
		}

	};

	// 界面布局
	private ListView mIMListView = null;
	private EditText mSendET = null;

	private IMAdapter mIMAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_im);

		mSendET = (EditText) findViewById(R.id.et_send);
		mIMListView = (ListView) findViewById(R.id.lv_im);

		mIMAdapter = new IMAdapter(this, R.layout.layout_immsg_item,
				VideoSDKHelper.getInstance().getIMmsgList());
		mIMListView.setAdapter(mIMAdapter);

		QualerexVideoMeeting.getInstance().registerCallback(mMeetingCallback);

		QualerexVideoMgr.getInstance().registerCallback(mMgrCallback);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		QualerexVideoMeeting.getInstance().unregisterCallback(mMeetingCallback);

		QualerexVideoMgr.getInstance().unregisterCallback(mMgrCallback);
	}

	public void onViewClick(View v) {
		int vID = v.getId();
		if (vID == R.id.titlebar_iv_left) {
			finish();
		} else if (vID == R.id.btn_send) {
			sendMsg();
		}
	}

	// Empty text shows a toast and sends nothing. Otherwise the field is cleared right after the
	// call, without waiting for sendIMmsgRlst.
	private void sendMsg() {
		String text = mSendET.getEditableText().toString();
		if (TextUtils.isEmpty(text)) {
			VideoSDKHelper.getInstance().showToast(R.string.send_null);
			return;
		}

		QualerexVideoMeeting.getInstance().sendIMmsg(text, "");

		mSendET.setText("");
	}

	@SuppressLint("InflateParams")
	private class IMAdapter extends ArrayAdapter<IMmsg> {

		public IMAdapter(Context context, int textViewResourceId,
				List<IMmsg> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; otherwise a new one is inflated without a parent.
			if (null == convertView) {
				convertView = getLayoutInflater().inflate(
						R.layout.layout_immsg_item, null);
			}

			IMmsg info = getItem(position);

			updateItemView(convertView, info);

			return convertView;
		}

		/**
		 * Refreshes one row in place only if it is on screen. The child index is the position
		 * minus the first visible position, e.g. first 5 and position 7 give child 2. Rows off
		 * screen are bound again by getView when scrolled in.
		 */
		public void updateItemView(int position, IMmsg info) {
			int first = mIMListView.getFirstVisiblePosition();
			int last = mIMListView.getLastVisiblePosition();

			if (position < first || position > last) {
				// not visible
				return;
			}

			View view = mIMListView.getChildAt(position - first);
			updateItemView(view, info);
		}

		/**
		 * Mirrors the row for the local user's own messages: avatar on the right, name and bubble
		 * to its left, and an 80 dp left margin. Others' messages get the opposite layout. Each
		 * rule is removed before being set, because recycled rows keep the rules of their previous
		 * message.
		 */
		public void updateItemView(View convertView, IMmsg info) {
			String myUserId = QualerexVideoMeeting.getInstance().getMyUserID();
			boolean isMyIMMsg = myUserId.equals(info.fromUserID);

			ImageView headIV = (ImageView) convertView
					.findViewById(R.id.iv_head);

			TextView nameTV = (TextView) convertView
					.findViewById(R.id.tv_name_time);

			TextView msgTV = (TextView) convertView
					.findViewById(R.id.tv_msg_text);

			RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) headIV
					.getLayoutParams();
			param.removeRule(isMyIMMsg ? RelativeLayout.ALIGN_PARENT_LEFT
					: RelativeLayout.ALIGN_PARENT_RIGHT);
			param.addRule(isMyIMMsg ? RelativeLayout.ALIGN_PARENT_RIGHT
					: RelativeLayout.ALIGN_PARENT_LEFT);
			headIV.setLayoutParams(param);

			param = (RelativeLayout.LayoutParams) nameTV.getLayoutParams();
			param.removeRule(RelativeLayout.RIGHT_OF);
			param.removeRule(RelativeLayout.LEFT_OF);
			param.addRule(isMyIMMsg ? RelativeLayout.LEFT_OF
					: RelativeLayout.RIGHT_OF, R.id.iv_head);
			nameTV.setLayoutParams(param);

			param = (RelativeLayout.LayoutParams) msgTV.getLayoutParams();
			param.removeRule(RelativeLayout.RIGHT_OF);
			param.removeRule(RelativeLayout.LEFT_OF);
			param.addRule(isMyIMMsg ? RelativeLayout.LEFT_OF
					: RelativeLayout.RIGHT_OF, R.id.iv_head);
			param.addRule(RelativeLayout.BELOW, R.id.tv_name_time);
			if (isMyIMMsg) {
				param.rightMargin = 0;
				param.leftMargin = AndroidTool.dip2px(getContext(), 80);
			} else {
				param.leftMargin = 0;
				param.rightMargin = AndroidTool.dip2px(getContext(), 80);
			}
			msgTV.setBackgroundResource(isMyIMMsg ? R.drawable.immsg_self_bg
					: R.drawable.immsg_user_bg);
			msgTV.setLayoutParams(param);
			msgTV.setText(info.text);

			Date date = new Date(info.sendTime);
			String timeText = DATE_FORMAT.format(date);
			// The label shows the sender's user ID and the formatted time, e.g. "u1 [ 14:05:09 ]".
			nameTV.setText(info.fromUserID + " [ " + timeText + " ]");

		}
	}

}
