// Stand-in for the IM library's internal record of entries already handled.
package cn.jpush.im.android.d;

import cn.jpush.im.android.c.b.g.ae;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class d {

	private static final d INSTANCE = new d();

	private final Map<Long, Set<Long>> handled = new HashMap<Long, Set<Long>>();

	public static d a() {
		return INSTANCE;
	}

	/** Tells whether the message id was already recorded under the owner id. */
	public synchronized boolean a(long ownerId, long messageId) {
		Set<Long> ids = handled.get(ownerId);
		return ids != null && ids.contains(messageId);
	}

	/** Records the message ids of the entries under the owner id. */
	public synchronized void b(long ownerId, List<ae> entries) {
		Set<Long> ids = handled.get(ownerId);
		if (ids == null) {
			ids = new HashSet<Long>();
			handled.put(ownerId, ids);
		}
		for (ae entry : entries) {
			ids.add(entry.c());
		}
	}
}
