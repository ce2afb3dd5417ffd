/*
 * Stand-in for the video SDK's native engine and its meeting server: the state both sides keep
 * (accounts, the logged-in client, meetings and their members, calls, queues, local recording,
 * media playing, screen share) and the far side (agents, other members) that tests and runs play
 * through the public static methods below. The Shadow* classes of this package are the natives
 * that the SDK's Java side calls; every callback is posted to the main looper and handed to the
 * dispatcher singleton that QualerexVideoSDK.init gave the engine through setCallback(...).
 * Not the real engine: no network, no codec; pictures are computed from the user and frame number.
 */
package standin.engine;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.example.main.SettingActivity;
import com.qualerex.cloudroomvideosdk.QualerexQueue.QualerexQueueCallback;
import com.qualerex.cloudroomvideosdk.QualerexVideoMeeting.QualerexVideoCallback;
import com.qualerex.cloudroomvideosdk.QualerexVideoMgr.QualerexVideoMgrCallback;
import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.MEDIA_STOP_REASON;
import com.qualerex.cloudroomvideosdk.model.MeetInfo;
import com.qualerex.cloudroomvideosdk.model.QueueInfo;
import com.qualerex.cloudroomvideosdk.model.UsrVideoId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;

public final class MeetingServer {
    static final int FRAME_MS = 66;
    static final int W = 160, H = 120;

    static final class Meeting {
        final int id; final String pswd; final String owner;
        final Set<String> members = new LinkedHashSet<>();
        Meeting(int id, String pswd, String owner) {
            this.id = id; this.pswd = pswd; this.owner = owner;
        }
    }

    static final class Call {
        final String id; final String caller; final String callee; boolean active;
        Call(String id, String caller, String callee) {
            this.id = id; this.caller = caller; this.callee = callee;
        }
    }

    /** What a far-side user (an agent, another member) got from the app user. */
    static final class FarUser {
        final List<String> im = new ArrayList<>();
        final List<String> cmds = new ArrayList<>();
        final List<String> events = new ArrayList<>();
    }

    // ---- state (all of it cleared by reset()) ----
    static QualerexVideoMgrCallback mgrCb;
    static QualerexQueueCallback queueCb;
    static QualerexVideoCallback meetingCb;

    static boolean initialized;
    static String sdkDatSavePath, serverAddr;
    static String logReportUrl, logReportDir;
    static boolean logReporting;

    static final Map<String, String> accounts = new HashMap<>();
    static String me;                                   // logged-in user ID, null when logged out
    static final Map<Integer, Meeting> meetings = new LinkedHashMap<>();
    static final Map<String, Call> calls = new LinkedHashMap<>();
    static final Map<String, FarUser> farUsers = new HashMap<>();
    static int myMeeting;                               // 0: not in a meeting
    static final Set<String> camerasOpen = new LinkedHashSet<>();
    static final Set<String> micsOpen = new LinkedHashSet<>();
    static List<UsrVideoId> watched = new ArrayList<>();
    static long frameNo, frameTime;

    static final List<QueueInfo> queues = new ArrayList<>();
    static int queuingQueID, queuingPos, queuingSecs;
    static int sessionMeetID; static String sessionCallID, sessionPeer;

    static String recordPath, lastRecordFile;
    static long recordStartFrame, recordStartTime;
    static String mediaFile; static byte[] mediaBytes; static long mediaStart; static int mediaTotal;
    static final Map<String, Bitmap> pics = new HashMap<>();
    static final List<String> cancelledUploads = new ArrayList<>();
    static final List<String> requests = new ArrayList<>();
    static boolean screenSharing;

    static int nextMeetID, nextTask, generation;
    static boolean ticking;
    static Random random = new Random();

    static { reset(); }

    private MeetingServer() {}

