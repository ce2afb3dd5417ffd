// Stand-in for the IM library's event carrying the messages of a conversation received offline.
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.b.c;

import java.util.ArrayList;
import java.util.List;

public class OfflineMessageEvent {

	private final c conversation;
	private final List<Message> messages;

	public OfflineMessageEvent(c conversation, List<Message> messages) {
		this.conversation = conversation;
		this.messages = new ArrayList<Message>(messages);
	}
}
