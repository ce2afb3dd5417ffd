/*
 * Calls QualeRexService.execute with JSON arguments, as Cordova would, and checks every
 * PluginResult the plug-in sends back. setUp builds a real CordovaWebViewImpl over a Robolectric
 * activity, with a CallbackContext that only appends each answer to results, so tests read the
 * answers by index in the order they arrived. login() must come before helpYourSelf for the flow
 * to get past the prompt. recordAndStop chains login, helpYourSelf, the business preparation,
 * VideoActivity and a stopped recording against an UploadServer, and awaitUpload polls the upload
 * dialog until its worker thread has answered. The upload server is stopped after each test that
 * started one.
 */
package com.dallalor.cordova.qualerex;

import static org.junit.Assert.*;
import static testsupport.Screens.*;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.demo.Business;
import com.dorralin.app.R;
import com.example.main.BusinessPrepareActivity;
import com.example.main.VideoActivity;
import com.qualerex.cloudroomvideosdk.QualerexVideoMgr;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.engine.MeetingServer;
import standin.upload.UploadServer;
import testsupport.CleanApp;

/**
 * The Cordova plug-in's execute (and the business preparation's failure, which answers the plug-in's callback);
 * the self-help recording's upload, whose answer reaches the plug-in's callback.
 */
@RunWith(RobolectricTestRunner.class)
public class QualeRexServiceTest {
    /**
     * The result indexes checked here, such as results.get(0), assume each test starts with no
     * earlier login and no saved account.
     */
    @Rule public CleanApp clean = new CleanApp();

    /**
     * Every answer the plug-in sends is kept in arrival order. Later answers, such as the one
     * after an upload, are read from the end of the list.
     */
    private final List<PluginResult> results = new ArrayList<>();
    private CordovaWebViewImpl webView;
    private QualeRexService plugin;
    private CallbackContext callback;
    private UploadServer upload;

    @Before
    public void setUp() {
        // The engine needs a live Context, so the host is a fully set-up plain activity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaPreferences preferences = new CordovaPreferences();
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(host, preferences));
        plugin = new QualeRexService();
        // no CordovaInterface: its implementation needs AppCompat, and the plug-in does not use it
        plugin.privateInitialize("QualeRexService", null, webView, preferences);
        // Overriding sendPluginResult keeps answers out of the web view and lets the tests inspect
        // them directly.
        callback = new CallbackContext("cb", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
    }

    @After
    public void stopUpload() {
        // upload is set only by recordAndStop, so tests that never upload skip this.
        if (upload != null) upload.stop();
    }

    private boolean execute(String action, String args) throws Exception {
        // The return value says whether the plug-in knows the action. A known action answers
        // through callback, and idle() lets an answer posted later arrive before the caller reads
        // results.
        boolean handled = plugin.execute(action, new JSONArray(args), callback);
        idle();
        return handled;
    }

    private void login() throws Exception {
        // With an account saved, login passes the empty-account check that the first test hits.
        prefs().edit().putString("account", "demo@mail.example").commit();
        assertTrue(execute("loginQualeRex", "[]"));
    }

    @Test
    public void loginAnswersUserIdOrError() throws Exception {
        assertTrue(execute("loginQualeRex", "[]"));   // no account saved yet
        assertEquals(str(R.string.null_account), toast());
        // getStatus returns an int, so the expected status is compared by its ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());   // answered, not left waiting
        assertEquals("loginQualeRex error!", results.get(0).getStrMessage());

        login();
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(1).getStatus());
        assertEquals("demo_user", results.get(1).getStrMessage());
        assertEquals("demo_user", MeetingServer.loggedInUser());

