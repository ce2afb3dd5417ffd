// Stand-in for the IM library's user info model.
package cn.jpush.im.android.api.model;

public abstract class UserInfo {
}
