/*
 * Stand-in for the video SDK's native engine: QualerexHttpFileMgr's only native, setCallback
 * (kept; no http file transfer is used by the app).
 */
package standin.engine;

import com.qualerex.cloudroomvideosdk.QualerexHttpFileMgr;
import com.qualerex.cloudroomvideosdk.QualerexHttpFileMgr.QualerexHttpFileMgrCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QualerexHttpFileMgr.class)
public class ShadowHttpFileMgr {

    @Implementation
    protected void setCallback(QualerexHttpFileMgrCallback cb) {
        MeetingServer.httpFileCb = cb;
    }
}
