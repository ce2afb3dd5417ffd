/*
 * Fans login, meeting, call, status and transfer events out to every registered
 * QualerexVideoMgrCallback, such as a CRMgrCallback subclass. One process-wide instance, built
 * lazily by getInstance under a lock on TAG, inherits its list from CRCallbackList. Every method
 * walks callbacks() and calls the same-named method with the same arguments, adding, dropping or
 * reordering nothing, so objects and lists reach every callback as the same reference. Because the
 * class implements the interface and is not abstract, a new interface method needs one more loop
 * like these.
 */
package com.qualerex.cloudroomvideosdk;

import com.qualerex.cloudroomvideosdk.QualerexVideoMgr.QualerexVideoMgrCallback;
import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.INVITE_STATUS;
import com.qualerex.cloudroomvideosdk.model.MeetInfo;
import com.qualerex.cloudroomvideosdk.model.UserStatus;

import java.util.ArrayList;

/**
 * Handed to the engine by QualerexVideoSDK.init; forwards every login, call and transfer event to the registered callbacks.
 */
final class MgrCallback extends CRCallbackList<QualerexVideoMgrCallback> implements QualerexVideoMgrCallback {
	private static MgrCallback mInstance = null;
	private static String TAG = "MgrCallback";

	private MgrCallback() {
	}

	static MgrCallback getInstance() {
		// The null check and the creation share one lock, so racing first calls get one instance.
		synchronized (TAG) {
			if (mInstance == null) {
				mInstance = new MgrCallback();
			}
		}
		return mInstance;
	}

	public void loginSuccess(String userID, String cookie) {
		// With no callbacks registered the loop does nothing and the login result is lost.
		// Registering afterwards does not replay it.
		for (QualerexVideoMgrCallback cb : callbacks()) cb.loginSuccess(userID, cookie);
	}

	public void loginFail(CRVIDEOSDK_ERR_DEF err, String cookie) {
		// Success and failure are separate methods, so a listener overriding only one side never
		// learns of the other.
		for (QualerexVideoMgrCallback cb : callbacks()) cb.loginFail(err, cookie);
	}

	public void createMeetingSuccess(MeetInfo meeting, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.createMeetingSuccess(meeting, cookie);
	}

	public void createMeetingFail(CRVIDEOSDK_ERR_DEF err, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.createMeetingFail(err, cookie);
	}

	public void callSuccess(String callID, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.callSuccess(callID, cookie);
	}

	public void callFail(String callID, CRVIDEOSDK_ERR_DEF err, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.callFail(callID, err, cookie);
	}

	public void lineOff(CRVIDEOSDK_ERR_DEF err) {
		// The only method here that takes just an error code, with no cookie.
		for (QualerexVideoMgrCallback cb : callbacks()) cb.lineOff(err);
	}

	public void notifyCallIn(String callID, MeetInfo meetInfo, String callerUserID, String userExtDat) {
		// Every registered callback hears the same incoming call; nothing here picks one of them
		// to answer it.
		for (QualerexVideoMgrCallback cb : callbacks()) cb.notifyCallIn(callID, meetInfo, callerUserID, userExtDat);
	}

