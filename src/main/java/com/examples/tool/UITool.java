package com.examples.tool;

import android.app.Activity;
import android.app.ProgressDialog;

@SuppressWarnings("deprecation")
public class UITool {
	// At most one progress dialog is shown at a time.
	private static ProgressDialog mProcessDialog = null;

	/**
	 * Shows a modal progress dialog with the text, replacing one that is still shown.
	 */
	public static void showProcessDialog(Activity activity, String text) {
		if (mProcessDialog != null) {
			mProcessDialog.dismiss();
		}
		mProcessDialog = new ProgressDialog(activity);
		// The owner lets hideProcessDialog tell which activity showed the dialog.
		mProcessDialog.setOwnerActivity(activity);
		mProcessDialog.setMessage(text);
		mProcessDialog.setCancelable(false);
		mProcessDialog.show();
	}

	/**
	 * Hides the progress dialog if the activity showed it.
	 */
	public static void hideProcessDialog(Activity activity) {
		// Another activity's call leaves the dialog shown. The reference is kept until the owner
		// hides it or a new dialog replaces it.
		if (mProcessDialog != null && mProcessDialog.getOwnerActivity() == activity) {
			mProcessDialog.dismiss();
			mProcessDialog = null;
		}
	}
}
