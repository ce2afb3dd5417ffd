/*
 * Forwards debug and info messages to android.util.Log under the given tag.
 */
package com.examples.tool;

import android.util.Log;

public class CRLog {
	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}
}
