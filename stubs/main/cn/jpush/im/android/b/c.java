// Stand-in for the IM library's internal conversation.
package cn.jpush.im.android.b;

import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.model.Message;

public abstract class c {

	/**
	 * Creates a prompt message in this conversation.
	 * createTime and messageId are the values of the entry the prompt is made for.
	 */
	public abstract Message a(PromptContent content, String tailing, String targetName,
			String targetAppKey, long createTime, long messageId, String extra);
}
