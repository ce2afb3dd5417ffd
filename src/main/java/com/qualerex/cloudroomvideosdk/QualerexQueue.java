package com.qualerex.cloudroomvideosdk;

import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.QueueInfo;
import com.qualerex.cloudroomvideosdk.model.QueueStatus;
import com.qualerex.cloudroomvideosdk.model.QueuingInfo;
import com.qualerex.cloudroomvideosdk.model.VideoSessionInfo;

import java.util.ArrayList;

/**
 * Process-wide singleton facade over the native queue API of the client side.
 */
public final class QualerexQueue {

	private static QualerexQueue mInstance = null;
	private static String TAG = "QualerexQueue";

	private QualerexQueue() {
	}

	public static QualerexQueue getInstance() {
		synchronized (TAG) {
			if (mInstance == null) {
				mInstance = new QualerexQueue();
			}
		}
		return mInstance;
	}

	/**
	 * Registrations live in the QueueCallback singleton, so they last as long as the process does.
	 */
	public void registerCallback(QualerexQueueCallback cb) {
		QueueCallback.getInstance().registerCallback(cb);
	}

	public void unregisterCallback(QualerexQueueCallback cb) {
		QueueCallback.getInstance().unregisterCallback(cb);
	}

	/**
	 * To load the queue data after login; the result comes back in initQueueDatRslt
	 */
	public native void initQueue(String cookie);

	/**
	 * To ask for the status of all queues; each comes back in queueStatusChanged
	 */
	public native void refreshAllQueueStatus();

	/**
	 * @return	All queues of the operator
	 */
	public native ArrayList<QueueInfo> getAllQueueInfo();

	/**
	 * @return	Where the current user is queuing; queID is 0 when not queuing
	 */
	public native QueuingInfo getQueuingInfo();

	/**
	 * @return	The video session of the current user; meetingID is 0 when there is none
	 */
	public native VideoSessionInfo getSessionInfo();

	/**
	 * There is no result event for this; QualerexQueueCallback has only three events.
	 */
	public native void stopQueuing();

	/*CallBacks methods*/
	native void setCallback(QualerexQueueCallback cb);

	/**
	 * CRQueueCallback implements all three with empty bodies.
	 */
	public interface QualerexQueueCallback {
		void initQueueDatRslt(CRVIDEOSDK_ERR_DEF err, String cookie);
		void startQueuingRslt(CRVIDEOSDK_ERR_DEF err, String cookie);
		void queueStatusChanged(QueueStatus queStatus);
	}
}
