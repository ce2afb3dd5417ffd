package com.qualerex.cloudroomvideosdk;

import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.INVITE_STATUS;
import com.qualerex.cloudroomvideosdk.model.LoginDat;
import com.qualerex.cloudroomvideosdk.model.MeetInfo;
import com.qualerex.cloudroomvideosdk.model.UserStatus;

import java.util.ArrayList;

/**
 * Process-wide singleton facade over the native login, call, meeting and transfer API; most
 * results arrive asynchronously through QualerexVideoMgrCallback.
 */
public final class QualerexVideoMgr{
	
	/**
	 * Created lazily by getInstance and never cleared, so one instance lives for the whole
	 * process.
	 */
	private static QualerexVideoMgr mInstance = null;
	/**
	 * Also used as the lock object in getInstance, so it must not be reassigned.
	 */
	private static String TAG="QualerexMgr";
	/**
	 * Holds only the callback registered through setMgrCallBack, so that call can remove its own
	 * earlier registration.
	 */
	private QualerexVideoMgrCallback mCallback;
	
	private QualerexVideoMgr(){
		mCallback = null;
	}
	
	public static QualerexVideoMgr getInstance(){
		// The lock is the TAG string. The read of mInstance after the block relies on it having
		// been set inside the lock.
		synchronized (TAG) {
			if(mInstance == null){
				mInstance = new QualerexVideoMgr();
			}
		}
		return mInstance;
	}
	
	/**
	 * The interface of login/call/logout notification
	 * Only a callback can be registered
	 */
	@Deprecated
	public void setMgrCallBack(QualerexVideoMgrCallback cb){
		// Replaces the previous callback instead of adding to it. This keeps the one-callback rule
		// of this method, while registerCallback can add several.
		if(mCallback!=null){
			unregisterCallback(mCallback);
		}
		// Passing null only removes the earlier callback; it registers nothing.
		if(cb!=null){
			registerCallback(cb);
		}
		// Stored even when null, so a later call has nothing to unregister.
		mCallback = cb;
	}

	/**
	 * Callbacks are kept by the MgrCallback singleton, which init installs as the native callback.
	 * Registration works before login, but nothing is delivered before init.
	 */
	public void registerCallback(QualerexVideoMgrCallback cb){
		MgrCallback.getInstance().registerCallback(cb);
	}
	
	public void unregisterCallback(QualerexVideoMgrCallback cb){
		MgrCallback.getInstance().unregisterCallback(cb);
	}
	
	/**
	 * To log in
	 * Before using, it must have been successfully logged in
	 * @param loginDat Login information
	 */
	public void login(LoginDat loginDat) {
		// The overloads without a cookie pass an empty string as the reserved parameter. The
		// matching result callback gets back whatever cookie was passed.
		login(loginDat,"");
	}

	/**
	 * To log in
	 * Before using, it must have been successfully logged in
	 * @param loginDat	     Login information
	 * @param cookie		 The reserved parameters
	 */
	public native void login(LoginDat loginDat, String cookie);
	
	/**
	 * To log out
	 */
	public native void logout();
	
	/**
	 * To obtain login authentication error message (error code)
	 * @return		 The error code
	 */
	public native int getUserAuthErrCode();
	
	/**
	 * To obtain Login authentication error return information
	 * @return		 Return information
	 */
	public native String getUserAuthErrDesc();
	
	/**
	 * Set the status of the current user online
	 * @param DNDStatus	 The status of the current user
	 * @param cookie	 The reserved parameters
	 */
	public native void setDNDStatus(int DNDStatus, String cookie);
	
	/**
	 * Set the status of the current user online
	 * @param DNDStatus	 The status of the current user
	 */
	public void setDNDStatus(int DNDStatus) {
		setDNDStatus(DNDStatus,"");
	}
	
	/**
	 * To obtain the status of the current user online
	 * @param userIDs	 Query the set of the user, a comma separated (equivalent to the query for all)
	 * @param cookie	 The reserved parameters
	 */
	public native void getUserStatus(String userIDs, String cookie);
	
	/**
	 * To obtain the status of all users in the operator
	 */
	public void getUserStatus() {
		// An empty user list queries every user in the operator.
		getUserStatus("","");
	}
	
	/**
	 * To obtain the status of all users in the operator in asynchronous way
	 * @param cookie	 cookie the reserved parameters
	 */
	public void getUserStatus(String cookie) {
		getUserStatus("",cookie);
	}
	
	/**
	 * Enable monitoring for the status of all users in the operator
	 * @param cookie	 cookie the reserved parameters
	 */
	public native void startUserStatusNotify(String cookie);
	
	/**
	 * Enable monitoring for the status of all users in the operator
	 */
	public void startUserStatusNotify() {
		startUserStatusNotify("");
	}
	
	/**
	 * To turn off the capability of monitoring for the status of all users in the operator
	 * @param cookie	 The reserved parameters
	 */
	public native void stopUserStatusNotify(String cookie);
	
