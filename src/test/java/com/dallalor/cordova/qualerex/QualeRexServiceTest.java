package com.dallalor.cordova.qualerex;

import static org.junit.Assert.*;
import static testsupport.Screens.*;

import android.app.Activity;
import android.widget.TextView;

import com.app.demo.Business;
import com.dorralin.app.R;
import com.example.main.BusinessPrepareActivity;
import com.qualerex.cloudroomvideosdk.QualerexVideoMgr;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import standin.engine.MeetingServer;
import testsupport.CleanApp;

/** Job 8: the Cordova plug-in's execute (and job 5's failure, which answers the plug-in's callback). */
@RunWith(RobolectricTestRunner.class)
public class QualeRexServiceTest {
    @Rule public CleanApp clean = new CleanApp();

    private final List<PluginResult> results = new ArrayList<>();
    private CordovaWebViewImpl webView;
    private QualeRexService plugin;
    private CallbackContext callback;

    @Before
    public void setUp() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaPreferences preferences = new CordovaPreferences();
        webView = new CordovaWebViewImpl(new SystemWebViewEngine(host, preferences));
        plugin = new QualeRexService();
        // no CordovaInterface: its implementation needs AppCompat, and the plug-in does not use it
        plugin.privateInitialize("QualeRexService", null, webView, preferences);
        callback = new CallbackContext("cb", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
    }

    private boolean execute(String action, String args) throws Exception {
        boolean handled = plugin.execute(action, new JSONArray(args), callback);
        idle();
        return handled;
    }

    private void login() throws Exception {
        prefs().edit().putString("account", "demo@mail.example").commit();
        assertTrue(execute("loginQualeRex", "[]"));
    }

    @Test
    public void loginAnswersUserIdOrError() throws Exception {
        assertTrue(execute("loginQualeRex", "[]"));   // no account saved yet
        assertEquals(str(R.string.null_account), toast());

        login();
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        assertEquals("demo_user", results.get(0).getStrMessage());
        assertEquals("demo_user", MeetingServer.loggedInUser());

        login();   // already logged in: refused, and logged out
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(1).getStatus());
        assertEquals("loginQualeRex error!", results.get(1).getStrMessage());
        assertNull(MeetingServer.loggedInUser());
    }

    @Test
    public void helpYourSelfNeedsLoginThenTakesArgsAndPrepares() throws Exception {
        assertTrue(execute("helpYourSelf", "[]"));
        assertEquals("请先登录", toast());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        login();
        assertTrue(execute("helpYourSelf", "[{\"url\":\"http://upload.example.test/upload\",\"access_token\":\"t0k\","
                + "\"params\":{\"user_id\":\"u1\",\"source_type\":\"app\",\"pkvalue\":\"p9\"}}]"));
        assertEquals("http://upload.example.test/upload", Business.helpBean.url);
        assertEquals("t0k", Business.helpBean.access_token);
        assertEquals("u1", Business.helpBean.params.user_id);
        assertEquals("app", Business.helpBean.params.source_type);
        assertEquals("p9", Business.helpBean.params.pkvalue);
        assertSame(callback, Business.callbackContext);
        grantPermissions();
        next(BusinessPrepareActivity.class);
        assertEquals(1, BusinessPrepareActivity.mServiceQueueInfo.queID);
    }

    @Test
    public void failedPreparationAnswersThePluginWithError() throws Exception {
        login();
        assertTrue(execute("helpYourSelf", "[{\"url\":\"http://upload.example.test/upload\",\"params\":{}}]"));
        QualerexVideoMgr.getInstance().logout();   // the session is gone before the meeting is asked for
        grantPermissions();
        BusinessPrepareActivity prepare = next(BusinessPrepareActivity.class);
        assertEquals(str(R.string.business_prepare_fail, "Account service"),
                ((TextView) prepare.findViewById(R.id.tv_prepare)).getText().toString());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(results.size() - 1).getStatus());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        assertFalse(execute("transferMoney", "[]"));
        assertTrue(results.isEmpty());
    }
}
