package com.qualerex.cloudroomvideosdk;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.SDK_LOG_LEVEL_DEF;
import com.qualerex.cloudroomvideosdk.model.SdkInitDat;
import com.qualerex.tool.AndroidTool;
import com.qualerex.tool.MeetingHelper;

import java.io.File;

import org.crmedia.crvedemo.NativeWebRtcContextRegistry;

/**
 * Process-wide singleton that loads the native libraries and wires the native callbacks for every
 * manager.
 */
public final class QualerexVideoSDK{
	
	private static QualerexVideoSDK mInstance = null;
	private static String TAG="QualerexVideoSDK";

	/**
	 * The libraries load in dependency order, so the SDK library comes last. A failure of
	 * loadLibrary raises an Error, not an Exception, so this catch does not stop it.
	 */
	private QualerexVideoSDK() {
		MeetingHelper.getInstance();
		try {
			System.loadLibrary("gnustl_shared");
			System.loadLibrary("Qt5Core");
			System.loadLibrary("Qt5AndroidExtras");
            System.loadLibrary("Qt5Network");
			System.loadLibrary("QualerexVideoSDK_Android");
		} catch ( Exception e ) {
			Log.e(TAG, "initSDK loadLibrary fail!");
		}
		
	}

	public static QualerexVideoSDK getInstance(){
		synchronized (TAG) {
			if(mInstance == null){
				mInstance = new QualerexVideoSDK();
			}
		}
		return mInstance;
	}

	private NativeWebRtcContextRegistry contextRegistry = null;
	/**
	 * To initialize SDK
	 * It can be only used successfully by invoking this method
	 * @param context  The context information, in order to support JNI global environment
	 * @param dat 	   Environmental configuration (customized versions, log level)
	 * @return 		   Initialization result
	 * 					CRVIDEOSDK_NOERR initalization succeed, otherewise failed
	 */
	public CRVIDEOSDK_ERR_DEF init(Context context, SdkInitDat dat){
		// An empty save path is replaced by a directory on external storage. If that directory
		// cannot be used, the app-private directory is used instead. The caller's SdkInitDat is
		// changed in place.
		if(TextUtils.isEmpty(dat.sdkDatSavePath)){
			dat.sdkDatSavePath = getSDKDataPath(context);
		}
		if(MeetingHelper.getInstance().init(context, dat.oemID)==false){
			Log.e(TAG, "initSDK fail!(MeetingHelper)");
			return CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_UNKNOWERR;
		}

		// The context is registered only once per process, even if init is called again after
		// uninit.
		if(contextRegistry==null){
			contextRegistry = new NativeWebRtcContextRegistry();
			contextRegistry.register(context);
		}
		
		int iInitRet = init(dat);
		
		CRVIDEOSDK_ERR_DEF[] vals = CRVIDEOSDK_ERR_DEF.values();
		// Native codes outside the enum range are mapped to ordinal 1, so that vals[iInitRet]
		// cannot throw.
		if(iInitRet<0 || iInitRet>=vals.length){
			iInitRet = 1;
		}

		writeLog(SDK_LOG_LEVEL_DEF.SDKLEVEL_DEBUG, "initSDK supportOpenGLES20 "+AndroidTool.supportOpenGLES20(context));
		// The native callbacks are wired whatever the result of init(dat), which may have failed.
		QualerexVideoMgr.getInstance().setCallback(MgrCallback.getInstance());
		QualerexQueue.getInstance().setCallback(QueueCallback.getInstance());
		QualerexHttpFileMgr.getInstance().setCallback(HttpFileMgrCallback.getInstance());
		QualerexVideoMeeting.getInstance().setCallback(MeetingCallback.getInstance());

		return vals[iInitRet];
	}

	private String getSDKDataPath(Context context){
		// Only logs a warning. A null context still throws a NullPointerException at
		// getPackageName.
		if(context ==null){
			Log.w(TAG, "getSDKPath context is null");
		}
		String sdkDir = "QualerexVideoSDK";
		String packageName = context.getPackageName();
		try{
			File sdDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+ packageName +"/"+sdkDir);
			if(!sdDir.exists()){
				// The result of mkdirs is not checked; the exists test below decides whether this
				// directory is used.
				sdDir.mkdirs();
			}
			if(sdDir.exists()){
				return sdDir.getAbsolutePath();
			}
		}
		catch (Exception e) {
		}
		// Fallback when external storage is missing or throws: a private directory inside the app.
		File sdDir =context.getDir(sdkDir, Context.MODE_PRIVATE);
		return sdDir.getAbsolutePath();
	}

	/**
	 * To write logs to log file 
	 * @param lvl 	  The current level of the user log
	 * @param strLog  Written contents	 
	 */
	public void writeLog(SDK_LOG_LEVEL_DEF lvl, String strLog){
		// Relies on the order of SDK_LOG_LEVEL_DEF matching the native level numbers.
		writeLog(lvl.ordinal(), strLog);
	}
	
	/**
	 * To release resources 
	 * Give use to call in OnDestroy methods such as Activity or the Service
	 * There must be a corresponding pair between uninit and init
	 */
	public void uninit(){
		// Pending UI messages are cleared before the native side is released, so queued work does
		// not touch torn-down state.
		SDKUIHelper.getInstance().clearMessage();
		uninitN();
	}

	
	private native int init(SdkInitDat dat);
	private native void uninitN();

	public native String GetQualerexVideoSDKVer();
	public native boolean isInitSuccess();

	public native void setLogOpen(boolean isOpen);
	public native void startLogReport(String url, String logSubDir);
	public native void stopLogReport();
	private native void writeLog(int iLvl, String strLog);

	//Sets the maximum upload and download speed of files
	public native void setFileUploadRate(int uploadRate);
	public native void setFileDownloadRate(int downloadRate);
	
	
	public native void setAliyunOssAccountInfo(String accessKeyId, String accessKeySecret);
	public native void setServerAddr(String serverAddr);
	public native String serverAddr();
}