	/**
	 * Turn off the capability of monitoring for the status of all users in the operator
	 */
	public void stopUserStatusNotify() {
		stopUserStatusNotify("");
	}
	
	/**
	 * To create the conference
	 * @param meetSubject	 The name of the conference
	 * @param createPswd	 Generate random conference password or not?
	 * @param cookie		 The reserved parameters
	 */
	public native void createMeeting(String meetSubject, boolean createPswd, String cookie);
	
	/**
	 * To create the conference
	 * @param meetSubject	 The subject of the conference
	 * @param createPswd	 Generate random conference password or not?
	 */
	public void createMeeting(String meetSubject, boolean createPswd) {
		createMeeting(meetSubject,createPswd,"");
	}
	
	/**
	 * To destroy a conference created by the current user
	 * @param meetID	 Meeting ID
	 * @param cookie	 The reserved parameters
	 */
	public native void destroyMeeting(int meetID, String cookie);
	
	/**
	 * To destroy a conference created by the current user
	 * @param meetID	 Meeting ID
	 */
	public void destroyMeeting(int meetID) {
		destroyMeeting(meetID,"");
	}
	
	/**
	 * To obtain a list of effective conference information of the current user , in an asynchronous way
	 * @param cookie	 The reserved parameters
	 */
	public native void getMeetings(String cookie);
	
	/**
	 * To obtain a list of effective conference information of the current user , in an asynchronous way
	 */
	public void getMeetings() {
		getMeetings("");
	}
	
	/**
	 * The initiating party launches the call
	 * @param calledUserID	 Called party user ID
	 * @param meetInfo		 Meeting parameters
	 * @param userExtDat	 User information
	 * @param cookie		 The reserved parameters
	 * @return				 A unique identification of the current call
	 */
	public native String call(String calledUserID, MeetInfo meetInfo, String userExtDat, String cookie);
	
	/**
	 * The initiating party launches the call
	 * @param calledUserID	 Called party user ID
	 * @param meetInfo		 Meeting parameters
	 * @param userExtDat	 User information
	 * @return				 A unique identification of the current call
	 */
	public String call(String calledUserID, MeetInfo meetInfo, String userExtDat) {
		// The returned call ID is the key for the later acceptCall, rejectCall, hangupCall and
		// callMoreParty calls and their callbacks.
		return call(calledUserID,meetInfo,userExtDat,"");
	}
	
	/**
	 * The called party accepted the call
	 * @param callID		 The unique identification of the call
	 * @param meetInfo		 The meeting parameters
	 * @param usrExtDat		 User information
	 * @param cookie		 The reserved parameters
	 */
	public native void acceptCall(String callID, MeetInfo meetInfo, String usrExtDat, String cookie);
	
	/**
	 * The shorter overloads fill the omitted user data and cookie with empty strings.
	 */
	public void acceptCall(String callID, MeetInfo meetInfo, String usrExtDat) {
		acceptCall(callID,meetInfo,usrExtDat,"");
	}
	
	public void acceptCall(String callID, MeetInfo meetInfo) {
		acceptCall(callID,meetInfo,"","");
	}
	
	/**
	 * The called party rejected the call
	 * @param callID		 The unique identification of the call
	 * @param usrExtDat		 User information
	 * @param cookie		 The reserved parameters
	 */
	public native void rejectCall(String callID, String usrExtDat, String cookie);
	
	public void rejectCall(String callID, String usrExtDat) {
		rejectCall(callID,usrExtDat,"");
	}
	
	public void rejectCall(String callID) {
		rejectCall(callID,"","");
	}
	
	/**
	 * To hangup the call
	 * @param callID		 The unique identification of the call
	 * @param usrExtDat		 User information
	 * @param cookie		 The reserved parameters
	 */
	public native void hangupCall(String callID, String usrExtDat, String cookie);
	
	public void hangupCall(String callID, String usrExtDat) {
		hangupCall(callID,usrExtDat,"");
	}
	
	public void hangupCall(String callID) {
		hangupCall(callID,"","");
	}
	
	/**
	 * To initiate a B line inviting other users to join other users
	 * @param callID	 The unique identification of multiparty calling
	 * @param meetInfo	 Meeting information
	 * @param userList	 User list, which is separated by comma
	 * @param cookie	 The reserved parameters
	 * @return			 the invitation list of all participants
	 */
	public native String callMoreParty(String callID, MeetInfo meetInfo, String userList, String cookie);
	
	/**
	 * To cancel the invitation to join in a B-line multiparty call 
	 * @param callID	  The unique identification of multiparty calling
	 * @param userList	  User list, which is separated by comma
	 * @param cookie	  The reserved parameters
	 */
	public native void cancelCallMoreParty(String callID, String userList, String cookie);
	
	/**
	 * To obtain the mark picture file ID
	 * @param fileID	The image file ID
	 */
	public native String getAllMarks(String fileID);
	
