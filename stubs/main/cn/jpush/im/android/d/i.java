// Stand-in for the IM library's internal user store.
package cn.jpush.im.android.d;

import cn.jpush.im.android.b.g;

public final class i {

	private static final i INSTANCE = new i();

	public static i a() {
		return INSTANCE;
	}

	/** Looks up a user by id; this stand-in holds no users. */
	public static g a(long userId) {
		return null;
	}
}
