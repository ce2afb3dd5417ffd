// Stand-in for the IM library's internal conversation store.
package cn.jpush.im.android.d;

import cn.jpush.im.android.b.c;

public final class b_2 {

	private static final b_2 INSTANCE = new b_2();

	public static b_2 a() {
		return INSTANCE;
	}

	/** Looks up a group conversation; this stand-in holds no conversations. */
	public c a(String userName, String appKey) {
		return null;
	}

	/** Looks up a one-to-one conversation; this stand-in holds no conversations. */
	public c a(long id) {
		return null;
	}
}
