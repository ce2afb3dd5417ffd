// Stand-in for the IM library's internal protocol entry describing one prompt.
package cn.jpush.im.android.c.b.g;

public abstract class ae {

	/** The user id of the entry. */
	public abstract long g();

	/** The message id of the entry. */
	public abstract long c();

	/** The creation time of the entry. */
	public abstract long x();

	/** The group id of the entry, 0 for a one-to-one conversation. */
	public abstract long v();
}
