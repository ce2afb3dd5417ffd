/*
 * Stand-in for the video SDK's native engine and its meeting server: the natives of
 * QualerexVideoMgr (login, meetings, calls, commands), answered from MeetingServer's state.
 */
package standin.engine;

import android.text.TextUtils;

import com.qualerex.cloudroomvideosdk.QualerexVideoMgr;
import com.qualerex.cloudroomvideosdk.QualerexVideoMgr.QualerexVideoMgrCallback;
import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.LoginDat;
import com.qualerex.cloudroomvideosdk.model.MeetInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

import static com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF.*;
import static standin.engine.MeetingServer.toMgr;

@Implements(QualerexVideoMgr.class)
public class ShadowVideoMgr {

    @Implementation
    protected void setCallback(QualerexVideoMgrCallback cb) {
        MeetingServer.mgrCb = cb;
    }

    @Implementation
    protected void login(LoginDat dat, String cookie) {
        MeetingServer.request("login");
        if (MeetingServer.me != null) {
            toMgr(cb -> cb.loginFail(CRVIDEOSDK_LOGINSTATE_ERROR, cookie));
            return;
        }
        String pswd = dat == null ? null : MeetingServer.accounts.get(dat.authAcnt);
        if (pswd == null || !pswd.equals(dat.authPswd)) {
            toMgr(cb -> cb.loginFail(CRVIDEOSDK_ANCTPSWD_ERR, cookie));
            return;
        }
        String userID = TextUtils.isEmpty(dat.privAcnt) ? dat.authAcnt : dat.privAcnt;
        MeetingServer.me = userID;
        toMgr(cb -> cb.loginSuccess(userID, cookie));
    }

    @Implementation
    protected void logout() {
        MeetingServer.leaveMeeting();
        MeetingServer.me = null;
    }

    @Implementation
    protected void getMeetings(String cookie) {
        MeetingServer.request("getMeetings");
        if (MeetingServer.me == null) {
            toMgr(cb -> cb.getMeetingFailed(CRVIDEOSDK_NOT_LOGIN, cookie));
            return;
        }
        ArrayList<MeetInfo> mine = new ArrayList<>();
        for (MeetingServer.Meeting m : MeetingServer.meetings.values()) {
            if (MeetingServer.me.equals(m.owner)) mine.add(MeetingServer.info(m));
        }
        toMgr(cb -> cb.getMeetingSuccess(mine, cookie));
    }

    @Implementation
    protected void createMeeting(String subject, boolean createPswd, String cookie) {
        MeetingServer.request("createMeeting");
        if (MeetingServer.me == null) {
            toMgr(cb -> cb.createMeetingFail(CRVIDEOSDK_NOT_LOGIN, cookie));
            return;
        }
        MeetInfo mi = MeetingServer.info(MeetingServer.newMeeting(MeetingServer.me, createPswd));
        toMgr(cb -> cb.createMeetingSuccess(mi, cookie));
    }

    @Implementation
    protected void acceptCall(String callID, MeetInfo meetInfo, String usrExtDat, String cookie) {
        MeetingServer.Call c = MeetingServer.calls.get(callID);
        if (c == null || c.active || MeetingServer.me == null || !MeetingServer.me.equals(c.callee)) {
            toMgr(cb -> cb.acceptCallFail(callID, CRVIDEOSDK_INVALID_CALLID, cookie));
            return;
        }
        c.active = true;
        MeetingServer.far(c.caller).events.add("callAccepted " + callID);
        toMgr(cb -> cb.acceptCallSuccess(callID, cookie));
    }

    @Implementation
    protected void hangupCall(String callID, String usrExtDat, String cookie) {
        MeetingServer.Call c = callID == null ? null : MeetingServer.calls.get(callID);
        if (c == null || !c.active) {
            toMgr(cb -> cb.hangupCallFail(callID, CRVIDEOSDK_INVALID_CALLID, cookie));
            return;
        }
        MeetingServer.calls.remove(callID);
        MeetingServer.far(c.caller).events.add("callHungup " + callID);
        toMgr(cb -> cb.hangupCallSuccess(callID, cookie));
    }

    @Implementation
    protected String sendCmd(String toUserID, String cmd) {
        String taskID = MeetingServer.newTask("cmd");
        CRVIDEOSDK_ERR_DEF err = MeetingServer.me == null ? CRVIDEOSDK_NOT_LOGIN
                : TextUtils.isEmpty(toUserID) ? CRVIDEOSDK_SENDDATA_TARGETINVALID : CRVIDEOSDK_NOERR;
        if (err == CRVIDEOSDK_NOERR) MeetingServer.far(toUserID).cmds.add(cmd);
        toMgr(cb -> cb.sendCmdRlst(toUserID, err, ""));
        return taskID;
    }
}
