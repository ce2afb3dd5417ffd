/*
 * Tests the SDK's video rendering under ShadowMeeting, which reports "me" as the own user, returns
 * the frame or RGB image the test stored, and records the watch list. Covered: watching and
 * pulling a peer's frames through MeetingCallback, and the render and program chosen per format,
 * which refuse partial frames. Also covered: texture sizing per scale type with a 5% snap, saving
 * pictures from the RGB image, quality levels encoded in the camera id, H264 frames held back
 * until an SPS, and the H264 render's backlog and codec buffers.
 */
package com.qualerex.cloudroomvideosdk;

import static android.graphics.Bitmap.CompressFormat.PNG;
import static com.qualerex.cloudroomvideosdk.model.VIDEO_FORMAT.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.*;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import com.qualerex.cloudroomvideosdk.model.*;

import java.io.File;
import java.util.*;
import java.util.concurrent.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.util.ReflectionHelpers;

/** Video rendering. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoRenderTest.ShadowMeeting.class)
public class VideoRenderTest {
  /** The engine's side here: own user, frames, RGB image, watch list. */
  @Implements(QualerexVideoMeeting.class)
  public static class ShadowMeeting {
    /**
     * Null means the engine has no frame, so getVideoImg reports false.
     */
    static RawFrame frame;
    static ScreenShareImg rgb;
    static ArrayList<UsrVideoId> watched;

    @Implementation protected String getMyUserID() { return "me"; }

    @Implementation protected void watchVideos(ArrayList<UsrVideoId> v) { watched = v; }

    @Implementation protected boolean getVideoImg(UsrVideoId id, RawFrame f) {
      if (frame == null) return false;
      // The caller supplies the RawFrame, so the stored frame's fields are copied into it.
      f.dat = frame.dat; f.fmt = frame.fmt; f.frmTime = frame.frmTime;
      f.frameWidth = frame.frameWidth; f.frameHeight = frame.frameHeight;
      return true;
    }

    @Implementation protected boolean getVideoRGBImg(UsrVideoId id, ScreenShareImg img) {
      if (rgb == null) return false;
      img.rgbDat = rgb.rgbDat; img.rgbWidth = rgb.rgbWidth; img.rgbHeight = rgb.rgbHeight;
      return true;
    }
  }

  private final Context app = RuntimeEnvironment.getApplication();
  private final UsrVideoId peer = new UsrVideoId("peer", (short) 2);

  /** The singleton outlives the class: none made under this shadow may reach the stand-in's, nor theirs this one. */
  @Before
  @After
  public void reset() {
    ReflectionHelpers.setStaticField(QualerexVideoMeeting.class, "mInstance", null);
    ShadowMeeting.frame = null;
    ShadowMeeting.rgb = null;
  }

  private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Waits until the render thread has handled what was posted to it. */
  private static void idle(CRGLBaseRender r) throws InterruptedException {
    // Handler messages run in order, so when the latch is counted down, everything posted earlier
    // on the render thread has run; the wait gives up after 10 s.
    CountDownLatch done = new CountDownLatch(1);
    r.mRenderHandler.post(done::countDown);
    assertTrue(done.await(10, TimeUnit.SECONDS));
  }

  private static RawFrame frame(VIDEO_FORMAT fmt, int size, long t, int... bytes) {
    RawFrame f = new RawFrame();
    f.fmt = fmt; f.frameWidth = f.frameHeight = size; f.frmTime = t;
    f.dat = new byte[bytes.length];
    for (int i = 0; i < bytes.length; i++) f.dat[i] = (byte) bytes[i];
    return f;
  }

  private static void deliver(VideoUIView v, RawFrame f) {
    ShadowMeeting.frame = f;
    // Notified with the view's own encoded camera id so the view accepts it; idling runs the pull
    // it posts on the main thread.
    v.notifyVideoData(new UsrVideoId("peer", v.getCamID()), f.frmTime);
    idle();
  }

  private static String bounds(VideoUIView v) {
    // Child 0 is the texture view whose placement the scale type sets.
    View t = v.getChildAt(0);
    return t.getLeft() + "," + t.getTop() + "," + t.getRight() + "," + t.getBottom();
  }

  private static <T> T field(Object o, String name) { return ReflectionHelpers.getField(o, name); }

  @Test
  public void peerVideoIsWatchedPulledAndDrawnByFrameRender() {
    VideoUIView view = new VideoUIView(app);
    // Quality level 2 turns camera 2 into id 102.
    view.setUsrVideoId(peer, 2);
    ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
    screen.get().setContentView(view);
    idle();
    // Attaching the view to a window is what puts it on the watch list.
    assertTrue(ShadowMeeting.watched.contains(new UsrVideoId("peer", (short) 102)));

    view.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
    // A 4x4 I420 frame needs 4*4*3/2 = 24 bytes.
    ShadowMeeting.frame = frame(VFMT_YUV420P, 4, 1, new int[24]);
    // MeetingCallback routes the notification to the watching view, which then pulls the frame
    // with getVideoImg.
    MeetingCallback.getInstance().notifyVideoData(new UsrVideoId("peer", (short) 102), 1);
    idle();
    assertEquals(4, view.getPicWidth());
    CRGLBaseRender render = field(view, "mGLFrameRender");
    assertEquals(CRGLFrameRender.class, render.getClass());
    assertEquals(VFMT_YUV420P, render.mFormat);
    screen.pause().stop().destroy();  // leaves SDKUIHelper's list
  }

  private static CRGLProgram program(VIDEO_FORMAT fmt) {
    // createProgram is reached by reflection, and the program must be initialised before frames
    // are given to it.
    CRGLProgram p = ReflectionHelpers.callStaticMethod(CRGLFrameRender.class, "createProgram",
        ReflectionHelpers.ClassParameter.from(VIDEO_FORMAT.class, fmt));
    p.initProgram();
    return p;
  }

  @Test
  public void renderAndProgramPerFormatKeepOnlyWholeFrames() {
    for (VIDEO_FORMAT fmt : new VIDEO_FORMAT[] {VFMT_YUV420P, VFMT_ARGB32, VFMT_H264}) {
      CRGLBaseRender r = CRGLBaseRender.createRender(fmt, new SurfaceTexture(0));
      assertEquals(fmt == VFMT_H264 ? CRGLH264Render.class : CRGLFrameRender.class, r.getClass());
      assertEquals(fmt, r.mFormat);
      r.destroyRender();
    }
    CRGLProgram yuv = program(VFMT_YUV420P);
    assertTrue(yuv instanceof CRGLYUVProgram);
    assertEquals(3, yuv.mTextureIds.length);  // Y, U and V planes
    yuv.updateFrame(new byte[11], 4, 2);  // I420 4x2 needs 12 bytes
    // A short frame is not kept, so there is nothing to show.
    assertNull(yuv.mShowBytes);
    yuv.updateFrame(new byte[12], 4, 2);
    assertEquals(12, yuv.mShowBytes.length);
    // clearBuffer drops the kept frame.
    yuv.clearBuffer();
    assertNull(yuv.mShowBytes);

    CRGLProgram rgb = program(VFMT_ARGB32);
    assertTrue(rgb instanceof CRGLRGBProgram);
    assertEquals(1, rgb.mTextureIds.length);
    rgb.updateFrame(new byte[15], 2, 2);  // 2x2 ARGB needs 16 bytes
    assertNull(rgb.mShowBytes);
    rgb.updateFrame(new byte[16], 2, 2);
    assertEquals(16, rgb.mShowBytes.length);
  }

  @Test
  public void textureSizedPerScaleTypeWithFivePercentSnap() {
    VideoUIView v = new VideoUIView(app);
    // Measured and laid out at 1000x500 by hand, with no window.
    v.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
    v.layout(0, 0, 1000, 500);
    assertEquals("0,0,1000,500", bounds(v));  // no frame yet: fills the parent
    v.update(null, 640, 480, VFMT_YUV420P, 1);
    // Fit to height: 500*640/480 is about 666 wide, leaving (1000-666)/2 = 167 on each side.
    assertEquals("167,0,833,500", bounds(v));  // center inside: fit to height
    v.update(null, 1000, 520, VFMT_YUV420P, 2);  // width 961 (96%) snaps to 1000
    assertEquals("0,0,1000,500", bounds(v));
    v.update(null, 1000, 480, VFMT_YUV420P, 3);  // height 480 (96%) snaps to 500
    assertEquals("0,0,1000,500", bounds(v));
    v.update(null, 1000, 540, VFMT_YUV420P, 4);  // width 925 (92.5%) stays
    assertEquals("37,0,963,500", bounds(v));

    v.update(null, 640, 480, VFMT_YUV420P, 5);
    v.setScaleType(CRGLTextureView.SCALE_TYPE_CENTERCROP);
    // Fit to width: 1000*480/640 = 750 high, so 125 hangs off the top and the bottom.
    assertEquals("0,-125,1000,625", bounds(v));  // center crop: fit to width
    v.update(null, 1280, 480, VFMT_YUV420P, 6);
    // Fit to height gives about 1333 wide, centred, so about 166 hangs off each side.
    assertEquals("-166,0,1166,500", bounds(v));  // center crop: fit to height
    v.setScaleType(CRGLTextureView.SCALE_TYPE_FITXY);
    // FITXY stretches to fill the view exactly, whatever the frame's shape.
    assertEquals("0,0,1000,500", bounds(v));
  }

  @Test
  public void picturesSavedFromEngineRgbImageOnly() {
    VideoUIView v = new VideoUIView(app);
    String file = new File(app.getCacheDir(), "pic.png").getPath();
    v.setUsrVideoId(peer, 1);
    // Without an engine image the file save returns -1 and the Base64 save returns null.
    assertEquals(-1, v.savePicToFile(file, PNG));  // engine has no image
    assertNull(v.savePicToBase64(PNG));

    // A 4x3 image of 12 zero pixels; the saved PNG must decode with the same width and height.
    ScreenShareImg img = ShadowMeeting.rgb = new ScreenShareImg();
    img.rgbWidth = 4;
    img.rgbHeight = 3;
    img.rgbDat = new int[12];
    assertEquals(0, v.savePicToFile(file, PNG));
    assertEquals(4, BitmapFactory.decodeFile(file).getWidth());
    byte[] png = Base64.decode(v.savePicToBase64(PNG), Base64.DEFAULT);
    assertEquals(3, BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());

    // With no video id nothing is saved, even though the engine still has an RGB image.
    v.setUsrVideoId(null);  // no video: nothing to draw
    assertEquals(-1, v.savePicToFile(file, PNG));
  }

  @Test
  public void qualityLevelEncodedInCamIdAndMatchedByNotify() {
    VideoUIView v = new VideoUIView(app);
    v.setUsrVideoId(peer, 1);
    // At level 1 the id is the plain camera number: 2, then 102 at level 2 and 202 at level 3.
    assertEquals(2, v.getCamID());
    v.setQualityLevel(2);
    assertEquals(102, v.getCamID());
    v.setQualityLevel(4);  // outside 2..3: unchanged
    assertEquals(2, v.getCamID());
    v.setUsrVideoId(null, 2);
    assertEquals(-101, v.getCamID());
    // Own video is held at level 1 whatever is asked for, so its id stays 0.
    v.setUsrVideoId(new UsrVideoId("me", (short) 0), 3);  // own video: always level 1
    assertEquals(1, v.getQualityLevel());
    assertEquals(0, v.getCamID());

    v.setUsrVideoId(peer, 3);
    assertEquals(202, v.getCamID());
    Handler h = field(v, "mMainHandler");
    Runnable pull = field(v, "mVideoDataRunnable");
    // Both the user id and the encoded camera id must match before the pull runnable is posted on
    // the main handler.
    v.notifyVideoData(new UsrVideoId("peer", (short) 2), 1);  // raw camera id: not ours
    v.notifyVideoData(new UsrVideoId("other", (short) 202), 1);
    assertFalse(h.hasCallbacks(pull));
    v.notifyVideoData(new UsrVideoId("peer", (short) 202), 1);
    assertTrue(h.hasCallbacks(pull));
  }

  @Test
  public void h264FramesDroppedUntilOneStartsWithSps() {
    VideoUIView v = new VideoUIView(app);
    v.setUsrVideoId(peer, 1);
    v.onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 64);
    // Frames before the first SPS are not drawn, and no render is created for them.
    deliver(v, frame(VFMT_H264, 64, 1, 0, 0, 0, 1, 0x41, 9, 9, 9));
    assertTrue(v.isPicEmpty());  // P slice first: dropped
    assertNull(field(v, "mGLFrameRender"));
    deliver(v, frame(VFMT_H264, 64, 2, 0, 0, 0, 1, 0x67));  // a bare SPS: only the 4-byte start code can match it
    assertEquals(64, v.getPicWidth());  // SPS after 00 00 00 01
    assertTrue(field(v, "mGLFrameRender") instanceof CRGLH264Render);
    deliver(v, frame(VFMT_H264, 32, 3, 0, 0, 0, 1, 0x41, 9, 9, 9));
    assertEquals(32, v.getPicWidth());  // decoding: P passes

    // After clear the SPS gate applies again, so a new surface is given.
    v.clear();  // H264 forgotten
    v.onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 64);
    // The same gate, this time with the 3-byte start code.
    deliver(v, frame(VFMT_H264, 48, 4, 0, 0, 1, 0x41, 9, 9, 9));
    assertTrue(v.isPicEmpty());
    deliver(v, frame(VFMT_H264, 48, 5, 0, 0, 1, 0x67, 9, 9, 9));
    assertEquals(48, v.getPicWidth());  // SPS after 00 00 01
  }

  @Test
  public void h264RenderDropsBacklogOnSpsAfterEitherStartCode() throws Exception {
    // Without a surface nothing is decoded, so mFrames shows what the render keeps.
    CRGLBaseRender r = CRGLBaseRender.createRender(VFMT_H264, null);  // no surface: frames stay queued
    LinkedList<?> frames = field(r, "mFrames");
    byte[][] sent = {
        {0, 0, 0, 1, 0x41, 5}, {0, 0, 0, 1, 0x41, 6},  // 2 queued
        {0, 0, 1, 0x67, 0x42},  // SPS, 3-byte form: backlog dropped
        {0, 0, 1, 0x41, 0x67},  // 0x67 is not the NAL byte
        {0, 0, 0, 1, 0x67},  // SPS, 4-byte form
        {0, 0, 1, 0x67}};  // too short to tell
    // Expected queue sizes: two P frames make 1 then 2; the 3-byte SPS clears the backlog to 1; a
    // P frame makes 2; the 4-byte SPS clears to 1; the short frame makes 2.
    int[] queued = {1, 2, 1, 2, 1, 2};
    for (int i = 0; i < sent.length; i++) {
      r.updateFrame(sent[i], 8, 8, VFMT_H264, i);
      // Waits for the render thread to handle this frame before the queue is counted.
      idle(r);
      assertEquals("after frame " + i, queued[i], frames.size());
    }
  }

  @Test
  public void h264RenderDecodesEveryQueuedFrameAndGivesEveryBufferBack() throws Exception {
    CRGLBaseRender r = CRGLBaseRender.createRender(VFMT_H264, new SurfaceTexture(0));
    CountDownLatch hold = new CountDownLatch(1);
    // Blocks the render thread so all three frames are queued before any rendering runs.
    r.mRenderHandler.post(() -> { try { hold.await(); } catch (InterruptedException e) { } });
    for (int i = 0; i < 3; i++) r.updateFrame(new byte[] {0, 0, 0, 1, 0x41, (byte) i}, 8, 8, VFMT_H264, i);
    hold.countDown();  // three frames, one render request
    for (int i = 0; i < 10; i++) idle(r);  // each pass decodes one frame
    assertTrue(((LinkedList<?>) field(r, "mFrames")).isEmpty());
    // Read by reflection to count the input buffers the codec can hand out again.
    MediaCodec codec = field(r, "mMediaCodec");
    int free = 0;  // each frame's output buffer was released, so its input buffer is back
    while (codec.dequeueInputBuffer(0) >= 0) free++;
    assertEquals(10, free);  // all of the codec's buffers, output index 1 among them
    r.destroyRender();
  }
}
