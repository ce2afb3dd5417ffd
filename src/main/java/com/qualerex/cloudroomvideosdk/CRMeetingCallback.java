/*
 * Gives every meeting event callback an empty body, so an instance can be handed to
 * QualerexVideoMeeting as its QualerexVideoCallback and a subclass overrides only the events it
 * cares about. No method keeps state or calls another, so the order in which events arrive never
 * matters to this class itself, and an event whose method is not overridden is silently dropped.
 * Two methods carry @Override; the rest compile as plain public methods of this class.
 */
package com.qualerex.cloudroomvideosdk;

import android.annotation.SuppressLint;
import android.graphics.Rect;

import com.qualerex.cloudroomvideosdk.model.ASTATUS;
import com.qualerex.cloudroomvideosdk.model.CRVIDEOSDK_ERR_DEF;
import com.qualerex.cloudroomvideosdk.model.DiskSummary;
import com.qualerex.cloudroomvideosdk.model.FileInfo;
import com.qualerex.cloudroomvideosdk.model.MAIN_PAGE;
import com.qualerex.cloudroomvideosdk.model.MEDIA_STOP_REASON;
import com.qualerex.cloudroomvideosdk.model.MIXER_STATE;
import com.qualerex.cloudroomvideosdk.model.MixerOutputInfo;
import com.qualerex.cloudroomvideosdk.model.NetDiskDocDir;
import com.qualerex.cloudroomvideosdk.model.NetDiskDocFilePageInfo;
import com.qualerex.cloudroomvideosdk.model.RECORD_FILE_STATE;
import com.qualerex.cloudroomvideosdk.model.RECORD_STATE;
import com.qualerex.cloudroomvideosdk.model.ScreenMarkData;
import com.qualerex.cloudroomvideosdk.model.Size;
import com.qualerex.cloudroomvideosdk.model.SubPage;
import com.qualerex.cloudroomvideosdk.model.SubPageInfo;
import com.qualerex.cloudroomvideosdk.model.UsrVideoId;
import com.qualerex.cloudroomvideosdk.model.VIDEO_WALL_MODE;
import com.qualerex.cloudroomvideosdk.model.VSTATUS;

import java.util.ArrayList;

/**
 * The HandlerLeak suppression covers subclasses; this class creates no Handler itself.
 */
@SuppressLint("HandlerLeak")
public class CRMeetingCallback implements QualerexVideoMeeting.QualerexVideoCallback
{
    @Override
    public void enterMeetingRslt(CRVIDEOSDK_ERR_DEF code){}

    /**
     * Each unannotated method below is an empty hook; a subclass must match its exact signature,
     * or its override becomes a separate method that is never reached through this one.
     */
    public void notifyRoomStateChanged(boolean allow_enter) {}

    public void notifyLockRoomFail(boolean lock) {}

    public void netStateChanged(int quality_level) {}

    @Override
    public void userEnterMeeting(String userId) {}

    public void userLeftMeeting(String userId) {}

    public void videoDevChanged(String selfUserID) {}

    public void audioDevChanged() {}

    public void openVideoRslt(String devID, boolean isOpening){}

    public void micEnergyUpdate(String userid, int micindex, int energy) {}

    /**
     * Both the previous and the new status are passed, so an override can react to specific
     * transitions rather than re-reading state.
     */
    public void videoStatusChanged(String userID, VSTATUS oldVstatus, VSTATUS newVstatus) {}

    public void audioStatusChanged(String userID, ASTATUS oldAstatus, ASTATUS newAstatus) {}

    public void notifyAllAudioClose(String adminUserID)  {}

    public void notifyMediaOpened(int totalPlaySeconds, Size picSZ) {}

    public void notifyMediaPause(String adminUserID, boolean bPause) {}

    public void notifyMediaStart(String admin_userID) {}

    public void notifyMediaStop(String userid, MEDIA_STOP_REASON reason) {}

    public void notifyMediaData(String userid, int curSeconds) {}

    public void defVideoChanged(String userID, short video_id) {}

    public void notifyNickNameChanged(String userID, String oldNickName, String newNickName) {}

    public void setNickNameRsp(CRVIDEOSDK_ERR_DEF sdkRet, String userID, String newNickName) {}

    /**
     * The default discards incoming messages; an override that touches views must run on a
     * suitable thread itself, because nothing here switches threads.
     */
    public void notifyIMmsg(String fromUserID, String text, int sendTime) {}

    /**
     * taskID matches the id returned when the message was sent; cookie is the one given to sendIMmsg.
     */
    public void sendIMmsgRlst(String taskID, CRVIDEOSDK_ERR_DEF sdkRet, String cookie) {}

    public void startScreenShareRslt(CRVIDEOSDK_ERR_DEF sdkRet) {}

    public void stopScreenShareRslt(CRVIDEOSDK_ERR_DEF sdkRet) {}

    public void startScreenMarkRslt(CRVIDEOSDK_ERR_DEF sdkRet) {}

