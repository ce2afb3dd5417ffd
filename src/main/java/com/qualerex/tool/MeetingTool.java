/*
 * Connects Android system events to a native meeting engine and keeps the per-device audio and
 * broadcast settings it uses. init() appends the OEM key from BaseHelper to each broadcast action
 * name and reads /system/box.ini to decide cloud-box mode, which in turn picks the audio stream
 * that all volume calls use. The watch methods each register one receiver or phone listener, and
 * the callbacks forward events to native methods; most of them do so only once the static
 * library-loaded flag is set. javaLog sends text to Android's log until that flag is set and to
 * the native logger after. Call init() first, because until then the action names have no key and
 * the stream stays at STREAM_VOICE_CALL.
 */
package com.qualerex.tool;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

@SuppressLint({"HandlerLeak", "InlinedApi"})
public class MeetingTool {
	// Each of these action names holds only its bare prefix until init() appends the OEM key, so
	// every OEM key gets its own set of action strings.
	public String ACTION_RESTART_MEETING = "MeetingTool.ACTION_RESTART_MEETING_";
	public String ACTION_START_MEETING = "MeetingTool.ACTION_START_MEETING_";
	public String ACTION_MEETING_RSP = "MeetingTool.ACTION_START_MEETING_RSP_";
	public String ACTION_STOP_MEETING = "MeetingTool.ACTION_STOP_MEETING_";

	public String ACTION_MONITOR = "MeetingMonitor.ACTION_MONITOR_";
	public String ACTION_MONITOR_RSP = "MeetingMonitor.ACTION_MONITOR_RSP_";
	public String ACTION_MEETING_LOGGING = "MeetingMonitor.ACTION_MEETING_LOGGING_";
	public String ACTION_MEETING_RUNNING = "MeetingMonitor.ACTION_MEETING_RUNNING_";
	// Broadcast actions are matched as exact text, so this value and the one rebuilt in init()
	// must stay character-for-character identical to what the other side uses.
	public String ACTION_MEETING_END = "MeetingMonitor.ACTION_MEETIiNG_END_";

	public static final String PARAM_CRUISE = "CRUISE";
	public static final String PARAM_OLDCRUISE = "OLDCRUISE";
	public static final String PARAM_PACKAGENAME = "PACKAGENAME";
	public static final String PARAM_CRMT = "crmt";

	// Meeting type codes; isMeeting() counts NORMAL, CRUISER and CRUISED_1V1 as meetings, while
	// NULL and CRUISED are not.
	public static final int MEET_NULL = -1;
	public static final int MEET_NORMAL = 0;
	public static final int MEET_CRUISER = 1;
	public static final int MEET_CRUISED = 2;
	public static final int MEET_CRUISED_1V1 = 3; // 1v1

	public static final String ACTION_SUBMEETINGMODE_CHANFED = "MeetingTool.ACTION_SUBMEETINGMODE_CHANFED";

	public static final String KEYCODE_QUALEREX_SWITCH_CAMERA = "keycode_qualerex_switch_camera";
	public static final String KEYCODE_QUALEREX_HOME = "keycode_qualerex_home";
	public static final String KEYCODE_QUALEREX_RECENT = "keycode_qualerex_recent";

	public static final String MEETING_PERMISSION = "com.meeting";
	public static final String ACTION_WEBSVR_CHANGED = "MeetingTool.ACTION_WEBSVR_CHANGED";

	public enum LOG_LEVEL {
		DEBUG, INFO, WARN, ERR, CRIT
	};

	@SuppressWarnings("unused")
	private static final String TAG = "MeetingTool";

	private BaseHelper mBaseHelper = null;

	private int mAudioStreanType = AudioManager.STREAM_VOICE_CALL;
	private boolean mBCloudBox = false;
	// Static, so it is shared by all instances and can be read by the static javaLog; only
	// meetLibsLoad changes it.
	private static boolean mMeetLibsLoad = false;
	// The no-argument Handler binds to the Looper of the thread that builds this object, and
	// checkPermission and watchPhoneCallState post their work to that thread.
	private Handler mMainHandler = new Handler();

