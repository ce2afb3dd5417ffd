/*
 * Tests VideoActivity against MeetingServer. Covered: entering self-help and remote meetings,
 * feeding pictures to video views, exit and hang-up, dropped, stopped and refused meetings, and
 * media playback into the media view. Also covered: signature upload, the pad's aspect ratio and
 * drawing thread, and the screen-share permission round trip. Each test builds its screens through
 * the Screens helpers; touch and inked support the signature tests.
 */
package com.example.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dorralin.app.R;
import com.examples.common.VideoSDKHelper;
import com.qualerex.cloudroomvideosdk.CRMeetingCallback;
import com.qualerex.cloudroomvideosdk.MediaUIView;
import com.qualerex.cloudroomvideosdk.QualerexVideoMeeting;
import com.qualerex.cloudroomvideosdk.VideoUIView;
import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.UsrVideoId;
import com.qualerex.screencapture.PermissionActivity;
import com.qualerex.tool.AndroidTool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.engine.MeetingServer;
import testsupport.CleanApp;
import testsupport.SystemProjectionGrant;

/** Video meeting, signature, media view, screen share. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    @Rule public CleanApp clean = new CleanApp();

    @Test
    public void selfHelpEntersMeetingShowsOwnVideoAndExits() {
        VideoActivity video = selfHelpVideo();
        // Entering a self-help meeting shows enter_success, and the user is the only member with
        // the camera open.
        assertEquals(str(R.string.enter_success), toast());
        int meetID = MeetingServer.currentMeeting();
        assertEquals(Arrays.asList(ME), MeetingServer.members(meetID));
        assertTrue(MeetingServer.cameraOpen(ME));
        // Self-help shows recording but no hang-up button; a remote call shows hang-up.
        assertEquals(View.GONE, video.findViewById(R.id.btn_hangup).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.btn_record).getVisibility());
        // View 0 holds own camera 1, and it is the only video asked of the engine.
        VideoUIView self = videoView(video, 0);
        assertEquals(new UsrVideoId(ME, (short) 1), self.getUsrVideoId());
        assertEquals(Arrays.asList(new UsrVideoId(ME, (short) 1)), MeetingServer.watchedVideos());
        // Only after the view has a surface and 200 ms of frames does it report the 160x120
        // picture size.
        giveSurface(self);
        idleFor(200);
        assertEquals(160, self.getPicWidth());
        assertEquals(120, self.getPicHeight());

        // Exit leaves the meeting: no current meeting, and the member list is empty.
        video.findViewById(R.id.btn_exit).performClick();
        assertTrue(video.isFinishing());
        assertEquals(0, MeetingServer.currentMeeting());
        assertTrue(MeetingServer.members(meetID).isEmpty());
    }

    @Test
    public void remoteCallShowsPeerVideoAndHangsUp() {
        loggedIn();
        VideoActivity video = remoteVideo("agent7");
        // Read before hang-up so the same id can be checked once the call is gone.
        String callID = VideoSDKHelper.getInstance().getCallId();
        assertEquals(View.VISIBLE, video.findViewById(R.id.btn_hangup).getVisibility());
        VideoUIView peer = videoView(video, 1);
        assertEquals(new UsrVideoId("agent7", (short) 1), peer.getUsrVideoId());
        giveSurface(peer);
        idleFor(200);
        assertEquals(160, peer.getPicWidth());

        video.findViewById(R.id.btn_hangup).performClick();
        idle();
        assertFalse(MeetingServer.callActive(callID));
        // The peer must be told of the hang-up with the same call id.
        assertTrue(MeetingServer.eventsOf("agent7").contains("callHungup " + callID));
        assertTrue(video.isFinishing());
        assertEquals(0, MeetingServer.currentMeeting());
    }

    @Test
    public void droppedOrStoppedMeetingCloses() {
        VideoActivity video = selfHelpVideo();
        // Kept so the same meeting can be entered again after the first screen closes.
        Intent sameMeeting = video.getIntent();
        MeetingServer.dropMeeting();
        idle();
        // A drop shows meet_dropped; a stop later shows meet_stopped and removes the meeting
        // itself.
        assertEquals(str(R.string.meet_dropped), toast());
        assertTrue(video.isFinishing());

        VideoActivity again = Robolectric.buildActivity(VideoActivity.class, sameMeeting).setup().get();
        int meetID = MeetingServer.currentMeeting();
        assertTrue(meetID > 0);
        MeetingServer.stopMeeting();
        idle();
        assertEquals(str(R.string.meet_stopped), toast());
        assertTrue(again.isFinishing());
        assertNull(MeetingServer.meeting(meetID));
    }

    @Test
    public void wrongPasswordOrUnknownMeetingFailsToEnter() {
        loggedIn();
        MeetingServer.agentCallsIn("agent7", "");
        idle();
        Intent call = shadowOf(clean.app()).getNextStartedActivity();
        // Two cases: the right meeting with its password plus "9", and meeting 99 with an empty
        // password, paired with AUTHERROR and MEETNOTEXIST.
        String[] cases = {call.getStringExtra("password") + "9", ""};
        int[] meetings = {call.getIntExtra("meetID", 0), 99};
        int[] reasons = {R.string.CRVIDEOSDK_AUTHERROR, R.string.CRVIDEOSDK_MEETNOTEXIST};
        for (int i = 0; i < cases.length; i++) {
            Intent intent = new Intent(call).putExtra("password", cases[i]).putExtra("meetID", meetings[i]);
            VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
            // The toast joins enter_fail and the reason with ": ".
            assertEquals(str(R.string.enter_fail) + ": " + str(reasons[i]), toast());
            assertTrue(video.isFinishing());
            // A refused entry leaves the user in no meeting.
            assertEquals(0, MeetingServer.currentMeeting());
        }
    }

    @Test
    public void mediaPlaysIntoMediaViewUntilStopped() {
        VideoActivity video = selfHelpVideo();
        MediaUIView media = video.findViewById(R.id.yuv_media);
        video.findViewById(R.id.btn_playback).performClick();
        idleFor(200);
        // Playback feeds the media view, which reports 160-wide pictures after 200 ms.
        assertTrue(MeetingServer.mediaPlaying());
        assertEquals(160, media.getPicWidth());

        video.findViewById(R.id.btn_stop_mediaplay).performClick();
        idle();
        assertFalse(MeetingServer.mediaPlaying());
        // Stopping also clears the last picture.
        assertTrue(media.isPicEmpty());

        // The delete must succeed, proving the file existed; without it the next playback must not
        // start.
        assertTrue(new File(DemoApp.DEMO_FILE_DIR, "test_media.mp4").delete());
        video.findViewById(R.id.btn_playback).performClick();
        idleFor(200);
        assertFalse(MeetingServer.mediaPlaying());
        assertTrue(media.isPicEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // real pixels in the signature bitmap
    public void signatureIsSentOnlyWhenChanged() {
        VideoActivity video = selfHelpVideo();
        HandWriteView pad = video.findViewById(R.id.view_signature);
        // Finishing an untouched pad still uploads a blank 320x180 bitmap under SIGNATURE_RES_ID.
        video.findViewById(R.id.tv_signaturefinish).performClick();
        Bitmap blank = MeetingServer.picResource(HandWriteView.SIGNATURE_RES_ID);
        assertEquals(320, blank.getWidth());
        assertEquals(180, blank.getHeight());
        assertFalse(inked(blank));
        video.findViewById(R.id.tv_signaturefinish).performClick();
        // No strokes since the last upload: the same bitmap object is still the resource, so
        // nothing was sent again.
        assertSame(blank, MeetingServer.picResource(HandWriteView.SIGNATURE_RES_ID));

        // Coordinates are fractions of the pad size, so the stroke runs from (20%,30%) to
        // (70%,60%) at any layout size.
        touch(pad, MotionEvent.ACTION_DOWN, 0.2f, 0.3f);
        touch(pad, MotionEvent.ACTION_MOVE, 0.7f, 0.6f);
        video.findViewById(R.id.tv_signaturefinish).performClick();
        Bitmap signed = MeetingServer.picResource(HandWriteView.SIGNATURE_RES_ID);
        assertTrue(inked(signed));

        // Clearing counts as a change: a new, all-white bitmap is uploaded.
        video.findViewById(R.id.tv_clear).performClick();
        video.findViewById(R.id.tv_signaturefinish).performClick();
        Bitmap cleared = MeetingServer.picResource(HandWriteView.SIGNATURE_RES_ID);
        assertNotSame(signed, cleared);
        assertFalse(inked(cleared));
    }

    @Test
    public void signaturePadIsSixteenByNineAndItsThreadEndsWithTheScreen() throws Exception {
        grantPermissions();
        // Goes through the main screen and BusinessPrepareActivity to get the intent VideoActivity
        // really starts with.
        loggedIn().findViewById(R.id.btn_help_your_self).performClick();
        next(BusinessPrepareActivity.class);
        ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        HandWriteView pad = screen.get().findViewById(R.id.view_signature);
        // Two dp of padding on each side is taken off both dimensions before checking that the
        // inner area is 16:9 within 0.02.
        int padding = 2 * AndroidTool.dip2px(pad.getContext(), 2);
        assertTrue(pad.getWidth() > 0);
        assertEquals(16f / 9, (pad.getWidth() - padding) / (float) (pad.getHeight() - padding), 0.02);

        // The drawing thread is read before the screen is torn down; after destroy it must end
        // within 5 s.
        Thread draw = ReflectionHelpers.getField(pad, "mDrawThread");
        screen.pause().stop().destroy();
        draw.join(5000);
        assertFalse(draw.isAlive());
    }

    @Test
    public void screenShareAsksPermissionAndReportsToMeetingCallbacks() {
        VideoActivity video = selfHelpVideo();
        List<CRVIDEOSDK_ERR_DEF> results = new ArrayList<>();
        // Collects every startScreenShareRslt result the meeting callbacks receive.
        QualerexVideoMeeting.getInstance().registerCallback(new CRMeetingCallback() {
            @Override
            public void startScreenShareRslt(CRVIDEOSDK_ERR_DEF sdkRet) {
                results.add(sdkRet);
            }
        });
        // First refused, then granted. Each round starts PermissionActivity, which asks the system
        // for projection for result and finishes once answered.
        for (boolean grant : new boolean[] {false, true}) {
            video.findViewById(R.id.view_screenshare).performClick();
            idle();
            PermissionActivity ask = next(PermissionActivity.class);
            Intent systemDialog = shadowOf(ask).getNextStartedActivityForResult().intent;
            shadowOf(ask).receiveResult(systemDialog, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    grant ? SystemProjectionGrant.granted() : null);
            idle();
            assertTrue(ask.isFinishing());
        }
        // ScreenCapture's singleton is reached by reflection to read the kept result code and its
        // capture count.
        Object capture = ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.qualerex.screencapture.ScreenCapture"), "getInstance");
        assertEquals(Activity.RESULT_OK, (int) ReflectionHelpers.getField(capture, "mResultCode"));
        // refused, then granted: capture started and counted
        assertEquals(Arrays.asList(CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_CATCH_SCREEN_ERR, CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR), results);
        assertEquals(1, (int) ReflectionHelpers.getField(capture, "mCaptureCount"));
        assertTrue(MeetingServer.isScreenSharing());

        video.findViewById(R.id.view_screenshare).performClick();   // sharing: the same button stops it
        idle();
        // Stopping the share brings the capture count back to 0.
        assertEquals(0, (int) ReflectionHelpers.getField(capture, "mCaptureCount"));
        assertFalse(MeetingServer.isScreenSharing());
    }

    private static void touch(HandWriteView pad, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are the same instant, and meta state is 0.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * pad.getWidth(), y * pad.getHeight(), 0));
        Handler draw = ReflectionHelpers.getField(pad, "mDrawHandler");
        shadowOf(draw.getLooper()).idle();   // strokes are drawn on the pad's own thread
    }

    private static boolean inked(Bitmap bmp) {
        // Scans row by row and stops at the first non-white pixel; a blank 320x180 pad means all
        // 57,600 pixels are read.
        for (int y = 0; y < bmp.getHeight(); y++)
            for (int x = 0; x < bmp.getWidth(); x++)
                if (bmp.getPixel(x, y) != Color.WHITE) return true;
        return false;
    }
}
