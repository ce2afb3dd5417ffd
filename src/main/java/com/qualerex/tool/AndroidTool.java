/*
 * Static device helpers: an OpenGL ES 2.0 check, dp-to-pixel conversion and display density, shell
 * command runners and the active network type. The methods share no state besides the log tag. The
 * shell runners log and swallow their failures rather than throwing them.
 */
package com.qualerex.tool;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AndroidTool {
	private static final String TAG = "AndroidTool";

	public static boolean supportOpenGLES20(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0, and
		// 3.0 (0x30000) passes too.
		return info.reqGlEsVersion >= 0x20000;
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before the truncating cast rounds positive results to the nearest pixel: 3 dp
		// at density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dpValue * screenScale(context) + 0.5f);
	}

	public static float screenDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	public static float screenScale(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Runs a shell command and waits for it.
	 * @return	What it printed, or "" when it could not run
	 */
	public static String execCommand(String command) {
		StringBuilder output = new StringBuilder();
		try {
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line gets its newline back, so non-empty output ends with one.
				output.append(line).append("\n");
			}
			reader.close();
			process.waitFor();
		} catch (Exception e) {
			// Any failure to start, read or wait ends here, and the lines read so far are still
			// returned.
			Log.w(TAG, "execCommand fail:" + command);
		}
		return output.toString();
	}

	/**
	 * Starts a shell command without waiting for it.
	 */
	public static void runCommand(String command) {
		try {
			Runtime.getRuntime().exec(command);
		} catch (Exception e) {
			Log.w(TAG, "runCommand fail:" + command);
		}
	}

	/**
	 * @return	The type of the active network ("WIFI", "MOBILE", ...), or "NONE"
	 */
	public static String getNetworkTypeStr(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager is treated the same as having no network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "NONE";
		}
		return info.getTypeName();
	}
}
