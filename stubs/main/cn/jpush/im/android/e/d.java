// Stand-in for the IM library's internal helper that reports a result to a callback.
package cn.jpush.im.android.e;

import cn.jpush.im.api.BasicCallback;

public final class d {

	public static void a(BasicCallback callback, int responseCode, String responseMessage) {
		if (callback != null) {
			callback.gotResult(responseCode, responseMessage);
		}
	}
}
