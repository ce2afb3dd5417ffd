// Stand-in for the IM library's internal user info lookup.
package cn.jpush.im.android.e;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.UserInfo;

import java.util.ArrayList;
import java.util.Set;

public final class n {

	/** Looks up the users; no user service exists here, so the answer is an empty list. */
	public static void a(Set<Long> userIds, GetUserInfoListCallback callback) {
		if (callback != null) {
			callback.gotResult(0, "", new ArrayList<UserInfo>());
		}
	}
}