    /** Forgets everything: called by the shadows' @Resetter and by the tests' clean start. */
    public static void reset() {
        mgrCb = null; queueCb = null; meetingCb = null;
        initialized = false; sdkDatSavePath = null; serverAddr = null;
        logReportUrl = null; logReportDir = null; logReporting = false;
        accounts.clear();
        accounts.put("demo@mail.example", SettingActivity.DEFAULT_PSWD);
        me = null; meetings.clear(); calls.clear(); farUsers.clear();
        myMeeting = 0; camerasOpen.clear(); micsOpen.clear(); watched = new ArrayList<>();
        frameNo = 0; frameTime = 0;
        queues.clear();
        queues.add(queue(1, "Account service"));
        queues.add(queue(2, "Loan service"));
        queuingQueID = 0; queuingPos = 0; queuingSecs = 0;
        sessionMeetID = 0; sessionCallID = null; sessionPeer = null;
        recordPath = null; lastRecordFile = null; mediaFile = null; mediaBytes = null;
        pics.clear(); cancelledUploads.clear(); requests.clear(); screenSharing = false;
        nextMeetID = 30001; nextTask = 1; generation++; ticking = false;
    }

    private static QueueInfo queue(int id, String name) {
        QueueInfo q = new QueueInfo();
        q.queID = id;
        q.name = name;
        return q;
    }

    // ---- callback delivery: posted to the main looper, handed to the dispatcher ----
    static void toMgr(Consumer<QualerexVideoMgrCallback> event) {
        post(() -> { if (mgrCb != null) event.accept(mgrCb); });
    }

    static void toQueue(Consumer<QualerexQueueCallback> event) {
        post(() -> { if (queueCb != null) event.accept(queueCb); });
    }

    static void toMeeting(Consumer<QualerexVideoCallback> event) {
        post(() -> { if (meetingCb != null) event.accept(meetingCb); });
    }

    private static void post(Runnable r) {
        final int gen = generation;
        new Handler(Looper.getMainLooper()).post(() -> { if (gen == generation) r.run(); });
    }

    // ---- helpers of the shadows ----
    /** Notes a request the client sent to the server (login, getMeetings, createMeeting, initQueue). */
    static void request(String name) {
        requests.add(name);
    }

    static String newTask(String kind) {
        return kind + "-" + (nextTask++);
    }

    static Meeting newMeeting(String owner, boolean withPswd) {
        StringBuilder pswd = new StringBuilder();
        for (int i = 0; withPswd && i < 6; i++) pswd.append(random.nextInt(10));
        Meeting m = new Meeting(nextMeetID++, pswd.toString(), owner);
        meetings.put(m.id, m);
        return m;
    }

    static MeetInfo info(Meeting m) {
        MeetInfo mi = new MeetInfo();
        mi.ID = m.id;
        mi.pswd = m.pswd;
        return mi;
    }

    static FarUser far(String userID) {
        return farUsers.computeIfAbsent(userID, k -> new FarUser());
    }

    /** Tells the other members of a meeting (the far side) about the app user. */
    static void tellMembers(int meetID, String event) {
        Meeting m = meetings.get(meetID);
        if (m == null) return;
        for (String u : m.members) if (!u.equals(me)) far(u).events.add(event);
    }

    static boolean inMyMeeting(String userID) {
        Meeting m = meetings.get(myMeeting);
        return m != null && m.members.contains(userID);
    }

    static void leaveMeeting() {
        if (myMeeting == 0) return;
        Meeting m = meetings.get(myMeeting);
        if (m != null) m.members.remove(me);
        tellMembers(myMeeting, "userLeftMeeting " + me);
        camerasOpen.remove(me);
        micsOpen.remove(me);
        mediaFile = null;
        myMeeting = 0;
    }

    // ---- frames: produced every FRAME_MS while a watched camera is open or media plays ----
    static boolean producing() {
        if (mediaFile != null) return true;
        for (UsrVideoId v : watched) if (camerasOpen.contains(v.userId) && inMyMeeting(v.userId)) return true;
        return false;
    }

    static void keepTicking() {
        if (ticking || !producing()) return;
        ticking = true;
        final int gen = generation;
        new Handler(Looper.getMainLooper()).postDelayed(() -> { if (gen == generation) tick(); }, FRAME_MS);
    }