	// Each receiver field also serves as a register-once guard: a watch method registers only
	// while its field is null, and nothing in this class unregisters it.
	private UsbReceiver mUsbReceiver = null;
	private HDInfoChangeReceiver mHDInfoChangeReceiver = null;
	private ScreenReceiver mScreenReceiver = null;
	private NetChangeReceiver mNetChangeReceiver = null;
	private BluetoothHeadsetReceiver mBluetoothHeadsetReceiver = null;
	private HeadsetReceiver mHeadsetReceiver = null;
	private PhoneCallStateListener mPhoneCallStateListener = null;

	protected MeetingTool(BaseHelper baseHelper) {
		mBaseHelper = baseHelper;

	}

	void init() {
		ACTION_RESTART_MEETING = "MeetingTool.ACTION_RESTART_MEETING_" + mBaseHelper.GetOemKey();
		ACTION_START_MEETING = "MeetingTool.ACTION_START_MEETING_" + mBaseHelper.GetOemKey();
		ACTION_MEETING_RSP = "MeetingTool.ACTION_START_MEETING_RSP_" + mBaseHelper.GetOemKey();
		ACTION_STOP_MEETING = "MeetingTool.ACTION_STOP_MEETING_" + mBaseHelper.GetOemKey();

		ACTION_MONITOR = "MeetingMonitor.ACTION_MONITOR_" + mBaseHelper.GetOemKey();
		ACTION_MONITOR_RSP = "MeetingMonitor.ACTION_MONITOR_RSP_" + mBaseHelper.GetOemKey();
		ACTION_MEETING_LOGGING = "MeetingMonitor.ACTION_MEETING_LOGGING_" + mBaseHelper.GetOemKey();
		ACTION_MEETING_RUNNING = "MeetingMonitor.ACTION_MEETING_RUNNING_" + mBaseHelper.GetOemKey();
		ACTION_MEETING_END = "MeetingMonitor.ACTION_MEETIiNG_END_" + mBaseHelper.GetOemKey();

		// If box.ini is missing or has no boxLoginID, getProperty returns null and trim() throws;
		// the catch below then leaves the ID empty. A value of only spaces also trims to empty.
		String boxLoginID = "";
		try {
			String configpath = "/system/box.ini";
			FileInputStream fis = new FileInputStream(configpath);
			Properties pp = new Properties();
			pp.load(fis);
			fis.close();
			boxLoginID = pp.getProperty("boxLoginID").trim();
		} catch (Exception e) {
		}

		// A non-empty login ID turns on cloud-box mode. That mode changes the audio stream and
		// gates the screen-state callbacks.
		setBCloudBox(!TextUtils.isEmpty(boxLoginID));

		if (bCloudBox()) {
			AndroidTool.runCommand("settings put global auto_time 1"); // 自动获取时间
		}
	}

	// Sets the static flag that the receivers check before calling native methods and that javaLog
	// uses to pick its output.
	private void meetLibsLoad(boolean bLoad) {
		Log.d(TAG, "meetLibsLoad:" + bLoad);

		mMeetLibsLoad = bLoad;
	}

	// exitCode is not used; the process is killed by pid alone.
	private void KillProcess(int pId, int exitCode) {
		android.os.Process.killProcess(pId);
	}

	private int GetCurrentProcessId() {
		return android.os.Process.myPid();
	}

	public boolean isMeeting(int type) {
		return type == MEET_CRUISER || type == MEET_NORMAL || type == MEET_CRUISED_1V1;
	}

	// Returns true only if startActivity did not throw. FLAG_ACTIVITY_NEW_TASK is needed because
	// the activity is started from the application context, not from an activity.
	private boolean GoSysSeeting() {
		boolean bRet = false;

		try {
			Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mBaseHelper.GetAppContext().startActivity(intent);

			bRet = true;
		} catch (Exception e) {
		}

		return bRet;
	}

