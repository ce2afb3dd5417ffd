/*
 * Tests QualerexVideoSDK's init and uninit with a plain Application. Four shadows record the
 * callback each manager's setCallback receives during init. The managers' singletons and recorded
 * callbacks are cleared before and after each test, so no instance built under these shadows is
 * reused elsewhere. The tests check how the data save path is chosen, that callbacks are wired,
 * that a null context fails first, and that uninit removes a queued watch update.
 */
package com.qualerex.cloudroomvideosdk;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import com.qualerex.cloudroomvideosdk.model.*;

import java.io.File;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** QualerexVideoSDK init/uninit and its data path. */
@RunWith(RobolectricTestRunner.class)
// A plain application: nothing may call these shadows on singletons made under the stand-in's before they are dropped.
@Config(application = Application.class,
    shadows = {SdkInitTest.Mgr.class, SdkInitTest.Queue.class, SdkInitTest.Http.class, SdkInitTest.Meeting.class})
public class SdkInitTest {
  // What init hands the engine as each manager's callback.
  @Implements(QualerexVideoMgr.class) public static class Mgr {
    /**
     * Static because the test reads it after init without a handle to the shadow instance;
     * dropSingletons clears it. The other three shadows work the same way.
     */
    static Object cb;
    @Implementation protected void setCallback(QualerexVideoMgr.QualerexVideoMgrCallback c) { cb = c; }
  }

  @Implements(QualerexQueue.class) public static class Queue {
    static Object cb;
    @Implementation protected void setCallback(QualerexQueue.QualerexQueueCallback c) { cb = c; }
  }

  @Implements(QualerexHttpFileMgr.class) public static class Http {
    static Object cb;
    @Implementation protected void setCallback(QualerexHttpFileMgr.QualerexHttpFileMgrCallback c) { cb = c; }
  }

  @Implements(QualerexVideoMeeting.class) public static class Meeting {
    static Object cb;
    @Implementation protected void setCallback(QualerexVideoMeeting.QualerexVideoCallback c) { cb = c; }
  }

  // The plain Application named in @Config.
  private final Application app = RuntimeEnvironment.getApplication();

  /** Singletons made here (with these shadows) must not outlive the class, nor older ones be used here. */
  @Before
  @After
  public void dropSingletons() {
    for (Class<?> c : new Class<?>[] {QualerexVideoMgr.class, QualerexQueue.class, QualerexHttpFileMgr.class,
        QualerexVideoMeeting.class}) {
      // With the static instance nulled, the next getInstance builds a fresh object under this
      // class's shadows.
      ReflectionHelpers.setStaticField(c, "mInstance", null);
    }
    // The chained assignment clears all four recorded callbacks at once.
    Mgr.cb = Queue.cb = Http.cb = Meeting.cb = null;
  }

  @Test
  public void initFillsEmptySavePathOnExternalStorageAndWiresCallbacks() {
    SdkInitDat dat = new SdkInitDat();
    dat.sdkDatSavePath = "";
    assertEquals(CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR, QualerexVideoSDK.getInstance().init(app, dat));
    // The empty path is replaced by external storage plus the app's package folder and
    // QualerexVideoSDK, and init creates that directory.
    String expected = Environment.getExternalStorageDirectory().getAbsolutePath()
        + "/com.dorralin.app/QualerexVideoSDK";
    assertEquals(expected, dat.sdkDatSavePath);
    assertTrue(new File(expected).isDirectory());
    // Each manager must be given the singleton callback of its own kind.
    assertSame(MgrCallback.getInstance(), Mgr.cb);
    assertSame(QueueCallback.getInstance(), Queue.cb);
    assertSame(HttpFileMgrCallback.getInstance(), Http.cb);
    assertSame(MeetingCallback.getInstance(), Meeting.cb);
  }

  @Test
  public void savePathFallsBackToPrivateDirWhenExternalUnusable() throws Exception {
    // A plain file used as external storage, so creating directories under it fails and init has
    // to fall back.
    File notADir = new File(app.getCacheDir(), "ext-is-a-file");
    assertTrue(notADir.createNewFile());
    ShadowEnvironment.setExternalStorageDirectory(notADir.toPath());  // mkdirs under it fails
    SdkInitDat dat = new SdkInitDat();
    QualerexVideoSDK.getInstance().init(app, dat);
    // The fallback is the app's private QualerexVideoSDK directory from getDir.
    assertEquals(app.getDir("QualerexVideoSDK", Context.MODE_PRIVATE).getAbsolutePath(), dat.sdkDatSavePath);
  }

  @Test
  public void initFailsWithoutContextBeforeWiring() {
    SdkInitDat dat = new SdkInitDat();
    // A valid path leaves the null context as the only cause of failure, and no manager may be
    // wired before it.
    dat.sdkDatSavePath = app.getCacheDir().getPath();
    assertEquals(CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_UNKNOWERR, QualerexVideoSDK.getInstance().init(null, dat));
    assertNull(Mgr.cb);
    assertNull(Meeting.cb);
  }

  @Test
  public void uninitDropsPendingWatchUpdate() {
    SDKUIHelper helper = SDKUIHelper.getInstance();
    Handler handler = ReflectionHelpers.getField(helper, "mMainHandler");
    Runnable update = ReflectionHelpers.getField(helper, "mUpdateWatchRunnable");
    // Posts the update runnable on the main handler; the looper is not idled, so it stays pending
    // until uninit removes it.
    helper.updateWatchVideos();
    assertTrue(handler.hasCallbacks(update));
    QualerexVideoSDK.getInstance().uninit();
    assertFalse(handler.hasCallbacks(update));
  }
}
