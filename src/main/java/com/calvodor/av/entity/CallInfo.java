/*
 * Holds the mutable state of one audio or video call: engine slot, ids, SDP, relay and ICE server
 * settings, timestamps and hang-up reason. reset returns most fields to idle values so the object
 * can be reused. log writes call actions to FileLog, with caller and callee ordered by isCaller.
 */
package com.calvodor.av.entity;

import com.calvodor.av.RKCloudAVErrorCode;
import com.calvodor.av.util.FileLog;
import com.calvodor.sdkbase.RKCloud;

public class CallInfo {

    public static final int CALLTYPE_INCOMING = 0; // 呼入

    public static final int CALLTYPE_OUTGOING = 1; // 呼出

    //引擎通话编号, -1表示未分配
    public int iaxNo = -1;

    //通话id
    public String mCallId;

    //是否视频通话
    public boolean isVideoCall;

    //最近一次发起的时间
    public long lastDialTime;

    //语音注册渠道
    public int regId;

    //视频开关 是否位本人的流开关
    public boolean mIsCurrVideoOpen = true;

    //是否位主叫 true:主叫 false：被叫
    public boolean isCaller = false;

    public String remoteAccount;

    public String remoteUid;

    //按键接听的时间
    public long callAnswerTime;

    //通话开始时间
    public long callStartTime;

    //本地sdp
    public String localSdp;

    //远端sdp
    public String remoteSdp;

    //中转服务器地址
    public String rs;

    //中转服务器的Tcp端口
    public String rsTcpPort;

    //中转服务器的Tls端口
    public String rsTlsPort;

    //中转服务器的Wss端口
    public String rsWssPort;

    //ice穿透服务器地址
    public String iceServer;

    //ICE 证书
    public String icePwd;

    //ICE 用户
    public String iceUser;

    //通话类型
    public int callType;

    //挂断原因
    public int hangUpReason = RKCloudAVErrorCode.AV_NO_REASON;

    //ice是否失败
    public boolean iceConnectedFailed = false;


    /**
     * Not cleared here: mCallId, lastDialTime, callType, the three relay ports, and the ICE
     * server, user and password. They keep their last values until overwritten.
     */
    public void reset() {
        iaxNo = -1;
        isVideoCall = false;
        regId = -1;
        mIsCurrVideoOpen = true;
        isCaller = false;
        remoteAccount = "";
        remoteUid = "";
        callAnswerTime = 0l;
        callStartTime = 0l;
        localSdp = "";
        remoteSdp = "";
        rs = "";
        iceConnectedFailed = false;
        hangUpReason = RKCloudAVErrorCode.AV_NO_REASON;
    }

    public void log(String action) {
        // When this side is the caller, the local user name goes first and the remote account
        // second. Otherwise the order flips, so the log always reads caller then callee.
        if (isCaller) {
            FileLog.log(mCallId, action, RKCloud.getUserName(), remoteAccount);
        } else {
            FileLog.log(mCallId, action, remoteAccount, RKCloud.getUserName());
        }
    }

    public void log(String action, boolean result) {
        // Same caller-then-callee ordering as log(String), with the action's result appended.
        if (isCaller) {
            FileLog.log(mCallId, action, RKCloud.getUserName(), remoteAccount, result);
        } else {
            FileLog.log(mCallId, action, remoteAccount, RKCloud.getUserName(), result);
        }
    }

    
}
