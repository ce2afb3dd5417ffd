package com.qualerex.cloudroomvideosdk.model;

/**
 * Result codes shared with the native layer; numbers are grouped by area: 0-17 general, 200s
 * network, 400s queue, 600s call, 800s meeting, 900s screen capture, 1000s sending, 1200s record
 * files, 1300s IP cameras, 1400s files.
 */
public enum CRVIDEOSDK_ERR_DEF {
    CRVIDEOSDK_NOERR(0),

    CRVIDEOSDK_UNKNOWERR(1),
    CRVIDEOSDK_OUTOF_MEM(2),    //内存不足
    CRVIDEOSDK_INNER_ERR(3),   //内部错误
    CRVIDEOSDK_MISMATCHCLIENTVER(4),    // 错误的客户端版本

    CRVIDEOSDK_MEETPARAM_ERR(5),  //参数错

    CRVIDEOSDK_ERR_DATA(6), //数据包错
    CRVIDEOSDK_ANCTPSWD_ERR(7), // 账号密码不对

    CRVIDEOSDK_SERVER_EXCEPTION(8),    // 服务器校验信息报
    CRVIDEOSDK_LOGINSTATE_ERROR(9),    //登陆状态错
    CRVIDEOSDK_USER_BEEN_KICKOUT(10),//be kicked out the conference
    CRVIDEOSDK_NOT_INIT(11),//the sdk is not under init state,the api should be called failed
    CRVIDEOSDK_NOT_LOGIN(12),//the sdk is initialized successfully,but not login temporarily
    CRVIDEOSDK_BASE64_COV_ERR(13), //Base64编码解码出错
    CRVIDEOSDK_CUSTOMAUTH_NOINFO(14),//auth info has not been set or has been set empty
    CRVIDEOSDK_CUSTOMAUTH_NOTSUPPORT(15), //custom auth is not supported by server
    CRVIDEOSDK_CUSTOMAUTH_EXCEPTION(16), //auth cause an exception
    CRVIDEOSDK_CUSTOMAUTH_FAILED(17), // custom auth returns false

    CRVIDEOSDK_NETWORK_INITFAILED(200),
    CRVIDEOSDK_NO_SERVERINFO(201),//can't get valid service address
    CRVIDEOSDK_NOSERVER_RSP(202),   //no response from server
    CRVIDEOSDK_CREATE_CONN_FAILED(203),
    CRVIDEOSDK_SOCKETEXCEPTION(204), //抛出socketException
    CRVIDEOSDK_SOCKETTIMEOUT(205), //抛出socketTimeout
    CRVIDEOSDK_FORCEDCLOSECONNECTION(206), //connection was forcibly closed
    CRVIDEOSDK_CONNECTIONLOST(207),
    CRVIDEOSDK_VOICEENG_INITFAILED(208), //voice engine or ip call engine initialize failed

    CRVIDEOSDK_QUE_ID_INVALID(400), // queue id is error
    CRVIDEOSDK_QUE_NOUSER(401), // queue is empty
    CRVIDEOSDK_QUE_USER_CANCELLED(402), // user has exited the task
    CRVIDEOSDK_QUE_SERVICE_NOT_START(403), // server has not started the queue
    CRVIDEOSDK_ALREADY_OTHERQUE(404), //already in another queue

    CRVIDEOSDK_INVALID_CALLID(600),       //in call state,the call id is error
    CRVIDEOSDK_ERR_CALL_EXIST(601),     //in call state,the call is already exits
    CRVIDEOSDK_ERR_BUSY(602),           // in call state, the callee is busy
    CRVIDEOSDK_ERR_OFFLINE(603),        //in call state,the callee is offline
    CRVIDEOSDK_ERR_NOANSWER(604),        //in call state,the callee is no answer
    CRVIDEOSDK_ERR_USER_NOT_FOUND(605),     //in call state,the calle user id is not found in the system
    CRVIDEOSDK_ERR_REFUSE(606),           //in call state,the callee is refusing the calling


    CRVIDEOSDK_MEETNOTEXIST(800),
    CRVIDEOSDK_AUTHERROR(801),
    CRVIDEOSDK_MEMBEROVERFLOWERROR(802),
    CRVIDEOSDK_RESOURCEALLOCATEERROR(803), //not enough server to allocate
    CRVIDEOSDK_MEETROOMLOCKED(804),    //the meeting room for joining is locked
    CRVIDEOSDK_BALANCELESSERROR(805),   //no balance enough
    CRVIDEOSDK_SEVICE_NOTENABLED(806),  //videomeeting sevice is not enabled
    CRVIDEOSDK_ALREADYLOGIN(807), //already login successfully


    CRVIDEOSDK_CATCH_SCREEN_ERR(900),    // 录屏截屏内部错误
    CRVIDEOSDK_RECORD_MAX(901),     // 已经启动其它用户录屏
    CRVIDEOSDK_RECORD_NO_DISK(902), // 手机磁盘空间不足
    CRVIDEOSDK_RECORD_SIZE_ERR(903), //录屏分辨率大小错误

    CRVIDEOSDK_SENDFAIL(1000),
    CRVIDEOSDK_CONTAIN_SENSITIVEWORDS(1001),  // 发送聊天内容包含敏感词
    CRVIDEOSDK_SENDCMD_LARGE(1100),
    CRVIDEOSDK_SENDBUFFER_LARGE(1101),
    CRVIDEOSDK_SENDDATA_TARGETINVALID(1102),
    CRVIDEOSDK_SENDFILE_FILEINERROR(1103),
    CRVIDEOSDK_TRANSID_INVALID(1104),

    CRVIDEOSDK_RECORDFILE_STATE_ERR(1200), //录屏文件状态错误
    CRVIDEOSDK_RECORDFILE_NOT_EXIST(1201), //录屏文件不存在
    CRVIDEOSDK_RECORDFILE_UPLOAD_FAILED(1202), // 录屏文件上传失败
    CRVIDEOSDK_RECORDFILE_DEL_FAILED(1203), // 录屏文件删除失败

    CRVIDEOSDK_IPCAM_URLERR(1300),
    CRVIDEOSDK_IPCAM_ALREADYEXIST(1301),
    CRVIDEOSDK_IPCAM_TOOMANYCAM(1302),

    CRVIDEOSDK_FILE_NOT_EXIST(1400), 	//文件资源不存在或已被删除
    CRVIDEOSDK_FILE_READ_ERR(1401), 	//文件读错误
    CRVIDEOSDK_FILE_WRITE_ERR(1402), 	//文件写错误
    CRVIDEOSDK_FILE_ALREADY_EXIST(1403);	//文件已存在

    private int value;

    private CRVIDEOSDK_ERR_DEF(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    /**
     * Private and unused here; presumably reached by name from native code, so the name must not
     * change.
     */
    private int CRVIDEOSDK_ERR_DEF_value() {
        return value();
    }


    /**
     * Any number not listed maps to CRVIDEOSDK_UNKNOWERR instead of failing. The lookup is linear
     * over all constants.
     */
    private static CRVIDEOSDK_ERR_DEF valueOf(int value) {
        CRVIDEOSDK_ERR_DEF tmp = CRVIDEOSDK_UNKNOWERR;
        CRVIDEOSDK_ERR_DEF[] vals = CRVIDEOSDK_ERR_DEF.values();
        for (CRVIDEOSDK_ERR_DEF val : vals) {
            if (val.value() == value) {
                tmp = val;
                break;
            }
        }
        return tmp;
    }
}
