/*
 * Drives MainActivity2 under Robolectric and checks what each action leaves behind: toasts, button
 * state, saved settings, dialogs, the activity it starts and MeetingServer's records. A test
 * builds the screen with main() or loggedIn(), clicks a button or has MeetingServer raise an
 * event, then calls idle() so the answer posted back reaches the screen before the assertions read
 * it. Events that MeetingServer raises during login, such as a client still queuing or a session
 * to restore, are set up before loggedIn(). The queue checked through self-help and queuing
 * results is queue 1, shown as "Account service".
 */
package com.app.demo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.Screens.*;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dorralin.app.R;
import com.example.main.BusinessPrepareActivity;
import com.example.main.SettingActivity;
import com.example.main.VideoActivity;
import com.examples.common.VideoSDKHelper;
import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.UsrVideoId;
import com.qualerex.cloudroomvideosdk.VideoUIView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.engine.MeetingServer;
import testsupport.CleanApp;

/** Login, settings, help-yourself, calls and line state, queue events. */
@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {
    /**
     * The exact request lists and the empty-request check assume each test starts from the state
     * this rule sets up, with no requests left over from an earlier test.
     */
    @Rule public CleanApp clean = new CleanApp();

    @Test
    public void loginWithDefaults() {
        MainActivity2 main = main();
        Button login = main.findViewById(R.id.btn_login);
        login.performClick();
        // The button stays disabled while the login request is pending and is enabled again only
        // once idle() has delivered the answer.
        assertFalse(login.isEnabled());
        idle();
        assertTrue(login.isEnabled());
        assertEquals(str(R.string.login_success), toast());
        assertEquals(ME, MeetingServer.loggedInUser());
        assertEquals("www.qualerex.com", MeetingServer.serverAddr());
        // Order matters: login, then the meeting list, then the queue setup. An extra request or a
        // different order fails this check.
        assertEquals(Arrays.asList("login", "getMeetings", "initQueue"), MeetingServer.requests());
        assertEquals(Arrays.asList(ME, "logserver.qualerex.com:12005"), MeetingServer.logReport());
    }

    @Test
    public void emptySettingShowsItsPrompt() {
        MainActivity2 main = main();
        // The keys and prompts are paired by index, so both arrays must keep the same order:
        // server, account, password.
        String[] keys = {"server", "account", "password"};
        int[] prompts = {R.string.null_server, R.string.null_account, R.string.null_pswd};
        for (int i = 0; i < keys.length; i++) {
            // clear() removes the previous round's edit, so each round has exactly one setting
            // empty and the others are absent.
            prefs().edit().clear().putString(keys[i], "").commit();
            main.findViewById(R.id.btn_login).performClick();
            idle();
            assertEquals(str(prompts[i]), toast());
            // After a setting is refused, the button must be usable again even though no request
            // was sent.
            assertTrue(main.findViewById(R.id.btn_login).isEnabled());
        }
        // A refused setting stops the login before anything reaches the server.
        assertTrue(MeetingServer.requests().isEmpty());
    }

    @Test
    public void wrongPasswordShowsLoginFailWithReason() {
        // Any password other than the saved default makes the server refuse the account.
        prefs().edit().putString("password", "654321").commit();
        MainActivity2 main = main();
        main.findViewById(R.id.btn_login).performClick();
        idle();
        // The failure toast is the fail text, ": ", and then the string resource named after the
        // error code.
        assertEquals(str(R.string.login_fail) + ": " + str(R.string.CRVIDEOSDK_ANCTPSWD_ERR), toast());
        assertNull(MeetingServer.loggedInUser());
        assertTrue(main.findViewById(R.id.btn_login).isEnabled());
    }

    @Test
    public void loginWhileLoggedInLogsOut() {
        MainActivity2 main = loggedIn();
        main.findViewById(R.id.btn_login).performClick();
        idle();
        // A login while already logged in is refused with the login-state error, and the user is
        // logged out as well.
        assertEquals(str(R.string.login_fail) + ": " + str(R.string.CRVIDEOSDK_LOGINSTATE_ERROR), toast());
        assertNull(MeetingServer.loggedInUser());
        // Because the refused login logged the user out, this second click starts a fresh login
        // that succeeds.
        main.findViewById(R.id.btn_login).performClick();
        idle();
        assertEquals(str(R.string.login_success), toast());
    }

    @Test
    public void settingsSaveWhatLoginUses() {
        // The account must exist on the server, or logging in with the saved settings would be
        // refused.
        MeetingServer.addAccount("clerk@mail.example", "s3cret");
        MainActivity2 main = main();
        main.findViewById(R.id.btn_setting).performClick();
        SettingActivity setting = next(SettingActivity.class);
        EditText server = setting.findViewById(R.id.et_server);
        EditText account = setting.findViewById(R.id.et_account);
        EditText pswd = setting.findViewById(R.id.et_pswd);
        assertEquals("www.qualerex.com", server.getText().toString());
        assertEquals("demo@mail.example", account.getText().toString());
        assertEquals(SettingActivity.DEFAULT_PSWD, pswd.getText().toString());
        // The spaces around the address are trimmed on save; the server address check below shows
        // this.
        server.setText(" video.example.test ");
        account.setText("clerk@mail.example");
        pswd.setText("s3cret");
        setting.findViewById(R.id.btn_save).performClick();
        // Saving closes the settings screen, and the next login reads the new values.
        assertTrue(setting.isFinishing());

        main.findViewById(R.id.btn_login).performClick();
        idle();
        assertEquals(str(R.string.login_success), toast());
        assertEquals("video.example.test", MeetingServer.serverAddr());
    }

    @Test
    public void helpYourselfNeedsLoginThenPreparesFirstQueue() {
        MainActivity2 main = main();
        main.findViewById(R.id.btn_help_your_self).performClick();
        assertEquals("请先登录", toast());
        // Before login the button only shows the prompt and starts nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.btn_login).performClick();
        idle();
        main.findViewById(R.id.btn_help_your_self).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BusinessPrepareActivity.class.getName(), started.getComponent().getClassName());
        // The static fields on BusinessPrepareActivity carry queue 1 and self-help recording mode
        // into the screen that starts next.
        assertEquals(1, BusinessPrepareActivity.mServiceQueueInfo.queID);
        assertEquals("Account service", BusinessPrepareActivity.mServiceQueueInfo.name);
        assertEquals(VideoActivity.ServiceMode.SELFHELP_REC, BusinessPrepareActivity.mServiceMode);
    }

    @Test
    public void incomingCallIsAcceptedAndOpensRemoteVideo() {
        loggedIn();
        // The agent ID decides which peer is stored; the empty second argument is passed as it
        // stands.
        String callID = MeetingServer.agentCallsIn("agent7", "");
        idle();
        assertEquals(str(R.string.call_in), toast());
        // No click is needed: the incoming call is accepted on its own, and the server then
        // reports it as active.
        assertTrue(MeetingServer.callActive(callID));
        assertEquals(callID, VideoSDKHelper.getInstance().getCallId());
        assertEquals("agent7", VideoSDKHelper.getInstance().getPeerUserId());
        VideoActivity video = next(VideoActivity.class);
        assertEquals(VideoActivity.ServiceMode.REMOTE_REC, VideoActivity.mServiceMode);
        int meetID = video.getIntent().getIntExtra("meetID", 0);
        // The meeting ID and password passed to VideoActivity must match the meeting that
        // MeetingServer created for this call.
        assertEquals(MeetingServer.meeting(meetID).pswd, video.getIntent().getStringExtra("password"));
        assertEquals(meetID, MeetingServer.currentMeeting());
    }

    @Test
    public void lineOffToastsAndClosesMain() {
        MainActivity2 main = loggedIn();
        // A kick-out code makes the toast the fixed prefix followed by that error's string
        // resource.
        MeetingServer.lineOff(CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_USER_BEEN_KICKOUT);
        idle();
        assertEquals("掉线: " + str(R.string.CRVIDEOSDK_USER_BEEN_KICKOUT), toast());
        // Losing the line also closes the main screen.
        assertTrue(main.isFinishing());
    }

    @Test
    public void clientStillQueuingGetsDialogAndCanCancel() {
        // The queuing state is set before login, so login itself finds the client waiting and
        // opens the dialog.
        MeetingServer.clientQueuing(2, 3, 45);
        loggedIn();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog fills its texts from the queue name, the position (3) and the time value
        // (45).
        assertEquals(str(R.string.queuing_info, "Loan service"), text(dialog, R.id.tv_queue_info));
        assertEquals(str(R.string.queuing_pos, 3), text(dialog, R.id.tv_wait_info));
        assertEquals(str(R.string.queuing_time, 45), text(dialog, R.id.tv_queue_time));
        // Cancelling ends the queuing on the server and dismisses the dialog.
        dialog.findViewById(R.id.btn_cancel_queue).performClick();
        assertFalse(MeetingServer.isQueuing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unfinishedSessionIsRestoredInRemoteVideo() {
        // The unfinished session exists before login, so login restores it without a call coming
        // in.
        int meetID = MeetingServer.sessionToRestore("agent9");
        loggedIn();
        assertEquals(str(R.string.restore_session), toast());
        assertEquals("agent9", VideoSDKHelper.getInstance().getPeerUserId());
        assertNotNull(VideoSDKHelper.getInstance().getCallId());
        VideoActivity video = next(VideoActivity.class);
        assertEquals(VideoActivity.ServiceMode.REMOTE_REC, VideoActivity.mServiceMode);
        assertEquals(meetID, MeetingServer.currentMeeting());
        // The view at index 1 of VideoActivity shows the restored peer's camera 1.
        VideoUIView peer = videoView(video, 1);
        assertEquals(new UsrVideoId("agent9", (short) 1), peer.getUsrVideoId());
    }

    @Test
    public void queuingResultShowsDialogOrQueueFail() {
        loggedIn();
        // A failed queuing result only toasts the reason and opens no dialog.
        MeetingServer.queuingResult(CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_QUE_SERVICE_NOT_START, 1, 0);
        idle();
        assertEquals(str(R.string.queue_fail) + ": " + str(R.string.CRVIDEOSDK_QUE_SERVICE_NOT_START), toast());
        assertNull(ShadowDialog.getLatestDialog());

        // A successful result for queue 1 with position 2 opens the queuing dialog with those
        // values.
        MeetingServer.queuingResult(CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR, 1, 2);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(str(R.string.queuing_info, "Account service"), text(dialog, R.id.tv_queue_info));
        assertEquals(str(R.string.queuing_pos, 2), text(dialog, R.id.tv_wait_info));
    }

    /**
     * Throws ClassCastException if the ID does not name a TextView in the dialog.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
