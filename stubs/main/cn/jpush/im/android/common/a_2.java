// Stand-in for the IM library's internal dispatcher of newly created messages.
package cn.jpush.im.android.common;

import android.util.Log;

import cn.jpush.im.android.api.model.Message;

public final class a_2 {

	private static final String TAG = "a_2";
	private static final a_2 INSTANCE = new a_2();

	public static a_2 a() {
		return INSTANCE;
	}

	/** Hands a message on. No message handlers exist in this stand-in, so it is only logged. */
	public static void a(int code, String description, Message message) {
		Log.d(TAG, "message not dispatched (code " + code + ", " + description + "): " + message);
	}
}
