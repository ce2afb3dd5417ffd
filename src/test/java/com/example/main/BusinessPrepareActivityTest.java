/*
 * Opens BusinessPrepareActivity from a logged-in MainActivity2 through the help-yourself button
 * and checks how it waits for permissions, asks for the meeting and hands over to VideoActivity.
 * Calling grantPermissions() before open() decides whether the screen goes straight on or first
 * requests permissions and waits for the answer.
 */
package com.example.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;

import android.Manifest;
import android.content.pm.PackageManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.demo.MainActivity2;
import com.dorralin.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

import standin.engine.MeetingServer;
import testsupport.CleanApp;

/** Business preparation (its failure path, which answers the plug-in, is in QualeRexServiceTest). */
@RunWith(RobolectricTestRunner.class)
public class BusinessPrepareActivityTest {
    @Rule public CleanApp clean = new CleanApp();

    private BusinessPrepareActivity open() {
        MainActivity2 main = loggedIn();
        main.findViewById(R.id.btn_help_your_self).performClick();
        // next() returns the BusinessPrepareActivity started by the click, so tests act on the
        // live screen.
        return next(BusinessPrepareActivity.class);
    }

    @Test
    public void preparesMeetingAndOpensVideo() {
        grantPermissions();
        BusinessPrepareActivity prepare = open();
        ProgressBar bar = prepare.findViewById(R.id.pb_prepare);
        // A full progress bar and the success text mean the preparation finished before the screen
        // closed itself.
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals(str(R.string.business_prepare_success, "Account service"),
                ((TextView) prepare.findViewById(R.id.tv_prepare)).getText().toString());
        assertTrue(prepare.isFinishing());
        VideoActivity video = next(VideoActivity.class);
        assertEquals(VideoActivity.ServiceMode.SELFHELP_REC, VideoActivity.mServiceMode);
        int meetID = video.getIntent().getIntExtra("meetID", 0);
        assertEquals(MeetingServer.meeting(meetID).pswd, video.getIntent().getStringExtra("password"));
        // The new meeting has only this user in it.
        assertEquals(Arrays.asList(ME), MeetingServer.members(meetID));
    }

    @Test
    public void asksForMissingPermissionsAndStartsOnceGranted() {
        BusinessPrepareActivity prepare = open();
        assertEquals(str(R.string.business_preparing, "Account service"),
                ((TextView) prepare.findViewById(R.id.tv_prepare)).getText().toString());
        // Without grants the screen requests permissions, CAMERA among them, and shows the
        // preparing text while it waits.
        PermissionsRequest asked = shadowOf(prepare).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        int[] answers = new int[asked.requestedPermissions.length];
        Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
        // All requested permissions are answered as denied.
        prepare.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        idle();
        // With permissions denied, no meeting is asked for.
        assertFalse(MeetingServer.requests().contains("createMeeting"));

        grantPermissions();
        Arrays.fill(answers, PackageManager.PERMISSION_GRANTED);
        // The same request answered as granted, after the real grant, starts the meeting request
        // and then VideoActivity.
        prepare.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
        idle();
        assertTrue(MeetingServer.requests().contains("createMeeting"));
        next(VideoActivity.class);
    }

    @Test
    public void startWaitsForTheMeetingAndCancelCloses() {
        BusinessPrepareActivity prepare = open();   // waiting for permissions: no meeting yet
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The permission request counts as a started activity; reading it also clears it, so the
        // next check sees only newer starts.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, app.getNextStartedActivity().getAction());
        prepare.findViewById(R.id.btn_start_business).performClick();
        // Start does nothing while no meeting exists yet: no activity starts and the screen stays
        // open.
        assertNull(app.getNextStartedActivity());
        assertFalse(prepare.isFinishing());
        prepare.findViewById(R.id.btn_cancel_prepare).performClick();
        // Cancel closes the screen even before the meeting is ready.
        assertTrue(prepare.isFinishing());
    }
}
