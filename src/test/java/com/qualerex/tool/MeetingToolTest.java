/*
 * Tests MeetingTool under Robolectric, with the Engine shadow replacing its engine-facing methods
 * so that each forwarded event is recorded as a string. Each test gets the tool from
 * MeetingHelper.init with an OEM key, then reaches its private field and methods by reflection.
 * The tests check the OEM-keyed action names, the choice of audio stream with volume clamping, and
 * which broadcasts reach the engine before and after the libs are marked loaded.
 */
package com.qualerex.tool;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.qualerex.cloudroomvideosdk.QualerexVideoSDK;
import com.qualerex.cloudroomvideosdk.model.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** MeetingTool. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MeetingToolTest.Engine.class)
public class MeetingToolTest {
  /** Records what the tool forwards to the engine. */
  @Implements(MeetingTool.class)
  public static class Engine {
    /**
     * Static, so it outlives each test; reset clears it, and tests compare it in order.
     */
    static final List<String> calls = new ArrayList<>();
    @Implementation protected void networkChanged() { calls.add("net"); }
    @Implementation protected void screenStateChanged(boolean on) { calls.add("screen:" + on); }
    @Implementation protected void headsetChanged(boolean in, boolean mic) { calls.add("headset:" + in + ":" + mic); }
    /**
     * Records entries as "level:text", so the expected lists below prefix the log level number.
     */
    @Implementation protected static void javaLog(int level, String text) { calls.add(level + ":" + text); }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final AudioManager audio = app.getSystemService(AudioManager.class);

  /**
   * Runs both before and after, because the recorded calls and MeetingTool's static mMeetLibsLoad
   * flag would otherwise carry over into the next test.
   */
  @Before
  @After
  public void reset() {
    Engine.calls.clear();
    ReflectionHelpers.setStaticField(MeetingTool.class, "mMeetLibsLoad", false);
  }

  /**
   * init must return true; the tool is then read from the helper's private mMeetingTool field.
   */
  private MeetingTool tool(String oem) {
    assertTrue(MeetingHelper.getInstance().init(app, oem));
    return ReflectionHelpers.getField(MeetingHelper.getInstance(), "mMeetingTool");
  }

  /**
   * Without an argument it calls the no-argument method; otherwise only arg[0] is passed, typed as
   * a primitive boolean parameter.
   */
  private static void call(MeetingTool t, String method, boolean... arg) {
    if (arg.length == 0) ReflectionHelpers.callInstanceMethod(t, method);
    else ReflectionHelpers.callInstanceMethod(t, method, ClassParameter.from(boolean.class, arg[0]));
  }

  /**
   * Idling the main looper delivers the broadcast, so the receivers have run before the test
   * asserts.
   */
  private void broadcast(String action) {
    app.sendBroadcast(new Intent(action));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void sdkInitStartsToolWithOemKeyedActions() {
    SdkInitDat dat = new SdkInitDat();
    dat.sdkDatSavePath = app.getCacheDir().getPath();
    dat.oemID = "OEM7";
    // The tool read below is the one the SDK's init left in MeetingHelper, and its action names
    // end with "_" plus the oemID.
    assertEquals(CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR, QualerexVideoSDK.getInstance().init(app, dat));
    MeetingTool t = ReflectionHelpers.getField(MeetingHelper.getInstance(), "mMeetingTool");
    assertEquals("MeetingTool.ACTION_START_MEETING_OEM7", t.ACTION_START_MEETING);
    assertEquals("MeetingTool.ACTION_START_MEETING_RSP_OEM7", t.ACTION_MEETING_RSP);
    assertEquals("MeetingMonitor.ACTION_MONITOR_RSP_OEM7", t.ACTION_MONITOR_RSP);
    assertEquals("MeetingMonitor.ACTION_MEETIiNG_END_OEM7", t.ACTION_MEETING_END);

    // A null key leaves the suffix empty, giving names that end in a bare "_".
    assertEquals("MeetingTool.ACTION_STOP_MEETING_", tool(null).ACTION_STOP_MEETING);  // no key
  }

  @Test
  public void noBoxIniMeansVoiceCallStreamAndVolumeClampedToIt() {
    MeetingTool t = tool("K");
    assertFalse(t.bCloudBox());  // /system/box.ini absent
    assertEquals(STREAM_VOICE_CALL, t.getAudioStreanType());
    // Saved so the test can show that changing the voice-call volume leaves the music stream
    // alone.
    int music = audio.getStreamVolume(STREAM_MUSIC);
    // 99 clamps to the stream's maximum; -3 below clamps to 0.
    t.setStreamVolume(99, false);
    assertEquals(audio.getStreamMaxVolume(STREAM_VOICE_CALL), audio.getStreamVolume(STREAM_VOICE_CALL));
    t.setStreamVolume(-3, false);
    assertEquals(0, audio.getStreamVolume(STREAM_VOICE_CALL));
    assertEquals(music, audio.getStreamVolume(STREAM_MUSIC));

    call(t, "setBCloudBox", true);  // a box plays on the music stream
    assertEquals(STREAM_MUSIC, t.getAudioStreanType());
    t.setStreamVolume(99, true);
    assertEquals(audio.getStreamMaxVolume(STREAM_MUSIC), audio.getStreamVolume(STREAM_MUSIC));
    assertEquals(0, audio.getStreamVolume(STREAM_VOICE_CALL));
  }

  @Test
  public void receiversForwardOnlyOnceLibsLoadedAndScreenOnlyOnABox() {
    MeetingTool t = tool("K");
    call(t, "watchNetwork");
    call(t, "watchScreenState");
    // Built from the current network type, so it matches whatever the environment reports.
    String logged = "networkChanged:" + AndroidTool.getNetworkTypeStr(app);

    broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
    broadcast(Intent.ACTION_SCREEN_OFF);
    assertTrue(Engine.calls.isEmpty());  // libs not loaded: logcat only
    assertTrue(ShadowLog.getLogsForTag("javaLog").stream().anyMatch(l -> l.msg.equals(logged)));

    call(t, "meetLibsLoad", true);
    broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
    broadcast(Intent.ACTION_SCREEN_OFF);  // not a box: ignored
    // The log entry comes before the forward; the screen-off event is dropped.
    assertEquals(List.of("1:" + logged, "net"), Engine.calls);  // INFO is level 1

    call(t, "setBCloudBox", true);
    // Cleared after switching to a box, so only the two screen events are counted.
    Engine.calls.clear();
    broadcast(Intent.ACTION_SCREEN_OFF);
    broadcast(Intent.ACTION_SCREEN_ON);
    assertEquals(List.of("screen:false", "screen:true"), Engine.calls);

    call(t, "watchHeadset");
    Engine.calls.clear();
    // state 1 and microphone 1 become headset:true:true, after a level 0 log entry.
    app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("0:HeadsetReceiver :1", "headset:true:true"), Engine.calls);  // a headset with a mic
  }
}
