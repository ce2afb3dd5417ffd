// Stand-in for the IM library's bundled event bus.
package cn.jpush.im.android.eventbus;

public final class EventBus {

	private static final EventBus DEFAULT = new EventBus();

	public static EventBus getDefault() {
		return DEFAULT;
	}

	/** Posts an event. Nothing subscribes in this stand-in, so the event reaches no one. */
	public void post(Object event) {
		if (event == null) {
			throw new NullPointerException("event");
		}
	}
}
