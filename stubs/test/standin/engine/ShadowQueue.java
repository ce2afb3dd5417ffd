/*
 * Stand-in for the video SDK's native engine and its meeting server: the natives of QualerexQueue
 * (the queues, the client's queuing and its unfinished video session), from MeetingServer's state.
 */
package standin.engine;

import com.qualerex.cloudroomvideosdk.QualerexQueue;
import com.qualerex.cloudroomvideosdk.QualerexQueue.QualerexQueueCallback;
import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.QueueInfo;
import com.qualerex.cloudroomvideosdk.model.QueueStatus;
import com.qualerex.cloudroomvideosdk.model.QueuingInfo;
import com.qualerex.cloudroomvideosdk.model.VideoSessionInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;

import static standin.engine.MeetingServer.toQueue;

/**
 * Robolectric shadow of QualerexQueue that answers from MeetingServer's static state instead of
 * the native engine, posting results through toQueue to the callback kept by setCallback;
 * initQueue reports not-logged-in while MeetingServer.me is null, and stopQueuing calls
 * clientQueuing with zeros.
 */
@Implements(QualerexQueue.class)
public class ShadowQueue {

    @Implementation
    protected void setCallback(QualerexQueueCallback cb) {
        MeetingServer.queueCb = cb;
    }

    @Implementation
    protected void initQueue(String cookie) {
        MeetingServer.request("initQueue");
        CRVIDEOSDK_ERR_DEF err = MeetingServer.me == null ? CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOT_LOGIN : CRVIDEOSDK_ERR_DEF.CRVIDEOSDK_NOERR;
        toQueue(cb -> cb.initQueueDatRslt(err, cookie));
    }

    @Implementation
    protected void refreshAllQueueStatus() {
        if (MeetingServer.me == null) return;
        for (QueueInfo q : MeetingServer.queues) {
            QueueStatus s = new QueueStatus();
            s.queID = q.queID;
            s.wait_num = q.queID == MeetingServer.queuingQueID ? MeetingServer.queuingPos : 0;
            toQueue(cb -> cb.queueStatusChanged(s));
        }
    }

    @Implementation
    protected ArrayList<QueueInfo> getAllQueueInfo() {
        ArrayList<QueueInfo> all = new ArrayList<>();
        for (QueueInfo q : MeetingServer.queues) {
            QueueInfo c = new QueueInfo();
            c.queID = q.queID;
            c.name = q.name;
            all.add(c);
        }
        return all;
    }

    @Implementation
    protected QueuingInfo getQueuingInfo() {
        QueuingInfo info = new QueuingInfo();
        info.queID = MeetingServer.queuingQueID;
        info.position = MeetingServer.queuingPos;
        info.queuingTime = MeetingServer.queuingSecs;
        return info;
    }

    @Implementation
    protected VideoSessionInfo getSessionInfo() {
        VideoSessionInfo info = new VideoSessionInfo();
        if (MeetingServer.calls.containsKey(MeetingServer.sessionCallID)) {
            info.meetingID = MeetingServer.sessionMeetID;
            info.meetingPswd = MeetingServer.meeting(info.meetingID) == null ? null : MeetingServer.meeting(info.meetingID).pswd;
            info.callID = MeetingServer.sessionCallID;
            info.peerID = MeetingServer.sessionPeer;
        }
        return info;
    }

    @Implementation
    protected void stopQueuing() {
        MeetingServer.clientQueuing(0, 0, 0);
    }
}