        login();   // already logged in: refused, and logged out
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(2).getStatus());
        assertEquals("loginQualeRex error!", results.get(2).getStrMessage());
        assertNull(MeetingServer.loggedInUser());
    }

    @Test
    public void helpYourSelfNeedsLoginThenTakesArgsAndPrepares() throws Exception {
        assertTrue(execute("helpYourSelf", "[]"));
        assertEquals("请先登录", toast());
        // The prompt path starts no activity, not even the permission request.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        login();
        // The argument is a one-element array whose object holds url, access_token and params; the
        // values are read into Business.helpBean.
        assertTrue(execute("helpYourSelf", "[{\"url\":\"http://upload.example.test/upload\",\"access_token\":\"t0k\","
                + "\"params\":{\"user_id\":\"u1\",\"source_type\":\"app\",\"pkvalue\":\"p9\"}}]"));
        assertEquals("http://upload.example.test/upload", Business.helpBean.url);
        assertEquals("t0k", Business.helpBean.access_token);
        assertEquals("u1", Business.helpBean.params.user_id);
        assertEquals("app", Business.helpBean.params.source_type);
        assertEquals("p9", Business.helpBean.params.pkvalue);
        // The same callback is kept in Business.callbackContext, so a later step, such as a failed
        // preparation or a finished upload, can still answer this call.
        assertSame(callback, Business.callbackContext);
        // Permissions are granted before the preparation screen opens, so it goes straight on to
        // the meeting.
        grantPermissions();
        next(BusinessPrepareActivity.class);
        assertEquals(1, BusinessPrepareActivity.mServiceQueueInfo.queID);
    }

    @Test
    public void failedPreparationAnswersThePluginWithError() throws Exception {
        login();
        // No access_token and empty params are still accepted by helpYourSelf.
        assertTrue(execute("helpYourSelf", "[{\"url\":\"http://upload.example.test/upload\",\"params\":{}}]"));
        // Logging out after execute but before the preparation runs makes the meeting request
        // fail.
        QualerexVideoMgr.getInstance().logout();   // the session is gone before the meeting is asked for
        grantPermissions();
        BusinessPrepareActivity prepare = next(BusinessPrepareActivity.class);
        assertEquals(str(R.string.business_prepare_fail, "Account service"),
                ((TextView) prepare.findViewById(R.id.tv_prepare)).getText().toString());
        // The failure is reported through the callback kept from helpYourSelf, as its latest
        // answer.
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(results.size() - 1).getStatus());
        // A failed preparation opens no VideoActivity.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        // An unknown action returns false and sends no answer at all.
        assertFalse(execute("transferMoney", "[]"));
        assertTrue(results.isEmpty());
    }

    /** helpYourSelf to the upload server with a token, then a recording in VideoActivity, stopped: its upload dialog. */
    private Dialog recordAndStop(String token) throws Exception {
        // The server accepts uploads whose token is "s3cret"; the test below shows that "wrong" is
        // refused.
        upload = UploadServer.start("s3cret");
        login();
        execute("helpYourSelf", "[{\"url\":\"" + upload.url() + "\",\"access_token\":\"" + token + "\","
                + "\"params\":{\"user_id\":\"u1\",\"source_type\":\"video\",\"pkvalue\":\"42\"}}]");
        grantPermissions();
        next(BusinessPrepareActivity.class);
        VideoActivity video = next(VideoActivity.class);
        // Stopping the recording is what opens the upload dialog returned here.
        video.findViewById(R.id.btn_record).performClick();
        idle();
        video.findViewById(R.id.btn_stop_record).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The upload runs on its own thread: deliver what it posts until it has answered. */
    private static void awaitUpload(Dialog dialog) throws InterruptedException {
        // Polls at most 200 times at 50 ms, about 10 seconds, until the close button shows that
        // the upload ended. A timeout is not an error here; the caller's assertions catch it.
        for (int i = 0; i < 200 && dialog.findViewById(R.id.btn_close).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    private static String uploadText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.tv_upload)).getText().toString();
    }

    @Test
    public void selfHelpRecordingIsUploadedAndAnswersThePlugin() throws Exception {
        Dialog dialog = recordAndStop("s3cret");
        String path = MeetingServer.lastRecordFile();
        String name = new File(path).getName();
        // The recording is named by its start time in the pattern
        // year-month-day_hour-minute-second with an .mp4 extension.
        assertTrue(name.matches("\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2}\\.mp4"));
        awaitUpload(dialog);

        assertEquals(name + "\n" + str(R.string.upload_finished), uploadText(dialog));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.pb_upload)).getProgress());
        // The form fields are taken from helpBean.params, and the "data" field carries the file's
        // full path.
        assertEquals("u1", upload.lastParams().get("user_id"));
        assertEquals("video", upload.lastParams().get("source_type"));
        assertEquals("42", upload.lastParams().get("pkvalue"));
        assertEquals(path, upload.lastParams().get("data"));
        assertEquals(name, upload.lastFileName());
        // The bytes received must equal the whole file on disk.
        assertArrayEquals(Files.readAllBytes(new File(path).toPath()), upload.lastFile());

        PluginResult answer = results.get(results.size() - 1);
        assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
        // The OK answer's message is JSON holding the file's path, name and size in bytes.
        JSONObject json = new JSONObject(answer.getMessage());
        assertEquals(path, json.getString("filepath"));
        assertEquals(name, json.getString("filename"));
        assertEquals(new File(path).length(), json.getLong("size"));
    }

    @Test
    public void refusedUploadShowsFailThenReuploadsOrStops() throws Exception {
        Dialog dialog = recordAndStop("wrong");
        String name = new File(MeetingServer.lastRecordFile()).getName();
        awaitUpload(dialog);
        assertEquals(name + "\n" + str(R.string.upload_fail), uploadText(dialog));
        // the file went out (its progress shows) before the server refused it
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.pb_upload)).getProgress());
        // A refused upload offers the re-upload button instead of answering the plug-in.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_reupload).getVisibility());
        assertEquals(1, results.size());   // only the login's answer: the plug-in gets no upload result

        // Re-upload reads the token from Business.helpBean when clicked, so changing it here makes
        // the next attempt succeed.
        Business.helpBean.access_token = "s3cret";
        dialog.findViewById(R.id.btn_reupload).performClick();
        // While an upload runs, the stop button is shown.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_stopupload).getVisibility());
        awaitUpload(dialog);
        assertEquals(name + "\n" + str(R.string.upload_finished), uploadText(dialog));
        // Two requests in all: the refused one and the accepted re-upload.
        assertEquals(2, upload.requests());

        File recording = new File(MeetingServer.lastRecordFile()), away = new File(recording + ".away");
        // Renaming makes the recording's path unreadable, so the next upload fails before it
        // reaches the server.
        assertTrue(recording.renameTo(away));   // the file can't be read: the failure shows
        // The button is made visible by hand, so the click goes through after the finished upload
        // above.
        dialog.findViewById(R.id.btn_reupload).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.btn_reupload).performClick();
        awaitUpload(dialog);
        assertEquals(name + "\n" + str(R.string.upload_fail), uploadText(dialog));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_reupload).getVisibility());
        // The file goes back so the last re-upload has something to send.
        assertTrue(away.renameTo(recording));

        dialog.findViewById(R.id.btn_reupload).performClick();
        dialog.findViewById(R.id.btn_stopupload).performClick();
        // Stopping dismisses the dialog, and the recording's name appears in MeetingServer's
        // cancelled uploads.
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(name), MeetingServer.cancelledUploads());
        // Waits up to about 10 seconds for the upload started by the last re-upload to send its
        // answer, the third result, so its thread does not run into the next test.
        for (int i = 0; i < 200 && results.size() < 3; i++) {   // let the started upload end before the next test
            Thread.sleep(50);
            idle();
        }
    }
}
