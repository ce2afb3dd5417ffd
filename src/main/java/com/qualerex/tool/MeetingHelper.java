package com.qualerex.tool;

import android.content.Context;
import android.util.Log;

public class MeetingHelper extends BaseHelper {
	private static final String TAG = "MeetingHelper";
	private static MeetingHelper mInstance = null;

	private MeetingTool mMeetingTool = null;

	private MeetingHelper() {
	}

	public static MeetingHelper getInstance() {
		// Locks on the TAG constant so two threads cannot both create an instance.
		synchronized (TAG) {
			if (mInstance == null) {
				mInstance = new MeetingHelper();
			}
		}
		return mInstance;
	}

	/**
	 * Keeps the application context and the OEM key, then starts the MeetingTool.
	 * @return	false without a context or when the tool cannot start
	 */
	public boolean init(Context context, String oemID) {
		if (context == null) {
			Log.w(TAG, "init fail, context is null");
			return false;
		}
		// Keeps the application context rather than the caller's, so this long-lived singleton
		// holds no screen.
		mAppContext = context.getApplicationContext();
		// A null key becomes empty, so GetOemKey never returns null after init.
		mOemKey = oemID == null ? "" : oemID;
		try {
			mMeetingTool = new MeetingTool(this);
			mMeetingTool.init();
		} catch (Exception e) {
			Log.w(TAG, "init MeetingTool fail", e);
			// Dropped on failure so a half-started tool is not kept.
			mMeetingTool = null;
			return false;
		}
		return true;
	}
}
