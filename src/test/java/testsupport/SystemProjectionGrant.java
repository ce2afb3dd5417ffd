package testsupport;

import android.app.ActivityOptions;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;
import android.content.Intent;

/**
 * Stand-in for the system's answer to the screen capture permission dialog: on a device, the
 * granted result Intent carries the projection token that MediaProjectionManager.getMediaProjection
 * reads; Robolectric has no media projection service, so the test supplies this token.
 */
public class SystemProjectionGrant extends IMediaProjection.Stub {
    /** The result Intent of a granted capture permission. */
    public static Intent granted() {
        Bundle extras = new Bundle();
        // This key is where MediaProjectionManager looks for the token, so it must stay exactly as
        // written.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new SystemProjectionGrant());
        return new Intent().putExtras(extras);
    }

    public void start(IMediaProjectionCallback cb) {}
    public void stop() {}
    public boolean canProjectAudio() { return false; }
    /**
     * Video only: no audio and no secure video.
     */
    public boolean canProjectVideo() { return true; }
    public boolean canProjectSecureVideo() { return false; }
    /**
     * Display flags are passed through unchanged.
     */
    public int applyVirtualDisplayFlags(int flags) { return flags; }
    public void registerCallback(IMediaProjectionCallback cb) {}
    public void unregisterCallback(IMediaProjectionCallback cb) {}
    public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    public int getTaskId() { return -1; }
    public void setLaunchCookie(ActivityOptions.LaunchCookie cookie) {}
    public void setTaskId(int taskId) {}
    /**
     * Always valid, so the projection is never treated as stopped or stale.
     */
    public boolean isValid() { return true; }
    public void notifyVirtualDisplayCreated(int displayId) {}
}
