package com.qualerex.cloudroomvideosdk;

import com.qualerex.cloudroomvideosdk.QualerexHttpFileMgr.QualerexHttpFileMgrCallback;

/**
 * Handed to the engine by QualerexVideoSDK.init; no http file event is used here.
 */
final class HttpFileMgrCallback implements QualerexHttpFileMgrCallback {
	private static HttpFileMgrCallback mInstance = null;
	private static String TAG = "HttpFileMgrCallback";

	private HttpFileMgrCallback() {
	}

	/**
	 * Creation is guarded by a lock on TAG, so concurrent first calls share one instance.
	 */
	static HttpFileMgrCallback getInstance() {
		synchronized (TAG) {
			if (mInstance == null) {
				mInstance = new HttpFileMgrCallback();
			}
		}
		return mInstance;
	}
}