	// Tries the sub-settings Wi-Fi action first and falls back to the standard Wi-Fi settings.
	// Only when both throw does it return false and open general settings, and it still returns
	// false even if general settings opens.
	private boolean GoSysWifiSetting() {
		boolean bRet = true;

		try {
			Intent intent = new Intent("android.settings.sub.WIFI_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mBaseHelper.GetAppContext().startActivity(intent);
		} catch (Exception e) {
			try {
				Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mBaseHelper.GetAppContext().startActivity(intent);
			} catch (Exception e1) {
				bRet = false;

				GoSysSeeting();
			}
		}

		return bRet;
	}

	// Uses the same fallback chain as the Wi-Fi method: the wired sub-settings action, then
	// wireless settings, then general settings with a false result.
	private boolean GoSysWiredSetting() {
		boolean bRet = true;

		try {
			Intent intent = new Intent("android.settings.sub.WIRED_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mBaseHelper.GetAppContext().startActivity(intent);
		} catch (Exception e) {
			try {
				Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mBaseHelper.GetAppContext().startActivity(intent);
			} catch (Exception e1) {
				bRet = false;

				GoSysSeeting();
			}
		}

		return bRet;
	}

	// This action does not carry the OEM key, unlike the names built in init().
	private void onWebSvrChanged() {
		Intent intent = new Intent(ACTION_WEBSVR_CHANGED);
		mBaseHelper.GetAppContext().sendBroadcast(intent);
	}

	// Copies the named asset to path in 8 KB chunks. ret becomes true only after both streams
	// open, and any read, write or final flush exception turns it back to false. Close failures are
	// ignored and do not change the result.
	private boolean copyAssert(Context context, String path, String name) {
		InputStream inStream = null;
		FileOutputStream fs = null;
		OutputStream fos = null;
		boolean ret = false;

		try {
			inStream = context.getResources().getAssets().open(name);
			fs = new FileOutputStream(path);
			fos = new BufferedOutputStream(fs);
			ret = true;

			byte[] buffer = new byte[8192];
			int byteread = 0; // 读取的字节数
			while ((byteread = inStream.read(buffer)) != -1) {
				fos.write(buffer, 0, byteread);
			}
			fos.flush();
		} catch (Exception e) {
			ret = false;
		} finally {
			try {
				inStream.close();
				fos.close();
				fs.close();
			} catch (Exception e) {
			}
		}

		return ret;
	}

	public int getAudioStreanType() {
		return mAudioStreanType;
	}

	private void setAudioStreanType(int streamType) {
		mAudioStreanType = streamType;
	}

	public boolean bCloudBox() {
		return mBCloudBox;
	}

	// The lock is the shared TAG string constant. The volume is only read for the log line here,
	// never changed.
	private void setBCloudBox(boolean bBox) {
		synchronized (TAG) {
			this.mBCloudBox = bBox;
			// Cloud-box mode uses STREAM_MUSIC and any other device uses STREAM_VOICE_CALL; every
			// later volume read or write goes to the stream chosen here.
			int audioStream = bBox ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;

			setAudioStreanType(audioStream);

			AudioManager aManager = (AudioManager) mBaseHelper.GetAppContext().getSystemService(Context.AUDIO_SERVICE);
			int maxVolume = aManager.getStreamMaxVolume(audioStream);
			int volume = aManager.getStreamVolume(audioStream);

			Log.d(TAG,
					"setBCloudBox audioStreanType:" + audioStream + "  maxVolume:" + maxVolume + "  volume:" + volume);
		}
	}

	// Clamps the request to the range 0 to the stream's maximum, so with a maximum of 15 a request
	// of 20 sets 15 and -3 sets 0. It then calls updateEngVolume so the native engine sees the
	// change.
	public void setStreamVolume(int streamVolume, boolean showUi) {
		AudioManager aManager = (AudioManager) mBaseHelper.GetAppContext().getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = aManager.getStreamMaxVolume(mAudioStreanType);

		if (streamVolume > maxVolume) {
			streamVolume = maxVolume;
		}

		if (streamVolume < 0) {
			streamVolume = 0;
		}

		// showUi decides whether the system volume panel appears.
		aManager.setStreamVolume(mAudioStreanType, streamVolume, showUi == true ? AudioManager.FLAG_SHOW_UI : 0);

		Log.d(TAG, "setStreamVolume volume:" + streamVolume + "  showUi:" + showUi);

		updateEngVolume();
	}

	@SuppressWarnings("unused")
	private int getStreamVolume() {
		AudioManager aManager = (AudioManager) mBaseHelper.GetAppContext().getSystemService(Context.AUDIO_SERVICE);
		return aManager.getStreamVolume(mAudioStreanType);
	}

	private int getStreamMaxVolume() {
		AudioManager aManager = (AudioManager) mBaseHelper.GetAppContext().getSystemService(Context.AUDIO_SERVICE);
		return aManager.getStreamMaxVolume(mAudioStreanType);
	}

	@SuppressWarnings("unused")
	public float screenDpi() {
		return AndroidTool.screenDpi(mBaseHelper.GetAppContext());
	}

	@SuppressWarnings("unused")
	public float screenScale() {
		return AndroidTool.screenScale(mBaseHelper.GetAppContext());
	}

	// Runs on the handler's thread. Below API 23 there are no runtime permissions, so both flags
	// stay true; the result is only logged, and nothing is requested or blocked.
	private void checkPermission() {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				Context context = mBaseHelper.GetAppContext();
				PackageManager pm = context.getPackageManager();

				boolean hasCameraPermission = true;
				boolean hasMicPermission = true;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					hasCameraPermission = (PackageManager.PERMISSION_GRANTED == pm
							.checkPermission(Manifest.permission.CAMERA, context.getPackageName()));

					hasMicPermission = (PackageManager.PERMISSION_GRANTED == pm.checkPermission(
							Manifest.permission.RECORD_AUDIO, context.getPackageName()));
				}

				javaLog(LOG_LEVEL.INFO,
						"checkPermission hasCameraPermission:" + hasCameraPermission
								+ " hasMicPermission:" + hasMicPermission);
			}
		});
	}

	@SuppressWarnings("unused")
	private void logTopProcess() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String process = AndroidTool.execCommand("top -m 10 -n 1 -d 1");
				javaLog(LOG_LEVEL.WARN, "current top process:" + process);
			}
		}).start();
	}

	public boolean isMeetLibsLoad() {
		return mMeetLibsLoad;
	}

	@SuppressWarnings("unused")
	private void watchUsb() {
		if (null == mUsbReceiver) {
			Context context = mBaseHelper.GetAppContext();

			mUsbReceiver = new UsbReceiver();

			IntentFilter filter = new IntentFilter();

			filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
			filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");

			context.registerReceiver(mUsbReceiver, filter);
		}
	}

	@SuppressWarnings("unused")
	private void watchHDInfo() {
		if (null == mHDInfoChangeReceiver) {
			Context context = mBaseHelper.GetAppContext();

			mHDInfoChangeReceiver = new HDInfoChangeReceiver();

			IntentFilter filter = new IntentFilter();

			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);

			context.registerReceiver(mHDInfoChangeReceiver, filter);
		}
	}

	@SuppressWarnings("unused")
	private void watchScreenState() {
		if (null == mScreenReceiver) {
			Context context = mBaseHelper.GetAppContext();

			mScreenReceiver = new ScreenReceiver();

			IntentFilter filter = new IntentFilter();

			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);

			context.registerReceiver(mScreenReceiver, filter);
		}
	}

	@SuppressWarnings("unused")
	private void watchNetwork() {
		if (null == mNetChangeReceiver) {
			Context context = mBaseHelper.GetAppContext();

			mNetChangeReceiver = new NetChangeReceiver();

			IntentFilter filter = new IntentFilter();

			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			context.registerReceiver(mNetChangeReceiver, filter);
		}
	}

	@SuppressWarnings("unused")
	@SuppressLint("NewApi")
	private boolean isBluetoothHeadsetConnect() {
		boolean connected = false;

		try {
			BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
			if (null != ba && ba.isEnabled()) {
				if (ba.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED) {
					connected = true;
				}
			}
		} catch (Exception e) {
		}

		return connected;
	}

	@SuppressWarnings("unused")
	private void watchBluetoothHeadset() {
		if (null == mBluetoothHeadsetReceiver) {
			try {
				Log.d(TAG, "watchBluetoothHeadset " + " mBluetoothHeadsetReceiver");

				Context context = mBaseHelper.GetAppContext();

				mBluetoothHeadsetReceiver = new BluetoothHeadsetReceiver();

				IntentFilter filter = new IntentFilter();

				filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
				filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

				context.registerReceiver(mBluetoothHeadsetReceiver, filter);
			} catch (Exception e) {
			}
		}
	}

	@SuppressWarnings("unused")
	private void watchHeadset() {
		if (null == mHeadsetReceiver) {
			Context context = mBaseHelper.GetAppContext();

			mHeadsetReceiver = new HeadsetReceiver();

			IntentFilter filter = new IntentFilter();

			filter.addAction(Intent.ACTION_HEADSET_PLUG);

			context.registerReceiver(mHeadsetReceiver, filter);
		}
	}

	@SuppressWarnings("unused")
	private void watchPhoneCallState() {
		if (null == mPhoneCallStateListener) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					TelephonyManager telephony = (TelephonyManager) mBaseHelper.GetAppContext().getSystemService(
							Context.TELEPHONY_SERVICE);

					mPhoneCallStateListener = new PhoneCallStateListener();
					telephony.listen(mPhoneCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				}
			});
		}
	}

	// The action is not inspected, so attach and detach both lead to the same native call.
	private class UsbReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isMeetLibsLoad()) {
				usbDeviceChanged();
			}
		}
	}

	// All four media actions collapse into a single hdInfoChanged call.
	private class HDInfoChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isMeetLibsLoad()) {
				hdInfoChanged();
			}
		}
	}

	// Forwards only when the library is loaded and the device is in cloud-box mode; otherwise
	// screen changes are dropped.
	private class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isMeetLibsLoad()) {
				if (bCloudBox()) {
					String action = intent.getAction();

					if (Intent.ACTION_SCREEN_OFF.equals(action)) {
						screenStateChanged(false);
					} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
						screenStateChanged(true);
					}
				}
			}
		}
	}

	// The network type is logged on every broadcast, through Log.d before the library loads, but
	// the native callback waits for the flag.
	private class NetChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String networkTypeStr = AndroidTool.getNetworkTypeStr(mBaseHelper.GetAppContext());
			javaLog(LOG_LEVEL.INFO, "networkChanged:" + networkTypeStr);

			if (isMeetLibsLoad()) {
				networkChanged();
			}
		}
	}

	// Unlike the other receivers, this one does not check isMeetLibsLoad. Connecting and
	// disconnecting states, and a missing extra (read as -1), are ignored. The adapter going off
	// or turning off counts as a headset disconnect.
	private class BluetoothHeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);

				Log.d(TAG, "BluetoothHeadsetReceiver action:" + action + " state:" + state);

				if (state == BluetoothHeadset.STATE_CONNECTED) {
					bluetoothHeadsetChanged(true);
				} else if (state == BluetoothHeadset.STATE_DISCONNECTED) {
					bluetoothHeadsetChanged(false);
				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

				Log.d(TAG, "BluetoothHeadsetReceiver action:" + action + " state:" + state);

				if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
					bluetoothHeadsetChanged(false);
				}

			}
		}
	}

	private class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_HEADSET_PLUG carries state 1 for plugged and 0 for unplugged, and microphone 1
			// when the headset has one. Broadcasts without a state extra are ignored, and the mic
			// defaults to false if it is not reported.
			if (intent.hasExtra("state")) {
				if (isMeetLibsLoad()) {
					javaLog(LOG_LEVEL.DEBUG, "HeadsetReceiver :" + intent.getIntExtra("state", 0));

					boolean hasMicrophone = false;
					if (intent.hasExtra("microphone")) {
						hasMicrophone = intent.getIntExtra("microphone", 0) == 1;
					}

					headsetChanged(intent.getIntExtra("state", 0) == 1, hasMicrophone);
				}
			}
		}
	}

	// Does not check whether the library is loaded. The caller's number is passed only while
	// ringing; idle and off-hook send an empty string, and unknown states are ignored.
	private class PhoneCallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					phoneCallStateChanged(state, "");
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					phoneCallStateChanged(state, "");
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					phoneCallStateChanged(state, incomingNumber);
					break;
				default:
					break;
			}
		}
	}

	// Before the library loads, text goes to Log.d under the tag "javaLog" and the level is
	// dropped. Afterwards the enum's ordinal is the native level, so DEBUG is 0, WARN is 2 and
	// CRIT is 4.
	public static void javaLog(LOG_LEVEL level, String text) {
		if (!mMeetLibsLoad) {
			Log.d("javaLog", text);
		} else {
			javaLog(level.ordinal(), text);
		}
	}

	// These are implemented by the native meeting library. Calling one before that library is
	// loaded throws UnsatisfiedLinkError, which is what the isMeetLibsLoad checks avoid.
	private native void usbDeviceChanged();

	private native void hdInfoChanged();

	private native void screenStateChanged(boolean bActive);

	private native void networkChanged();

	private native void bluetoothHeadsetChanged(boolean bConnected);

	private native void headsetChanged(boolean bPlugging, boolean bMicrophone);

	private native void phoneCallStateChanged(int status, String phoneNumber);

	private static native void javaLog(int level, String text);

	// Public so that callers can resync the engine. setStreamVolume calls it after every change,
	// whether or not the library flag is set.
	public native void updateEngVolume();

}
