/*
 * Stand-in for the video SDK's native engine and its meeting server: the natives of
 * QualerexVideoMeeting (members, cameras and pictures, chat, local recording, media playing,
 * screen share), answered from MeetingServer's state.
 */
package standin.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;

import com.qualerex.cloudroomvideosdk.QualerexVideoMeeting;
import com.qualerex.cloudroomvideosdk.QualerexVideoMeeting.QualerexVideoCallback;
import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.MEDIA_STOP_REASON;
import com.qualerex.cloudroomvideosdk.model.MediaFrame;
import com.qualerex.cloudroomvideosdk.model.RawFrame;
import com.qualerex.cloudroomvideosdk.model.ScreenShareImg;
import com.qualerex.cloudroomvideosdk.model.Size;
import com.qualerex.cloudroomvideosdk.model.UsrVideoId;
import com.qualerex.cloudroomvideosdk.model.VIDEO_FORMAT;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import static com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF.*;
import static standin.engine.MeetingServer.H;
import static standin.engine.MeetingServer.W;
import static standin.engine.MeetingServer.toMeeting;

/**
 * Robolectric shadow of QualerexVideoMeeting whose methods read and change MeetingServer's static
 * state and post results through toMeeting to the callback kept by setCallback. enterMeeting
 * checks login, that the meeting exists and its password (a null password counts as empty), leaves
 * any other meeting, then joins and tells the members. Camera and media pictures are drawn by
 * MeetingServer at W by H in YUV420P, and the RGB variants convert them with toArgb. Stopping a
 * local recording writes an MP4 ftyp box and an mdat box holding a text summary and one camera
 * picture. startPlayMedia takes the file's length from a version-0 mvhd box as duration divided by
 * timescale, or 0 when there is none. Screen share asks ScreenCapture for permission, and
 * ShadowScreenCapture handles the answer.
 */
@Implements(QualerexVideoMeeting.class)
public class ShadowVideoMeeting {

    @Implementation
    protected void setCallback(QualerexVideoCallback cb) {
        MeetingServer.meetingCb = cb;
    }

    @Implementation
    protected void enterMeeting(int meetID, String pswd) {
        MeetingServer.Meeting m = MeetingServer.meetings.get(meetID);
        CRVIDEOSDK_ERR_DEF err = MeetingServer.me == null ? CRVIDEOSDK_NOT_LOGIN
                : m == null ? CRVIDEOSDK_MEETNOTEXIST
                : !m.pswd.equals(pswd == null ? "" : pswd) ? CRVIDEOSDK_AUTHERROR : CRVIDEOSDK_NOERR;
        if (err == CRVIDEOSDK_NOERR) {
            if (MeetingServer.myMeeting != meetID) MeetingServer.leaveMeeting();
            MeetingServer.myMeeting = meetID;
            m.members.add(MeetingServer.me);
            MeetingServer.tellMembers(meetID, "userEnterMeeting " + MeetingServer.me);
        }
        toMeeting(cb -> cb.enterMeetingRslt(err));
        MeetingServer.keepTicking();
    }

    @Implementation
    protected void exitMeeting() {
        MeetingServer.leaveMeeting();
    }

    @Implementation
    protected String getMyUserID() {
        return MeetingServer.me;
    }

    @Implementation
    protected boolean isUserInMeeting(String userID) {
        return userID != null && MeetingServer.inMyMeeting(userID);
    }

    @Implementation
    protected short getDefaultVideo(String userID) {
        return 1;
    }

    @Implementation
    protected void openVideo(String userID) {
        if (userID != null && MeetingServer.inMyMeeting(userID)) MeetingServer.camerasOpen.add(userID);
        MeetingServer.keepTicking();
    }

    @Implementation
    protected void openMic(String userID) {
        if (userID != null && MeetingServer.inMyMeeting(userID)) MeetingServer.micsOpen.add(userID);
    }

    @Implementation
    protected void watchVideos(ArrayList<UsrVideoId> videos) {
        MeetingServer.watched = videos == null ? new ArrayList<>() : new ArrayList<>(videos);
        MeetingServer.keepTicking();
    }

