/*
 * The application object. At start-up it sets the cache folder path, records itself as the
 * singleton, turns on crash reporting, gives the video helper the application context, starts the
 * video SDK with that folder as its data path, and copies two assets into the folder. It also
 * keeps a list of the live activities, which BaseActivity fills and empties. terminalApp finishes
 * every activity in that list and then kills the process.
 */
package com.example.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.qualerex.cloudroomvideosdk.QualerexVideoSDK;
import com.qualerex.cloudroomvideosdk.model.SdkInitDat;
import com.examples.common.VideoSDKHelper;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * 
 * 应用全局类：初始化崩溃上报与云屋视频会议SDK，记录所有Activity
 * 
 * 云屋视频会议SDK的核心API：
 *   QualerexVideoSDK
 *   QualerexVideoMgr
 *   QualerexVideoMeeting
 */
@SuppressLint({ "HandlerLeak", "SdCardPath" })
public class DemoApp extends Application {
    
    private static final String TAG = "DemoApp";
    // Empty until onCreate sets it, so the copy paths and the SDK data path must be built only
    // after that.
    public static String DEMO_FILE_DIR = "";
    
    //全局单例
    private static DemoApp mInstance = null;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before SDK init and the asset copy, since both use this path; it ends in a slash, so
        // file names are appended directly.
        DEMO_FILE_DIR = getCacheDir().getAbsolutePath() + "/demo/";

        // getInstance returns null until this line runs.
        mInstance = this;
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);

        VideoSDKHelper.getInstance().setContext(this.getApplicationContext());

        // 初始化SDK
        initQualerexVideoSDK();
        
        //拷贝assets的文件到缓存目录
        copyAssets();
    }

    /**
     * 初始化SDK
     */
    private void initQualerexVideoSDK() {
        // 打印SDK版本号
        String sdkVer = QualerexVideoSDK.getInstance().GetQualerexVideoSDKVer();
        Log.d(TAG, "QualerexVideoSDKVer:" + sdkVer);

        // 初始化SDK
        SdkInitDat sdkInitDat = new SdkInitDat();
        //必填！
        sdkInitDat.sdkDatSavePath = DEMO_FILE_DIR;//缓存目录下的具体文件夹
        // Uses the application context rather than this object so the SDK keeps no other
        // reference.
        QualerexVideoSDK.getInstance().init(getApplicationContext(), sdkInitDat);
    }

    /**
     * 获取应用全局实例
     * 
     * @return
     */
    public static DemoApp getInstance() {
        return mInstance;
    }
    
    // ------------------------------------application end----------------------------------------

    // ------------------------------------activity start----------------------------------------

    //这里的Demo代码只根据自己的Demo逻辑编写，具体接入项目可以根据业务逻辑场景处理对应的CloudroomVideoSDK接口callback
    
    private Handler mMainHandler = new Handler();
    // Insertion-ordered list of activities that are alive; an activity that does not extend
    // BaseActivity never appears here.
    private LinkedList<Activity> mActivitys = new LinkedList<Activity>();
    public void onActivityCreate(Activity activity) {
        mActivitys.add(activity);
    }

    public void onActivityDestroy(Activity activity) {
        // Removes the first matching entry; an activity that was never added leaves the list
        // unchanged.
        mActivitys.remove(activity);
    }

    // Kills the whole process; terminalApp posts it once the activities are finished.
    private Runnable mKillRunnable = new Runnable() {
        @Override
        public void run() {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    };

    public void terminalApp() {
        // Iterates over a copy, so removals by onActivityDestroy cannot disturb the loop.
        for (Activity activity : new LinkedList<Activity>(mActivitys)) {
            activity.finish();
        }
        // The handler was created on the main thread with the application, so the kill runs after
        // the current main-thread message instead of inside this call.
        mMainHandler.post(mKillRunnable);
    }

    // ------------------------------------activity end---------------------------------------

    /**
     * 拷贝demo中assets的文件到缓存目录
     */
    private void copyAssets() {

        // Each asset is copied even if the one before it failed, and both results are logged.
        String fileName = "test_read_pic.jpg";
        String filePath = DEMO_FILE_DIR + fileName;
        boolean picCopied = copyAsset(filePath, fileName);
        Log.e(TAG, "copyAssets: " + picCopied);

        fileName = "test_media.mp4";
        filePath = DEMO_FILE_DIR + fileName;
        boolean mediaCopied = copyAsset(filePath, fileName);
        Log.e(TAG, "copyAssets: " + mediaCopied);

        // One toast covers either failure; the two results are not told apart to the user.
        if (!picCopied || !mediaCopied) {
            Toast.makeText(this, "文件复制失败", Toast.LENGTH_SHORT).show();
        }
    }

    // Returns true when the target file already exists (its content is not checked) or when the
    // asset was fully written and flushed, and false when any step throws.
    private boolean copyAsset(String filePath, String fileName) {
        File file = new File(filePath);
        // Skipping an existing file means the asset is copied only once per cache folder; a partly
        // written file from a failed copy also counts as present next time.
        if (!file.exists()) {
            InputStream inStream = null;
            FileOutputStream fileOut = null;
            OutputStream bos = null;
            try {
                int byteread = 0; //读取的字节数
                inStream = getResources().getAssets().open(fileName);
                fileOut = new FileOutputStream(filePath);

                bos = new BufferedOutputStream(fileOut);

                byte[] buffer = new byte[8192];
                // read returns the count filled or -1 at the end; writing only that count keeps
                // the last short chunk from being padded, e.g. a 10000-byte asset is written as
                // 8192 then 1808 bytes.
                while ((byteread = inStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, byteread);
                }
                // Flushed here, so a failed write of the buffered tail is not reported as success;
                // the finally block then closes the streams.
                bos.flush();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // All three streams are closed inside one try, so an exception in the first close
                // skips the rest; the exception is ignored either way.
                try {
                    inStream.close();
                    bos.close();
                    fileOut.close();
                } catch (Exception e) {
                    //统一捕获异常
                }

            }
        } else {
            return true;
        }

        // Reached only after the catch block has run.
        return false;
    }
}