    private static void tick() {
        ticking = false;
        if (!producing()) return;
        frameNo++;
        frameTime = SystemClock.uptimeMillis();
        for (UsrVideoId v : new ArrayList<>(watched)) {
            if (meetingCb != null && camerasOpen.contains(v.userId) && inMyMeeting(v.userId)) {
                meetingCb.notifyVideoData(new UsrVideoId(v.userId, v.videoID), frameTime);
            }
        }
        if (mediaFile != null && meetingCb != null) {
            int cur = (int) ((frameTime - mediaStart) / 1000);
            if (mediaTotal > 0 && cur >= mediaTotal) {
                mediaFile = null;
                meetingCb.notifyMediaStop(me, MEDIA_STOP_REASON.MEDIA_CLOSE);
            } else {
                meetingCb.notifyMediaData(me, cur);
            }
        }
        keepTicking();
    }

    /** A YUV420P picture of a user's camera at a frame number: a moving gradient tinted per user. */
    static void drawCamera(String userID, long frame, byte[] yuv) {
        int seed = userID.hashCode();
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) yuv[y * W + x] = (byte) (x + y + frame * 3 + seed);
        int chroma = W * H / 4;
        for (int i = 0; i < chroma; i++) {
            yuv[W * H + i] = (byte) (128 + (seed & 0x3f));
            yuv[W * H + chroma + i] = (byte) (128 - ((seed >> 6) & 0x3f));
        }
    }

    /** A YUV420P picture of the playing media at a time: its bytes, scrolled with the time. */
    static void drawMedia(long time, byte[] yuv) {
        byte[] src = mediaBytes;
        for (int i = 0; i < yuv.length; i++) {
            yuv[i] = src.length == 0 ? (byte) 128 : (byte) (src[(int) ((i + time / FRAME_MS) % src.length)] + i / W);
        }
    }

    static int[] toArgb(byte[] yuv) {
        int[] argb = new int[W * H];
        int chroma = W * H / 4;
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                int c = (y / 2) * (W / 2) + x / 2;
                int yy = yuv[y * W + x] & 0xff, u = (yuv[W * H + c] & 0xff) - 128, v = (yuv[W * H + chroma + c] & 0xff) - 128;
                int r = clamp(yy + 1.402 * v), g = clamp(yy - 0.344 * u - 0.714 * v), b = clamp(yy + 1.772 * u);
                argb[y * W + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(double d) {
        return (int) Math.max(0, Math.min(255, d));
    }

    // =====================================================================================
    // The far side, for tests and runs.
    // =====================================================================================

    /** Adds (or changes) an account the server accepts. */
    public static void addAccount(String account, String password) {
        accounts.put(account, password);
    }

    /** An agent calls the logged-in user: a new meeting with a password and a call ID; the app gets notifyCallIn. */
    public static String agentCallsIn(String agentID, String param) {
        if (me == null) throw new IllegalStateException("nobody is logged in to call");
        Meeting m = newMeeting(agentID, true);
        Call c = new Call("call-" + (nextTask++), agentID, me);
        calls.put(c.id, c);
        MeetInfo mi = info(m);
        toMgr(cb -> cb.notifyCallIn(c.id, mi, agentID, param));
        return c.id;
    }

    /** The agent enters the meeting and opens its camera; the app user, if a member, gets userEnterMeeting. */
    public static void agentJoins(String agentID, int meetID) {
        Meeting m = meetings.get(meetID);
        if (m == null) throw new IllegalArgumentException("no meeting " + meetID);
        m.members.add(agentID);
        camerasOpen.add(agentID);
        micsOpen.add(agentID);
        if (meetID == myMeeting) toMeeting(cb -> cb.userEnterMeeting(agentID));
        keepTicking();
    }

    /** The agent sends a chat message to its meeting; every member gets it, the agent included. */
    public static void agentSendsIM(String agentID, String text) {
        int sendTime = (int) (System.currentTimeMillis() / 1000);
        for (Meeting m : meetings.values()) {
            if (!m.members.contains(agentID)) continue;
            for (String u : m.members) {
                if (u.equals(me)) toMeeting(cb -> cb.notifyIMmsg(agentID, text, sendTime));
                else far(u).im.add(agentID + ": " + text);
            }
        }
    }

    /** The agent hangs the call up; the app gets notifyCallHungup. */
    public static void agentHangsUp(String callID) {
        Call c = calls.get(callID);
        if (c == null) throw new IllegalArgumentException("no call " + callID);
        calls.remove(callID);
        toMgr(cb -> cb.notifyCallHungup(callID, ""));
    }

    /** The server drops the app user's connection: logged out, out of the meeting, lineOff(err). */
    public static void lineOff(CRVIDEOSDK_ERR_DEF err) {
        leaveMeeting();
        me = null;
        toMgr(cb -> cb.lineOff(err));
    }

    /** The app user's meeting connection drops (meetingDropped); the meeting goes on for the others. */
    public static void dropMeeting() {
        if (myMeeting == 0) throw new IllegalStateException("the app user is in no meeting");
        leaveMeeting();
        toMeeting(QualerexVideoCallback::meetingDropped);
    }

    /** The app user's meeting is ended for everyone (meetingStopped). */
    public static void stopMeeting() {
        if (myMeeting == 0) throw new IllegalStateException("the app user is in no meeting");
        int id = myMeeting;
        leaveMeeting();
        meetings.remove(id);
        toMeeting(QualerexVideoCallback::meetingStopped);
    }

    /** The server has the client still queuing (read by getQueuingInfo, e.g. after initQueue). */
    public static void clientQueuing(int queID, int position, int queuingSeconds) {
        queuingQueID = queID;
        queuingPos = position;
        queuingSecs = queuingSeconds;
    }

    /** The server keeps an unfinished video session with an agent (read by getSessionInfo). */
    public static int sessionToRestore(String agentID) {
        Meeting m = newMeeting(agentID, true);
        m.members.add(agentID);
        camerasOpen.add(agentID);
        Call c = new Call("call-" + (nextTask++), agentID, me);
        c.active = true;
        calls.put(c.id, c);
        sessionMeetID = m.id;
        sessionCallID = c.id;
        sessionPeer = agentID;
        return m.id;
    }

    /** The queue answers a queuing request: NOERR puts the client in the queue first. */
    public static void queuingResult(CRVIDEOSDK_ERR_DEF err, int queID, int position) {
        if (err == CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR) clientQueuing(queID, position, 0);
        toQueue(cb -> cb.startQueuingRslt(err, ""));
    }

    // ---- read access ----
    public static String loggedInUser() { return me; }
    public static int currentMeeting() { return myMeeting; }
    public static MeetInfo meeting(int meetID) {
        Meeting m = meetings.get(meetID);
        return m == null ? null : info(m);
    }
    public static List<String> members(int meetID) {
        Meeting m = meetings.get(meetID);
        return m == null ? new ArrayList<>() : new ArrayList<>(m.members);
    }
    public static boolean callActive(String callID) {
        Call c = calls.get(callID);
        return c != null && c.active;
    }
    public static boolean isQueuing() { return queuingQueID > 0; }
    public static List<String> imReceivedBy(String userID) { return new ArrayList<>(far(userID).im); }
    public static List<String> cmdsReceivedBy(String userID) { return new ArrayList<>(far(userID).cmds); }
    public static List<String> eventsOf(String userID) { return new ArrayList<>(far(userID).events); }
    public static List<UsrVideoId> watchedVideos() { return new ArrayList<>(watched); }
    public static boolean cameraOpen(String userID) { return camerasOpen.contains(userID); }
    public static boolean isInitialized() { return initialized; }
    public static String serverAddr() { return serverAddr; }
    public static String sdkDatSavePath() { return sdkDatSavePath; }
    /** The two arguments of the running log report, in startLogReport's order; empty when not running. */
    public static List<String> logReport() {
        List<String> args = new ArrayList<>();
        if (logReporting) { args.add(logReportUrl); args.add(logReportDir); }
        return args;
    }
    public static Bitmap picResource(String id) { return pics.get(id); }
    public static String lastRecordFile() { return lastRecordFile; }
    /** The requests the client sent to the server, in order. */
    public static List<String> requests() { return new ArrayList<>(requests); }
    public static List<String> cancelledUploads() { return new ArrayList<>(cancelledUploads); }
    public static boolean isScreenSharing() { return screenSharing; }
    public static boolean mediaPlaying() { return mediaFile != null; }
}