    public void stopScreenMarkRslt(CRVIDEOSDK_ERR_DEF sdkRet) {}

    public void notifySwitchToPage(MAIN_PAGE main_page, SubPage default_subPage) {}

    public void notifyVideoWallMode(VIDEO_WALL_MODE mode) {}

    public void notifyMainVideo(String main_video_userID) {}

    /**
     * The list is passed as is, and this class keeps no copy or reference to it.
     */
    public void notifyInitBoards(ArrayList<SubPageInfo> boardsList) {}

    public void notifyInitBoardPageDat(SubPage boardID, int pageNo, String bgImgID, String boardDatas, String adminUserID) {}

    public void notifyCreateBoard(SubPageInfo board, String adminUserID) {}

    public void notifyCloseBoard(SubPage boardID, String adminUserID) {}

    public void notifyAddBoardElement(SubPage boardID, int pageNo, String elementData, String adminUserID) {}

    public void notifyModifyBoardElement(SubPage boardID, int pageNo, String newElementData, String adminUserID) {}

    public void notifyDelBoardElement(SubPage boardID, int pageNo, ArrayList<String> elementIDList, String adminUserID) {}

    public void notifyMouseHotSpot(SubPage boardID, int pageNo, int pos_x, int pos_y, String adminUserID) {}

    public void notifyBoardCurPageNo(SubPage boardID, int preNo, int curNo, int pageCount, String adminUserID) {}

    public void notifyScreenShareStarted() {}

    public void notifyScreenShareStopped() {}

    public void notifyVideoData(UsrVideoId usrVideoID, long timeStamp) {}

    public void notifyScreenShareData(String userID, Rect r, Size size) {}

    public void notifyScreenMarkStarted() {}

    public void notifyScreenMarkStopped() {}

    public void enableOtherMark(boolean enable) {}

    public void sendMarkData(ScreenMarkData markdat) {}

    public void sendAllMarkData(ArrayList<ScreenMarkData> datas) {}

    public void clearAllMarks() {}

    /**
     * The state arrives as a raw int here, while svrRecordStateChanged receives a RECORD_STATE
     * value.
     */
    public void recordStateChanged(int state) {}

    public void recordErr(CRVIDEOSDK_ERR_DEF err) {}

    public void notifyRecordFileStateChanged(String fileID, RECORD_FILE_STATE state) {}

    public void uploadRecordFileSuccess(String fileID, String intranetDownloadUrl) {}

    public void svrRecordStateChanged(RECORD_STATE recordState, CRVIDEOSDK_ERR_DEF err) {}

    public void svrRecContentsChanged() {}

    /**
     * Overriding this deprecated hook produces deprecation warnings at compile time.
     */
    @Deprecated
    public void stopMeetingRslt(CRVIDEOSDK_ERR_DEF sdkRet) {}

    public void meetingDropped(){}

    public void meetingStopped(){}

    /**
     * The buffer is handed over unchanged; the default ignores it, so no audio data is kept unless
     * a subclass stores it.
     */
    public void notifyAudioPCMData(int auDataTy, byte[] bytBuffer){}

    public void cancelUploadRecordFileErr(int errCode) {}

    public void notifyRecordFileUploadProgress(String fileName, int percent) {}

    public void uploadRecordFileErr(String fileName, int err){}

    public void getNetDiskSummaryRslt(DiskSummary statRs) {}

    public void getNetDiskFileListRslt(ArrayList<FileInfo> fileList) {}

    public void notifyNetDiskFileDeleteRslt(String fileID, boolean succeed) {}

    /**
     * The boolean flag tells which direction a transfer runs; the default ignores it along with
     * the progress value.
     */
    public void notifyNetDiskTransforProgress(String fileID, int progress, boolean isULForDL) {}

    public void listNetDiskDocFileRslt(String path, CRVIDEOSDK_ERR_DEF err, NetDiskDocDir contents) {}

    public void getNetDiskDocFilePageInfoRslt(String path, CRVIDEOSDK_ERR_DEF err, NetDiskDocFilePageInfo pageInfo) {}

    public void deleteNetDiskDocFileRslt(String pathFile, CRVIDEOSDK_ERR_DEF err) {}

    public void notifyNetDiskDocFileTrsfProgress(String pathFile, int progress) {}

    /**
     * Mixer events come in local (loc) and server (svr) forms with different parameters; each
     * needs its own override.
     */
    public void locMixerOutputInfo(String mixer_id, String nameOrUrl, MixerOutputInfo mixerOutput) {}

    public void locMixerStateChanged(String mixer_id, MIXER_STATE mixerState) {}

    public void svrMixerStateChanged(String mixer_id_or_url, MIXER_STATE mixerState, CRVIDEOSDK_ERR_DEF err) {}

    public void svrMixerCfgChanged() {}

    public void svrMixerOutputInfo(MixerOutputInfo mixerOutput) {}
}
