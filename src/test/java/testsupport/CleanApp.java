package testsupport;

import android.app.Application;

import com.app.demo.Business;
import com.app.demo.HelpBean;
import com.example.main.BusinessPrepareActivity;
import com.example.main.VideoActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.engine.ShadowVideoSDK;

/**
 * Gives each Robolectric test a clean start. Robolectric builds a new application for every test,
 * but static state (the app's and the SDK's singletons, their callback lists, the screens' static
 * modes, the engine stand-in's server state) lives on in the sandbox, and it does not run the
 * engine's @Resetter (custom shadows are not in a generated ShadowProvider). So, before the test,
 * this rule resets the engine, drops those singletons and runs the application's onCreate again:
 * the app starts exactly as on a fresh process. Use: {@code @Rule public CleanApp app = new CleanApp();}
 */
public class CleanApp extends ExternalResource {
    /**
     * Each class named here must have a static field mInstance, or setStaticField throws. A new
     * singleton that keeps state has to be added here.
     */
    private static final String[] SINGLETONS = {
        "com.examples.common.VideoSDKHelper", "com.qualerex.tool.MeetingHelper",
        "com.qualerex.screencapture.ScreenCapture",
        "com.qualerex.cloudroomvideosdk.QualerexVideoSDK", "com.qualerex.cloudroomvideosdk.QualerexVideoMgr",
        "com.qualerex.cloudroomvideosdk.QualerexVideoMeeting", "com.qualerex.cloudroomvideosdk.QualerexQueue",
        "com.qualerex.cloudroomvideosdk.QualerexHttpFileMgr", "com.qualerex.cloudroomvideosdk.MgrCallback",
        "com.qualerex.cloudroomvideosdk.QueueCallback", "com.qualerex.cloudroomvideosdk.MeetingCallback",
        "com.qualerex.cloudroomvideosdk.HttpFileMgrCallback", "com.qualerex.cloudroomvideosdk.SDKUIHelper",
    };

    @Override
    protected void before() throws Exception {
        // Runs first, so the app's onCreate below meets an engine with no accounts, meetings or
        // callbacks from the last test.
        ShadowVideoSDK.reset();
        for (String name : SINGLETONS) {
            ReflectionHelpers.setStaticField(Class.forName(name), "mInstance", null);
        }
        // These statics are not named mInstance, so they are cleared one by one.
        ReflectionHelpers.setStaticField(Class.forName("com.qualerex.screencapture.PermissionActivity"), "mScreenCaptureIntent", null);
        ReflectionHelpers.setStaticField(Class.forName("com.examples.tool.UITool"), "mProcessDialog", null);
        // Static screen modes and Business state survive between tests. They are set to one fixed
        // starting state before onCreate.
        BusinessPrepareActivity.mServiceMode = VideoActivity.ServiceMode.SELFHELP_REC;
        BusinessPrepareActivity.mServiceQueueInfo = null;
        VideoActivity.mServiceMode = VideoActivity.ServiceMode.SELFHELP_REC;
        Business.callbackContext = null;
        Business.helpBean = new HelpBean();
        // Robolectric already ran onCreate against the old statics. This second run, after all of
        // them are dropped, rebuilds the singletons fresh.
        app().onCreate();
    }

    /** The application under test. */
    public Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
