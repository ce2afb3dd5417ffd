package com.qualerex.cloudroomvideosdk;

/**
 * Process-wide singleton facade over the native http file transfers; none of them is used here.
 */
public final class QualerexHttpFileMgr {

	private static QualerexHttpFileMgr mInstance = null;
	private static String TAG = "QualerexHttpFileMgr";

	private QualerexHttpFileMgr() {
	}

	/**
	 * The TAG lock serializes first creation, so every caller gets the same facade.
	 */
	public static QualerexHttpFileMgr getInstance() {
		synchronized (TAG) {
			if (mInstance == null) {
				mInstance = new QualerexHttpFileMgr();
			}
		}
		return mInstance;
	}

	/*CallBacks methods*/
	native void setCallback(QualerexHttpFileMgrCallback cb);

	/**
	 * This declares no events, which is why HttpFileMgrCallback needs no method bodies.
	 */
	public interface QualerexHttpFileMgrCallback {
	}
}
