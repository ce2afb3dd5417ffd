// Stand-in for the native media library's registry that keeps the application context
// for its native code.
package org.crmedia.crvedemo;

import android.content.Context;

public class NativeWebRtcContextRegistry {

	private Context applicationContext;

	public NativeWebRtcContextRegistry() {
	}

	public void register(Context context) {
		Context app = context.getApplicationContext();
		applicationContext = app != null ? app : context;
	}
}
