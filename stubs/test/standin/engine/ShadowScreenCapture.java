/*
 * Stand-in for the video SDK's native engine: the natives of the SDK's ScreenCapture (the
 * permission answer, which makes the engine start capturing).
 */
package standin.engine;

import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import static standin.engine.MeetingServer.toMeeting;

/**
 * Robolectric shadow of ScreenCapture: a granted permission starts capturing, and the outcome sets
 * MeetingServer.screenSharing and posts startScreenShareRslt.
 */
@Implements(className = "com.qualerex.screencapture.ScreenCapture")
public class ShadowScreenCapture {
    @RealObject
    private Object capture;

    static Object instance() {
        try {
            Class<?> c = Class.forName("com.qualerex.screencapture.ScreenCapture", true, ShadowScreenCapture.class.getClassLoader());
            return ReflectionHelpers.callStaticMethod(c, "getInstance");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void requestScreenSharePermissionRslt(boolean rslt) {
        boolean started = rslt && (Boolean) ReflectionHelpers.callInstanceMethod(capture, "startScreenCapture");
        MeetingServer.screenSharing = started;
        CRVIDEOSDK_ERR_DEF err = started ? CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR : CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_CATCH_SCREEN_ERR;
        toMeeting(cb -> cb.startScreenShareRslt(err));
    }
}
