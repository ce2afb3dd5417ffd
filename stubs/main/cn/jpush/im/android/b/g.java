// Stand-in for the IM library's internal user record.
package cn.jpush.im.android.b;

public abstract class g {

	public abstract String getUserName();

	public abstract String getAppKey();

	public abstract String getDisplayName();
}
