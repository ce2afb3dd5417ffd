/*
 * Stand-in for the video SDK's native engine and its meeting server: the natives of
 * QualerexVideoSDK that the app calls (start and stop of the engine, its version, server address,
 * logging and log report). State lives in MeetingServer.
 */
package standin.engine;

import android.util.Log;

import com.qualerex.cloudroomvideosdk.QualerexVideoSDK;
import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.SdkInitDat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;

@Implements(QualerexVideoSDK.class)
public class ShadowVideoSDK {
    private static final int[] PRIORITY = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT};

    @Implementation
    protected int init(SdkInitDat dat) {
        File dir = new File(dat.sdkDatSavePath == null ? "" : dat.sdkDatSavePath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            MeetingServer.initialized = false;
            return CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_FILE_WRITE_ERR.ordinal();
        }
        MeetingServer.sdkDatSavePath = dir.getAbsolutePath();
        MeetingServer.initialized = true;
        return CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR.ordinal();
    }

    @Implementation
    protected void uninitN() {
        MeetingServer.initialized = false;
    }

    @Implementation
    protected String GetQualerexVideoSDKVer() {
        return "standin-engine 1.0";
    }

    @Implementation
    protected void setServerAddr(String serverAddr) {
        MeetingServer.serverAddr = serverAddr;
    }

    @Implementation
    protected void startLogReport(String url, String logSubDir) {
        MeetingServer.logReportUrl = url;
        MeetingServer.logReportDir = logSubDir;
        MeetingServer.logReporting = true;
    }

    @Implementation
    protected void writeLog(int iLvl, String strLog) {
        Log.println(PRIORITY[Math.max(0, Math.min(PRIORITY.length - 1, iLvl))], "QualerexVideoSDK", String.valueOf(strLog));
    }

    /** Not called by Robolectric for shadows listed in robolectric.properties (see the tests' CleanApp rule). */
    @Resetter
    public static void reset() {
        MeetingServer.reset();
    }
}