    /** The camera picture of an open camera in the meeting (video 1, at any quality level). */
    @Implementation
    protected boolean getVideoImg(UsrVideoId id, RawFrame frame) {
        if (id == null || id.videoID % 100 != 1 || !MeetingServer.camerasOpen.contains(id.userId)
                || !MeetingServer.inMyMeeting(id.userId)) {
            return false;
        }
        if (frame.dat == null || frame.dat.length != W * H * 3 / 2) frame.dat = new byte[W * H * 3 / 2];
        MeetingServer.drawCamera(id.userId, MeetingServer.frameNo, frame.dat);
        frame.fmt = VIDEO_FORMAT.VFMT_YUV420P;
        frame.frameWidth = W;
        frame.frameHeight = H;
        frame.frmTime = MeetingServer.frameTime;
        return true;
    }

    @Implementation
    protected boolean getVideoRGBImg(UsrVideoId id, ScreenShareImg img) {
        RawFrame frame = new RawFrame();
        if (!getVideoImg(id, frame)) return false;
        img.rgbDat = MeetingServer.toArgb(frame.dat);
        img.rgbWidth = W;
        img.rgbHeight = H;
        return true;
    }

    @Implementation
    protected String sendIMmsg(String text, String cookie) {
        String taskID = MeetingServer.newTask("im");
        MeetingServer.Meeting m = MeetingServer.meetings.get(MeetingServer.myMeeting);
        if (m == null) {
            toMeeting(cb -> cb.sendIMmsgRlst(taskID, CRVIDEOSDK_MEETNOTEXIST, cookie));
            return taskID;
        }
        String from = MeetingServer.me;
        int sendTime = (int) (System.currentTimeMillis() / 1000);
        for (String u : m.members) {
            if (u.equals(from)) toMeeting(cb -> cb.notifyIMmsg(from, text, sendTime));
            else MeetingServer.far(u).im.add(from + ": " + text);
        }
        toMeeting(cb -> cb.sendIMmsgRlst(taskID, CRVIDEOSDK_NOERR, cookie));
        return taskID;
    }

    @Implementation
    protected void startLocRecord(String pathFileName) {
        if (MeetingServer.myMeeting == 0 || TextUtils.isEmpty(pathFileName)) {
            toMeeting(cb -> cb.recordErr(CRVIDEOSDK_RECORDFILE_STATE_ERR));
            return;
        }
        MeetingServer.recordPath = pathFileName;
        MeetingServer.recordStartFrame = MeetingServer.frameNo;
        MeetingServer.recordStartTime = SystemClock.uptimeMillis();
        toMeeting(cb -> cb.recordStateChanged(1));
    }

