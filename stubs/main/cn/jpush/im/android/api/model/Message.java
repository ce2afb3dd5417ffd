// Stand-in for the IM library's message model.
package cn.jpush.im.android.api.model;

public abstract class Message {
}
