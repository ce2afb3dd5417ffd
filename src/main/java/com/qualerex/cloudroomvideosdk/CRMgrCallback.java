/*
 * Implements every manager callback with an empty body, so a subclass overrides just the events it
 * cares about, and all other events are dropped without effect. A subclass instance is what
 * MgrCallback calls into: the engine invokes MgrCallback, which calls the same-named method on
 * each registered callback with the arguments unchanged. Most methods report the outcome of a
 * request and end with a cookie. The notify methods and lineOff carry none.
 */
package com.qualerex.cloudroomvideosdk;

import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.INVITE_STATUS;
import com.qualerex.cloudroomvideosdk.model.MeetInfo;
import com.qualerex.cloudroomvideosdk.model.UserStatus;

import java.util.ArrayList;

/**
 * Adapter with empty bodies for every login, call and transfer callback, so a subclass overrides
 * only the events it needs.
 */
public class CRMgrCallback implements QualerexVideoMgr.QualerexVideoMgrCallback
{
    /**
     * A subclass that overrides this but not loginFail gets no word when a login fails, since the
     * default does nothing.
     */
    public void loginSuccess(String userID, String cookie) {}

    public void loginFail(CRVIDEOSDK_ERR_DEF err, String cookie) {}

    public void createMeetingSuccess(MeetInfo meeting, String cookie) {}

    public void createMeetingFail(CRVIDEOSDK_ERR_DEF err, String cookie) {}

    public void callSuccess(String callID, String cookie) {}

    public void callFail(String callID, CRVIDEOSDK_ERR_DEF err, String cookie) {}

    /**
     * Takes only an error code, with no cookie, unlike the request outcomes around it.
     */
    public void lineOff(CRVIDEOSDK_ERR_DEF err) {}

    public void notifyCallIn(String callID, MeetInfo meetInfo, String callerUserID, String userExtDat) {}

    public void notifyCallAccepted(String callID, MeetInfo meetInfo, String userExtDat) {}

    public void notifyCallRejected(String callID, CRVIDEOSDK_ERR_DEF rejectCode, String userExtDat) {}

    public void notifyCallHungup(String callID, String usrExtDat) {}

    public void getMeetingFailed(CRVIDEOSDK_ERR_DEF ret, String cookie) {}

    /**
     * The list arrives as the same object every registered callback receives, so altering it
     * affects the ones called after.
     */
    public void getMeetingSuccess(ArrayList<MeetInfo> meetInfo, String cookie) {}

    public void destroyMeetingRslt(CRVIDEOSDK_ERR_DEF ret, String cookie) {}

    public void notifyUserStatus(UserStatus status) {}

    public void setDNDStatusFail(CRVIDEOSDK_ERR_DEF err, String cookie) {}

    public void setDNDStatusSuccess(String cookie) {}

    public void startStatusPushRslt(CRVIDEOSDK_ERR_DEF err, String cookie) {}

    public void stopStatusPushRslt(CRVIDEOSDK_ERR_DEF err, String cookie) {}

    public void getUserStatusRslt(CRVIDEOSDK_ERR_DEF err, ArrayList<UserStatus> status, String cookie) {}

    public void callMorePartyRslt(String callID, CRVIDEOSDK_ERR_DEF err, String cookie) {}

    public void cancelCallMorePartyRslt(String callID, CRVIDEOSDK_ERR_DEF err, String cookie) {}

    public void notifyCallMorePartyStatus(String userID, INVITE_STATUS status) {}

    public void notifyCancelSend(String fileID) {}

    public void notifyBufferData(String toUserID, String buffer) {}

    public void notifyCmdData(String toUserID, String cmd) {}

    public void notifyFileData(String toUserID, String fileID, String fileName) {}

    public void sendCmdRlst(String toUserID, CRVIDEOSDK_ERR_DEF err, String cookie) {}

    public void sendBufferRlst(String toUserID, CRVIDEOSDK_ERR_DEF err, String cookie) {}

    public void sendFileRlst(String toUserID, String fileID, CRVIDEOSDK_ERR_DEF err, String cookie) {}

    /**
     * Both sizes are handed on as the engine gives them; nothing here relates them to each other
     * or checks them.
     */
    public void sendProgress(String fileID, int size1, int size2, String cookie) {}

    public void cancelSendRlst(String fileID, CRVIDEOSDK_ERR_DEF err, String cookie) {}

    /**
     * The accept, reject and hangup outcomes each come as a success and fail pair, all keyed by
     * callID.
     */
    public void acceptCallSuccess(String callID, String cookie) {}

    public void acceptCallFail(String callID, CRVIDEOSDK_ERR_DEF err, String cookie) {}

    public void rejectCallSuccess(String callID, String cookie) {}

    public void rejectCallFail(String callID, CRVIDEOSDK_ERR_DEF err, String cookie) {}

    public void hangupCallSuccess(String callID, String cookie) {}

    public void hangupCallFail(String callID, CRVIDEOSDK_ERR_DEF err, String cookie) {}
}