	public void notifyCallAccepted(String callID, MeetInfo meetInfo, String userExtDat) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.notifyCallAccepted(callID, meetInfo, userExtDat);
	}

	public void notifyCallRejected(String callID, CRVIDEOSDK_ERR_DEF rejectCode, String userExtDat) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.notifyCallRejected(callID, rejectCode, userExtDat);
	}

	public void notifyCallHungup(String callID, String usrExtDat) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.notifyCallHungup(callID, usrExtDat);
	}

	public void getMeetingFailed(CRVIDEOSDK_ERR_DEF ret, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.getMeetingFailed(ret, cookie);
	}

	public void getMeetingSuccess(ArrayList<MeetInfo> meetInfo, String cookie) {
		// The same list object goes to every callback in turn, so one that edits it changes what
		// the next one sees.
		for (QualerexVideoMgrCallback cb : callbacks()) cb.getMeetingSuccess(meetInfo, cookie);
	}

	public void destroyMeetingRslt(CRVIDEOSDK_ERR_DEF ret, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.destroyMeetingRslt(ret, cookie);
	}

	public void notifyUserStatus(UserStatus status) {
		// The one UserStatus object is shared by all callbacks, not copied for each of them.
		for (QualerexVideoMgrCallback cb : callbacks()) cb.notifyUserStatus(status);
	}

	public void setDNDStatusFail(CRVIDEOSDK_ERR_DEF err, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.setDNDStatusFail(err, cookie);
	}

	public void setDNDStatusSuccess(String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.setDNDStatusSuccess(cookie);
	}

	public void startStatusPushRslt(CRVIDEOSDK_ERR_DEF err, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.startStatusPushRslt(err, cookie);
	}

	public void stopStatusPushRslt(CRVIDEOSDK_ERR_DEF err, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.stopStatusPushRslt(err, cookie);
	}

	public void getUserStatusRslt(CRVIDEOSDK_ERR_DEF err, ArrayList<UserStatus> status, String cookie) {
		// As with getMeetingSuccess, status is shared by reference across all callbacks.
		for (QualerexVideoMgrCallback cb : callbacks()) cb.getUserStatusRslt(err, status, cookie);
	}

	public void callMorePartyRslt(String callID, CRVIDEOSDK_ERR_DEF err, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.callMorePartyRslt(callID, err, cookie);
	}

	public void cancelCallMorePartyRslt(String callID, CRVIDEOSDK_ERR_DEF err, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.cancelCallMorePartyRslt(callID, err, cookie);
	}

	public void notifyCallMorePartyStatus(String userID, INVITE_STATUS status) {
		// No cookie, unlike callMorePartyRslt and cancelCallMorePartyRslt just above.
		for (QualerexVideoMgrCallback cb : callbacks()) cb.notifyCallMorePartyStatus(userID, status);
	}

	public void notifyCancelSend(String fileID) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.notifyCancelSend(fileID);
	}

	public void notifyBufferData(String toUserID, String buffer) {
		// The incoming data notices pass toUserID and the buffer, command or file fields through
		// untouched.
		for (QualerexVideoMgrCallback cb : callbacks()) cb.notifyBufferData(toUserID, buffer);
	}

	public void notifyCmdData(String toUserID, String cmd) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.notifyCmdData(toUserID, cmd);
	}

	public void notifyFileData(String toUserID, String fileID, String fileName) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.notifyFileData(toUserID, fileID, fileName);
	}

	public void sendCmdRlst(String toUserID, CRVIDEOSDK_ERR_DEF err, String cookie) {
		// Results for command, buffer and file sends each carry toUserID and a cookie, passed on
		// as given.
		for (QualerexVideoMgrCallback cb : callbacks()) cb.sendCmdRlst(toUserID, err, cookie);
	}

	public void sendBufferRlst(String toUserID, CRVIDEOSDK_ERR_DEF err, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.sendBufferRlst(toUserID, err, cookie);
	}

	public void sendFileRlst(String toUserID, String fileID, CRVIDEOSDK_ERR_DEF err, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.sendFileRlst(toUserID, fileID, err, cookie);
	}

	public void sendProgress(String fileID, int size1, int size2, String cookie) {
		// size1 and size2 are relayed as given, with no check of their order or range.
		for (QualerexVideoMgrCallback cb : callbacks()) cb.sendProgress(fileID, size1, size2, cookie);
	}

	public void cancelSendRlst(String fileID, CRVIDEOSDK_ERR_DEF err, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.cancelSendRlst(fileID, err, cookie);
	}

	public void acceptCallSuccess(String callID, String cookie) {
		// Accept, reject and hangup outcomes each have a success and a fail method, all keyed by
		// callID.
		for (QualerexVideoMgrCallback cb : callbacks()) cb.acceptCallSuccess(callID, cookie);
	}

	public void acceptCallFail(String callID, CRVIDEOSDK_ERR_DEF err, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.acceptCallFail(callID, err, cookie);
	}

	public void rejectCallSuccess(String callID, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.rejectCallSuccess(callID, cookie);
	}

	public void rejectCallFail(String callID, CRVIDEOSDK_ERR_DEF err, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.rejectCallFail(callID, err, cookie);
	}

	public void hangupCallSuccess(String callID, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.hangupCallSuccess(callID, cookie);
	}

	public void hangupCallFail(String callID, CRVIDEOSDK_ERR_DEF err, String cookie) {
		for (QualerexVideoMgrCallback cb : callbacks()) cb.hangupCallFail(callID, err, cookie);
	}
}
