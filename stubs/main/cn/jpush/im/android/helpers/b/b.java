// Stand-in for the IM library's internal base class of prompt-message handlers.
package cn.jpush.im.android.helpers.b;

import cn.jpush.im.android.c.b.g.ae;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

public abstract class b {

	protected b() {
	}

	/** Collects what the handler needs from one batch of entries of a conversation. */
	protected abstract void a(String conversationKey, List<ae> list, int type, boolean atAll);

	/** Handles the entries and reports the outcome to the callback. */
	protected abstract void a(List<ae> list, boolean fromServer, BasicCallback callback);
}
