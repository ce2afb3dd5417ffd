package com.qualerex.tool;

import android.content.Context;

/**
 * What the SDK's tools need from the app: its context and its OEM key.
 */
public class BaseHelper {
	/**
	 * Null until a subclass's init stores a context, so callers must check it before use.
	 */
	protected Context mAppContext = null;
	protected String mOemKey = "";

	public Context GetAppContext() {
		return mAppContext;
	}

	public String GetOemKey() {
		return mOemKey;
	}
}
