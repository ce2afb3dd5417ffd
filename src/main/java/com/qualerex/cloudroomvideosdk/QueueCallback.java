/*
 * Fans queue events out to every registered QualerexQueueCallback, the list that
 * QualerexQueue.registerCallback and unregisterCallback edit. One instance is built lazily under a
 * lock. Each method calls the same-named method on each callback with the arguments unchanged.
 */
package com.qualerex.cloudroomvideosdk;

import com.qualerex.cloudroomvideosdk.QualerexQueue.QualerexQueueCallback;
import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.QueueStatus;

/**
 * Handed to the engine by QualerexVideoSDK.init; forwards every queue event to the registered callbacks.
 */
final class QueueCallback extends CRCallbackList<QualerexQueueCallback> implements QualerexQueueCallback {
	private static QueueCallback mInstance = null;
	private static String TAG = "QueueCallback";

	private QueueCallback() {
	}

	static QueueCallback getInstance() {
		synchronized (TAG) {
			if (mInstance == null) {
				mInstance = new QueueCallback();
			}
		}
		return mInstance;
	}

	public void initQueueDatRslt(CRVIDEOSDK_ERR_DEF err, String cookie) {
		// With nothing registered, the initQueue result is simply dropped.
		for (QualerexQueueCallback cb : callbacks()) cb.initQueueDatRslt(err, cookie);
	}

	public void startQueuingRslt(CRVIDEOSDK_ERR_DEF err, String cookie) {
		for (QualerexQueueCallback cb : callbacks()) cb.startQueuingRslt(err, cookie);
	}

	public void queueStatusChanged(QueueStatus queStatus) {
		for (QualerexQueueCallback cb : callbacks()) cb.queueStatusChanged(queStatus);
	}
}
