package com.qualerex.cloudroomvideosdk;

import java.util.ArrayList;

/**
 * The registered callbacks of one native callback singleton. Events go to a copy of the list, so
 * a callback may unregister itself (or another one) while an event is delivered.
 */
abstract class CRCallbackList<T> {
	private final ArrayList<T> mCallbacks = new ArrayList<T>();

	/**
	 * Null is ignored.
	 */
	public synchronized void registerCallback(T cb) {
		// A callback registered twice still gets each event once.
		if (cb != null && !mCallbacks.contains(cb)) {
			mCallbacks.add(cb);
		}
	}

	public synchronized void unregisterCallback(T cb) {
		// Removing a callback that isn't registered does nothing.
		mCallbacks.remove(cb);
	}

	/**
	 * The callbacks in registration order.
	 */
	protected synchronized ArrayList<T> callbacks() {
		// The copy is taken under the lock, so delivery runs without holding it.
		return new ArrayList<T>(mCallbacks);
	}
}
