package com.qualerex.screencapture;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Asks the user for the screen capture permission and hands the answer to ScreenCapture.
 */
public class PermissionActivity extends Activity {
	/**
	 * This must be set before the activity starts, because onCreate launches it as is.
	 */
	static Intent mScreenCaptureIntent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivityForResult(mScreenCaptureIntent, ScreenCapture.REQUEST_MEDIA_PROJECTION);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		ScreenCapture.getInstance().onActivityResult(requestCode, resultCode, data);
		// Finishing right after handing on the result keeps this screen from lingering.
		finish();
	}
}