    /** Writes the recording: an MP4 file-type box, then a data box with what was recorded. */
    @Implementation
    protected void stopLocRecord() {
        String path = MeetingServer.recordPath;
        if (path == null) return;
        MeetingServer.recordPath = null;
        File file = new File(path);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(recording());
            MeetingServer.lastRecordFile = path;
        } catch (IOException e) {
            file.delete();
            toMeeting(cb -> cb.recordErr(CRVIDEOSDK_FILE_WRITE_ERR));
        }
        toMeeting(cb -> cb.recordStateChanged(0));
    }

    private static byte[] recording() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String about = "meeting=" + MeetingServer.myMeeting + " members=" + MeetingServer.members(MeetingServer.myMeeting)
                + " frames=" + (MeetingServer.frameNo - MeetingServer.recordStartFrame)
                + " ms=" + (SystemClock.uptimeMillis() - MeetingServer.recordStartTime) + "\n";
        data.write(about.getBytes(StandardCharsets.UTF_8));
        byte[] picture = new byte[W * H * 3 / 2];
        MeetingServer.drawCamera(String.valueOf(MeetingServer.me), MeetingServer.frameNo, picture);
        data.write(picture);
        ByteArrayOutputStream mp4 = new ByteArrayOutputStream();
        box(mp4, "ftyp", "isom\0\0\2\0isommp41".getBytes(StandardCharsets.ISO_8859_1));
        box(mp4, "mdat", data.toByteArray());
        return mp4.toByteArray();
    }

    private static void box(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        int size = 8 + body.length;
        out.write(new byte[]{(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size});
        out.write(type.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
    }

    @Implementation
    protected void cancelUploadRecordFile(String fileName) {
        MeetingServer.cancelledUploads.add(fileName);
    }

    @Implementation
    protected void setPicResource(String resID, Bitmap bmp) {
        if (bmp == null) MeetingServer.pics.remove(resID);
        else MeetingServer.pics.put(resID, bmp.copy(Bitmap.Config.ARGB_8888, false));
    }

    /** Plays an existing file; its length in seconds comes from the MP4 movie header when it has one. */
    @Implementation
    protected void startPlayMedia(String fileName) {
        String me = MeetingServer.me;
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(fileName).toPath());
        } catch (IOException | RuntimeException e) {
            toMeeting(cb -> cb.notifyMediaStop(me, MEDIA_STOP_REASON.MEDIA_CLOSE));
            return;
        }
        MeetingServer.mediaFile = fileName;
        MeetingServer.mediaBytes = bytes;
        MeetingServer.mediaStart = SystemClock.uptimeMillis();
        MeetingServer.mediaTotal = movieSeconds(bytes);
        Size size = new Size();
        size.width = W;
        size.height = H;
        int total = MeetingServer.mediaTotal;
        toMeeting(cb -> cb.notifyMediaOpened(total, size));
        toMeeting(cb -> cb.notifyMediaStart(me));
        MeetingServer.keepTicking();
    }

    private static int movieSeconds(byte[] b) {
        for (int i = 4; i + 24 <= b.length; i++) {
            if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd' && b[i + 4] == 0) {
                long scale = u32(b, i + 16), duration = u32(b, i + 20);
                return scale == 0 ? 0 : (int) (duration / scale);
            }
        }
        return 0;
    }

    private static long u32(byte[] b, int at) {
        return ((b[at] & 0xffL) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }

    @Implementation
    protected void stopPlayMedia() {
        if (MeetingServer.mediaFile == null) return;
        MeetingServer.mediaFile = null;
        String me = MeetingServer.me;
        toMeeting(cb -> cb.notifyMediaStop(me, MEDIA_STOP_REASON.MEDIA_CLOSE));
    }

    @Implementation
    protected MediaFrame getMediaImg(String userID) {
        if (MeetingServer.mediaFile == null || userID == null || !userID.equals(MeetingServer.me)) return null;
        MediaFrame f = new MediaFrame();
        f.w = W;
        f.h = H;
        f.frameTime = MeetingServer.frameTime;
        f.buf = new byte[W * H * 3 / 2];
        MeetingServer.drawMedia(f.frameTime - MeetingServer.mediaStart, f.buf);
        return f;
    }

    @Implementation
    protected boolean getMediaRGBImg(String userID, ScreenShareImg img) {
        MediaFrame f = getMediaImg(userID);
        if (f == null) return false;
        img.rgbDat = MeetingServer.toArgb(f.buf);
        img.rgbWidth = W;
        img.rgbHeight = H;
        return true;
    }

    /** Asks ScreenCapture for the permission; ShadowScreenCapture gets the answer. */
    @Implementation
    protected void startScreenShare() {
        if (MeetingServer.myMeeting == 0) {
            toMeeting(cb -> cb.startScreenShareRslt(CRVIDEOSDK_MEETNOTEXIST));
            return;
        }
        Object capture = ShadowScreenCapture.instance();
        Context app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.callInstanceMethod(capture, "initEnvironment",
                ReflectionHelpers.ClassParameter.from(Context.class, app));
        ReflectionHelpers.callInstanceMethod(capture, "requestScreenSharePermission");
    }

    @Implementation
    protected void stopScreenShare() {
        if (MeetingServer.screenSharing) {
            ReflectionHelpers.callInstanceMethod(ShadowScreenCapture.instance(), "stopScreenCapture");
            MeetingServer.screenSharing = false;
        }
        toMeeting(cb -> cb.stopScreenShareRslt(CRVIDEOSDK_NOERR));
    }
}