	/**
	 * To obtain the file ID of the mark picture having been marked in the mark picture
	 * @param fileID	The image file ID
	 * @return			The mark picture file ID
	 */
	public native String getVideoMarkFile(String fileID);
	
	/**
	 * To transmit Buffer to another user
	 * @param toUserID	  the other user ID
	 * @param buffer 	  transmitted string buffer
	 */
	public native String sendBuffer(String toUserID, String buffer);

	/**
	 * To transmit command to another user
	 * @param toUserID	  the other user ID
	 * @param cmd 		  transmitted command string
	 */
	public native String sendCmd(String toUserID, String cmd);
	
	/**
	 * To transmit file to another user
	 * @param toUserID	  the other user ID
	 * @param filePath 	  file fullpath name
	 */
	public native String sendFile(String toUserID, String filePath);
	
	/**
	 * To abort transmission file
	 * @param fileID 	File ID
	 */
	public native void cancelSend(String fileID);
	
	/**
	 * To set picture marks of the mark picture
	 * @param fileID	The image file ID
	 * @param id		The picture mark id
	 * @param val		The picture mark text value
	 */
	public native void setMarkText(String fileID, int id, String val);
	
	/**	
	 * To clean up the picture marks of the mark picture
	 * @param fileID	The image file ID
	 * @param id		The picture mark id
	 */
	public native void removeMarkText(String fileID, int id);

	/*CallBacks methods*/
	native void setCallback(QualerexVideoMgrCallback cb);

	/**
	 * All methods must be implemented. Each asynchronous request has a result callback carrying
	 * the cookie given to the request, so callers can match replies to requests.
	 */
	public interface QualerexVideoMgrCallback{
		void loginSuccess(String userID, String cookie);
		void loginFail(CRVIDEOSDK_ERR_DEF err, String cookie);
		void createMeetingSuccess(MeetInfo meeting,String cookie);
		void createMeetingFail(CRVIDEOSDK_ERR_DEF err,String cookie);
		void callSuccess(String callID, String cookie);
		void callFail(String callID, CRVIDEOSDK_ERR_DEF err, String cookie);
		/**
		 * Sent without a cookie because it is not the reply to any single request.
		 */
		void lineOff(CRVIDEOSDK_ERR_DEF err);
		void notifyCallIn(String callID, MeetInfo meetInfo, String callerUserID, String userExtDat);
		void notifyCallAccepted(String callID, MeetInfo meetInfo, String userExtDat);
		void notifyCallRejected(String callID, CRVIDEOSDK_ERR_DEF rejectCode, String userExtDat);
		void notifyCallHungup(String callID, String usrExtDat);
		void getMeetingFailed(CRVIDEOSDK_ERR_DEF ret, String cookie);
		void getMeetingSuccess(ArrayList<MeetInfo> meetInfo, String cookie);
		void destroyMeetingRslt(CRVIDEOSDK_ERR_DEF ret, String cookie);
		void notifyUserStatus(UserStatus status);
		void setDNDStatusFail(CRVIDEOSDK_ERR_DEF err, String cookie);
		void setDNDStatusSuccess(String cookie);
		void startStatusPushRslt(CRVIDEOSDK_ERR_DEF err, String cookie);
		void stopStatusPushRslt(CRVIDEOSDK_ERR_DEF err, String cookie);
		void getUserStatusRslt(CRVIDEOSDK_ERR_DEF err, ArrayList<UserStatus> status, String cookie);
		
		void callMorePartyRslt(String callID, CRVIDEOSDK_ERR_DEF err, String cookie);	
		void cancelCallMorePartyRslt(String callID, CRVIDEOSDK_ERR_DEF err, String cookie);	
		void notifyCallMorePartyStatus(String userID, INVITE_STATUS status);
		
		void notifyCancelSend(String fileID);
		void notifyBufferData(String toUserID, String buffer);
		void notifyCmdData(String toUserID, String cmd);
		void notifyFileData(String toUserID, String fileID, String fileName);
		void sendCmdRlst(String toUserID, CRVIDEOSDK_ERR_DEF err, String cookie);
		void sendBufferRlst(String toUserID, CRVIDEOSDK_ERR_DEF err, String cookie);
		void sendFileRlst(String toUserID, String fileID, CRVIDEOSDK_ERR_DEF err, String cookie);
		/**
		 * Reports the progress of a sendFile transfer, keyed by the file ID.
		 */
		void sendProgress(String fileID, int size1, int size2, String cookie);
		void cancelSendRlst(String fileID, CRVIDEOSDK_ERR_DEF err, String cookie);
		
		void acceptCallSuccess(String callID, String cookie);
		void acceptCallFail(String callID, CRVIDEOSDK_ERR_DEF err, String cookie);
		void rejectCallSuccess(String callID, String cookie);
		void rejectCallFail(String callID, CRVIDEOSDK_ERR_DEF err, String cookie);
		void hangupCallSuccess(String callID, String cookie);
		void hangupCallFail(String callID, CRVIDEOSDK_ERR_DEF err, String cookie);
	}
}
