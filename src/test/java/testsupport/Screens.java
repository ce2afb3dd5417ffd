package testsupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.ViewGroup;

import com.app.demo.MainActivity2;
import com.dorralin.app.R;
import com.example.main.BusinessPrepareActivity;
import com.example.main.VideoActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.engine.MeetingServer;

/** Short ways through the app's screens for the tests (each step is the app's own start and buttons). */
public final class Screens {
    public static final String ME = "abc";   // the user ID MainActivity2's login gets (its privAcnt)

    private Screens() {}

    /** Delivers what is due on the main looper (the engine's callbacks among it). */
    public static void idle() {
        // Runs only what is due now. Posts delayed by 66 ms, such as frames, need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main looper (the engine's frames come every 66 ms). */
    public static void idleFor(long ms) {
        // For example, idleFor(200) lets three frames come (at 66, 132 and 198 ms).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static String toast() {
        // Null when no toast has been shown in this test.
        CharSequence t = ShadowToast.getTextOfLatestToast();
        return t == null ? null : t.toString();
    }

    public static String str(int resId, Object... args) {
        return RuntimeEnvironment.getApplication().getString(resId, args);
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The permissions BusinessPrepareActivity asks for. */
    public static void grantPermissions() {
        // Must come before BusinessPrepareActivity is built; selfHelpVideo calls it first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    public static MainActivity2 main() {
        // setup() takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(MainActivity2.class).setup().get();
    }

    /** MainActivity2 after btn_login with the default settings. */
    public static MainActivity2 loggedIn() {
        MainActivity2 main = main();
        main.findViewById(R.id.btn_login).performClick();
        // The login answer is a callback posted to the main looper. Idling delivers it before the
        // check.
        idle();
        assertEquals(ME, MeetingServer.loggedInUser());
        return main;
    }

    /** Builds the activity that was started last, checking it is the expected one. */
    public static <T extends Activity> T next(Class<T> type) {
        // Each call takes one started intent off the queue, so calls must follow the order of
        // starts. With none left this returns null, and the next line fails with a
        // NullPointerException rather than an assertion.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built with the started intent, so its extras reach the activity.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Login, btn_help_your_self, BusinessPrepareActivity (permissions granted), VideoActivity. */
    public static VideoActivity selfHelpVideo() {
        grantPermissions();
        MainActivity2 main = loggedIn();
        main.findViewById(R.id.btn_help_your_self).performClick();
        // Built only so that it starts VideoActivity; the instance itself is not kept.
        next(BusinessPrepareActivity.class);
        return next(VideoActivity.class);
    }

    /** An agent calls the logged-in user; MainActivity2 accepts and opens VideoActivity; the agent joins. */
    public static VideoActivity remoteVideo(String agentID) {
        // Throws IllegalStateException if nobody is logged in. The empty string is the call's
        // parameter.
        MeetingServer.agentCallsIn(agentID, "");
        idle();
        VideoActivity video = next(VideoActivity.class);
        // currentMeeting is 0 until the app has entered the meeting, and agentJoins throws for 0.
        // So this must come after VideoActivity is set up and the looper idled.
        MeetingServer.agentJoins(agentID, MeetingServer.currentMeeting());
        idle();
        return video;
    }

    /** The video view at an index in VideoActivity's videos row (0: own, 1: peer). */
    public static <T> T videoView(VideoActivity video, int index) {
        // Unchecked: a wrong type fails with ClassCastException at the caller's assignment. An
        // index with no child gives null.
        return (T) ((ViewGroup) video.findViewById(R.id.videos)).getChildAt(index);
    }

    /**
     * Robolectric's TextureView never gets its surface, so the test plays the system and tells the
     * view's texture listener that one is available (the view draws only then).
     */
    public static void giveSurface(ViewGroup glView) {
        // Expects the TextureView as the view's first child; anything else throws
        // ClassCastException.
        TextureView texture = (TextureView) glView.getChildAt(0);
        // Texture name 0. The size 160×120 is the engine's frame size.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 120);
    }
}
