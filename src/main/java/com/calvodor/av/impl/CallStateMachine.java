/*
 * Drives a single call through its states by mapping each CallState to a process object. setState
 * swaps the current state and its process together under stateLock, and each CallEvent is handed
 * to whichever process is current. Engine callbacks arrive in onEvent and are re-posted to the
 * looper executor, where they are dispatched by type to register, state, log, control, SDP and ICE
 * handlers. Several handlers turn the engine's JSON into CallEvent objects, handled either inline
 * or queued again. They also update the shared CallInfo and report call states to the manager
 * singleton. A one-thread scheduled executor runs delayed tasks for callers of schedule.
 */
package com.calvodor.av.impl;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.zaldavia.jni.ZaldaViaJNI;
import com.calvodor.av.RKCloudAVCallLog;
import com.calvodor.av.RKCloudAVCallState;
import com.calvodor.av.RKCloudAVErrorCode;
import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.entity.CallInfo;
import com.calvodor.av.state.CallStateProcess;
import com.calvodor.av.state.CalledConnectingProcess;
import com.calvodor.av.state.CalledPrepareProcess;
import com.calvodor.av.state.CallingPrepareProcess;
import com.calvodor.av.state.IdleProcess;
import com.calvodor.av.state.TalkingProcess;
import com.calvodor.av.util.AVAudioHelper;
import com.calvodor.foundation.common.util.LooperExecutor;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类CallStateMachine.java的实现描述：状态机
 */
public class CallStateMachine implements ZaldaViaJNI.StatusListener {
    private final static String TAG = CallStateMachine.class.getSimpleName();

    // 所有状态集合
    private Map<CallState, CallStateProcess> stateMap = new HashMap<CallState, CallStateProcess>();
    /**
     * Written only by setState, under stateLock and together with callStateProcess, so the state
     * and its process always match.
     */
    private CallState callState = CallState.IDLE;
    // 当前呼叫信息
    private CallInfo callInfo;
    // P2P 引擎操作
    private ZaldaViaJNI mEngine;

    /**
     * Guards callState and callStateProcess as a pair; getCallState reads under the same lock.
     */
    private Object stateLock = new Object();

    /**
     * Built with a single thread in the constructor, so scheduled tasks run one at a time and
     * apart from the looper thread.
     */
    private ScheduledExecutorService scheduledExecutorService;

    private LooperExecutor looperExecutor;

    public CallStateMachine(RKCloudAVManagerImpl service, LooperExecutor executor) {
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
        }
        scheduledExecutorService = Executors.newScheduledThreadPool(1);

        this.looperExecutor = executor;
        callInfo = new CallInfo();
        // The map must be filled before setState(IDLE) looks up the process; otherwise
        // callStateProcess would be null and the first event would throw.
        initStateMap();
        setState(CallState.IDLE);
        mEngine = ZaldaViaJNI.getInstance();
    }

    /**
     * Returns at once; the event is handled later on the looper executor through
     * innerSynProcessCallEvent.
     */
    public void processCallEvent(final CallEvent callEvent) {
        looperExecutor.asyExecute(new Runnable() {

            @Override
            public void run() {
                innerSynProcessCallEvent(callEvent);
            }

        });
    }

    /**
     * Synchronized on this, so queued events and the inline calls from procesStateEvent never run
     * inside a process at the same time. The process is read at call time, so a setState made
     * while handling one event applies to the next.
     */
    public synchronized void innerSynProcessCallEvent(CallEvent callEvent) {
        callStateProcess.processCallEvent(callEvent);
    }

    /**
     * One process per state, each given this machine so it can change state, read CallInfo and
     * reach the engine.
     */
    private void initStateMap() {
        stateMap.put(CallState.IDLE, new IdleProcess(this));
        stateMap.put(CallState.CALLING_PREPARE, new CallingPrepareProcess(this));
        stateMap.put(CallState.CALLED_PREPARE, new CalledPrepareProcess(this));
        stateMap.put(CallState.CALLED_CONNECTING, new CalledConnectingProcess(this));
        stateMap.put(CallState.TALKING, new TalkingProcess(this));
    }

    public CallState getCallState() {
        synchronized (stateLock) {
            return callState;
        }
    }

    private CallStateProcess callStateProcess;

    /**
     * All five CallState values are registered in initStateMap, so the lookup never yields null
     * for a valid state.
     */
    public void setState(CallState state) {
        synchronized (stateLock) {
            callState = state;
            callStateProcess = stateMap.get(state);
        }
    }

    /**
     * The same instance lives as long as the machine; handlers and processes change its fields in
     * place.
     */
    public CallInfo getCallInfo() {
        return callInfo;
    }

    /**
     * @return 获取VOIP消息处理类
     */
    public ZaldaViaJNI getZaldaViaJNI() {
        return mEngine;
    }

    @Override
    public void onEvent(final int type, final String jsonString) {
        // The callback body is moved onto the looper executor, so every handler below runs there
        // rather than on the calling thread.
        looperExecutor.asyExecute(new Runnable() {

            @Override
            public void run() {
                RKCloudLog.i(TAG, String.format("onEvent--type=%s,json=%s", type, jsonString));
                // Types not listed, such as 2, are logged and then ignored. Type 101 only records
                // a step in callInfo, and 102 becomes an ICE-failure event.
                switch (type) {
                    case 0:
                        processRegisterEvent(jsonString);
                        break;
                    case 1:
                        procesStateEvent(jsonString);
                        break;
                    case 3:
                        processLogEvent(jsonString);
                        break;
                    case 4:
                        processControlEvent(jsonString);
                        break;
                    case 100:
                        gatheringSDP(jsonString);
                        break;
                    case 101:
                        callInfo.log("ice_connected");
                        break;
                    case 102:
                        CallEvent callEvent = new CallEvent();
                        callEvent.action = CallEvent.ACTION_RECIVE_ICE_CONNECT_FAILED;
                        // Queued again instead of handled inline, so it runs after the current
                        // task ends.
                        processCallEvent(callEvent);
                        break;
                    default:
                        break;
                }
            }

        });

    }


    /**
     * 处理P2P 日志事件
     */
    private void processLogEvent(String eventStr) {
        RKCloudLog.i(TAG, "IAX LOG:" + eventStr);

    }

    /**
     * 处理P2P 控制事件
     */
    private void processControlEvent(String eventStr) {
        RKCloudLog.d(TAG, "----------processControlEvent--begin----------");
        // Control events arriving while idle are dropped, so a late event after hangup reports no
        // video change.
        if (CallState.IDLE == getCallState()) {
            RKCloudLog.d(TAG, "procesStateEvent--current call status has idle.");
            return;
        }
        RKCloudLog.d(TAG, "processControlEvent--eventStr： " + eventStr);
        try {
            JSONObject obj = new JSONObject(eventStr);
            // A missing type or value throws JSONException, which is only logged. Only type 1 with
            // value 1, 2 or 4 has an effect. For example, {"type":1,"value":4} clears
            // mIsCurrVideoOpen and reports video stop.
            int type = obj.getInt("type");
            int value = obj.getInt("value");
            if (1 == type) {
                switch (value) {
                    case 1:
                        // 视频电话
                        RKCloudAVManagerImpl.getInstance().sendMessage(RKCloudAVCallState.AV_CALL_STATE_VIDEO_INIT, RKCloudAVErrorCode.AV_NO_REASON);
                        break;
                    case 2:
                        // 视频电话拒绝
                        RKCloudAVManagerImpl.getInstance().sendMessage(RKCloudAVCallState.AV_CALL_STATE_VIDEO_START, RKCloudAVErrorCode.AV_NO_REASON);
                        break;
                    case 4:
                        // 视频电话 关闭视频通道
                        callInfo.mIsCurrVideoOpen = false;
                        RKCloudAVManagerImpl.getInstance().sendMessage(RKCloudAVCallState.AV_CALL_STATE_VIDEO_STOP, RKCloudAVErrorCode.AV_NO_REASON);
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            RKCloudLog.e(TAG, "processControlEvent--exception info： " + eventStr, e);
        }
        RKCloudLog.d(TAG, "----------processControlEvent--end----------");
    }


    /**
     * 处理P2P 状态事件
     */
    private void procesStateEvent(String eventStr) {
        RKCloudLog.d(TAG, "----------procesStateEvent--begin----------");
        RKCloudLog.d(TAG, "procesStateEvent--eventStr: " + eventStr);
        // Every [ and ] in the string, including inside quoted values, is replaced by ^ and *
        // before parsing.
        eventStr = eventStr.replace("[", "^");
        eventStr = eventStr.replace("]", "*");
        try {
            JSONObject obj = new JSONObject(eventStr);
            // A missing activity gives -1, which reaches default and does nothing; a missing
            // callNo leaves iaxNo at -1.
            int curCallStatus = obj.has("activity") ? obj.getInt("activity") : -1;
            int iaxNo = obj.has("callNo") ? obj.getInt("callNo") : -1;
            RKCloudLog.d(TAG, "procesStateEvent--iaxNo=" + iaxNo);
            switch (curCallStatus) {
                case 0:// callfree
                    // A callfree received while already idle is ignored, so the hangup is not
                    // reported a second time.
                    if (getCallState() == CallState.IDLE) {
                        RKCloudLog.w(TAG, "current call state was idle, so not process callfree");
                        return;
                    }
                    CallEvent callEvent = new CallEvent();
                    callEvent.action = CallEvent.ACTION_RECIVE_JNI_CALLFREE_EVENT;
                    // Handled inline rather than queued, so anything the current process writes
                    // into callInfo, such as hangUpReason, is visible to the checks that follow.
                    innerSynProcessCallEvent(callEvent);

                    // 挂断原因为AV_CALLEE_OTHER_PLATFORM_ANSWER时不添加calllog
                    if (callInfo.hangUpReason > 0 && callInfo.hangUpReason != RKCloudAVErrorCode.AV_CALLEE_OTHER_PLATFORM_ANSWER) {
                        // 本地添加通话记录
                        reciveCallFreeAddCallLog();
                    }
                    // Reports only when hangUpReason > 0. A callee whose mCallState is still idle
                    // gets missed-call message 1; any other case gets the hangup state carrying
                    // the reason.
                    if (callInfo.hangUpReason > 0) {
                        if (RKCloudAVManagerImpl.getInstance().mCallState == RKCloudAVCallState.AV_CALL_STATE_IDLE && !callInfo.isCaller) {
                            RKCloudLog.i(TAG, "callfree report misscall");
                            Message msg = Message.obtain();
                            Bundle bundle = new Bundle();
                            bundle.putString("name", callInfo.remoteAccount);
                            bundle.putBoolean("isVideoCall", callInfo.isVideoCall);
                            // Seconds since the epoch, truncated; for example, 12345678 ms becomes
                            // 12345.
                            bundle.putLong("time", System.currentTimeMillis() / 1000);
                            msg.setData(bundle);
                            msg.what = 1;
                            RKCloudAVManagerImpl.getInstance().sendMessage(msg);
                        } else {
                            RKCloudLog.i(TAG, "callfree report callstate");
                            RKCloudAVManagerImpl.getInstance().sendMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, callInfo.hangUpReason);
                        }
                    }
                    // The manager is returned to idle first, and then the machine's own state is
                    // set to IDLE. The call-log step above runs before this, so it still sees the
                    // state the call was in, unless the process changed it.
                    RKCloudAVManagerImpl.getInstance().switchToIdle();
                    setState(CallState.IDLE);
                    break;

                case 2:
                    // optString gives "" when cid is absent, so such a ring event is dropped just
                    // like one for another call.
                    String callId = obj.optString("cid");// 判断callid是否一致,相等再执行下面的代码
                    RKCloudLog.d(TAG, String.format("procesStateEvent--curr callid=%s, remote callId=%s", callInfo.mCallId, callId));
                    if (TextUtils.isEmpty(callId) || !callId.equals(callInfo.mCallId)) {// callId不一致，return
                        return;
                    }
                    callInfo.log("caller_sipring");
                    // 对方振铃
                    callEvent = new CallEvent();
                    callEvent.action = CallEvent.ACTION_RECIVE_JNI_RING;
                    innerSynProcessCallEvent(callEvent);

                    // The call number is stored in callInfo before the engine is told to answer
                    // that same number.
                    callInfo.iaxNo = iaxNo;
                    RKCloudLog.d(TAG, String.format("procesStateEvent--answer iaxno=%s", iaxNo));

                    callInfo.log("caller_set_calleesdp");
                    callInfo.log("caller_sipanswer");
                    // 发起应答
                    mEngine.answer(iaxNo);
                    break;
                case 4:
                    callInfo.log("sip_in_answer");
                    // Marks the call as answered; the callfree branch treats an idle mCallState as a
                    // missed call.
                    RKCloudAVManagerImpl.getInstance().mCallState = RKCloudAVCallState.AV_CALL_STATE_ANSWER; // 接通设置状态
                    // Stops the player before audio mode is switched for the conversation.
                    AVAudioHelper.getInstance().stopAudioPlayer();
                    if (!callInfo.isCaller) {
                        // Only the callee pushes the answer-received message, carrying its own
                        // user name and the call id.
                        RKCloudAVManagerImpl.getInstance().pushCalledAnswerReceivedMessage(RKCloud.getUserName(), callInfo.mCallId);
                    }
                    RKCloudAVManagerImpl.getInstance().setAudioMode(true);
                    // 通话接通
                    callEvent = new CallEvent();
                    callEvent.action = CallEvent.ACTION_RECIVE_JNI_IN_ANSWER_EVENT;
                    innerSynProcessCallEvent(callEvent);
                    // Set after the inline event; reciveCallFreeAddCallLog later uses it to
                    // compute talk duration and realStart.
                    callInfo.callAnswerTime = System.currentTimeMillis();

                    // From here on, a callfree is logged as a talking call with a measured
                    // duration.
                    setState(CallState.TALKING);
                    RKCloudAVManagerImpl.getInstance().sendMessage(RKCloudAVCallState.AV_CALL_STATE_ANSWER, RKCloudAVErrorCode.AV_NO_REASON);
                    // A video call also reports video init right after the answer report.
                    if (callInfo.isVideoCall) {
                        RKCloudLog.i(TAG, "-------------------------------report video init---------------------------------------------");
                        RKCloudAVManagerImpl.getInstance().sendMessage(RKCloudAVCallState.AV_CALL_STATE_VIDEO_INIT, RKCloudAVErrorCode.AV_NO_REASON);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception inside the try reports the hangup state with AV_CALL_OTHER_FAIL and
            // forces IDLE, even mid-call.
            RKCloudLog.d(TAG, "procesStateEvent--exception info=" + e.getMessage());
            // 异常时上报呼叫失败
            RKCloudAVManagerImpl.getInstance().sendMessage(RKCloudAVCallState.AV_CALL_STATE_HANGUP, RKCloudAVErrorCode.AV_CALL_OTHER_FAIL);
            RKCloudAVManagerImpl.getInstance().switchToIdle();
            setState(CallState.IDLE);
        }
        RKCloudLog.d(TAG, "----------procesStateEvent--end----------");
    }

    /**
     * 取得对方挂机事件时添加相应的通话记录
     */
    private void reciveCallFreeAddCallLog() {
        RKCloudAVCallLog log = new RKCloudAVCallLog();
        log.realCallId = callInfo.mCallId;
        log.number = callInfo.remoteAccount;
        log.isVideoCall = callInfo.isVideoCall;
        log.start = callInfo.callStartTime;
        // IDLE matches no case, so callType and duration are left as the constructor set them.
        switch (callState) {
            case CALLING_PREPARE: {// 主叫拨号过程中，对方挂机
                log.callType = RKCloudAVCallLog.OUTGOING_CALL;
                log.duration = 0;
                break;
            }
            case TALKING: { // 通话过程中
                // An incoming call is logged as incoming, any other as outgoing.
                log.callType = callInfo.callType == CallInfo.CALLTYPE_INCOMING ? RKCloudAVCallLog.INCOMING_CALL : RKCloudAVCallLog.OUTGOING_CALL;
                // Rounds up to whole seconds. For example, answered 2300 ms ago gives ceil(2.3) =
                // 3; with no answer time recorded the duration is 0.
                log.duration = callInfo.callAnswerTime > 0 ? (int) (Math.ceil((System.currentTimeMillis() - callInfo.callAnswerTime) / 1000.0)) : 0;
                // start keeps callStartTime, while realStart is the moment the call was answered.
                log.realStart = callInfo.callAnswerTime;
                break;
            }
            case CALLED_PREPARE:
            case CALLED_CONNECTING:
                // 本地已经接到来电，对方结束呼叫，如对方已经取消
                log.callType = RKCloudAVCallLog.MISSED_CALL;
                log.duration = 0;
                break;
            default:
                break;
        }
        RKCloudLog.d(TAG, "add log : " + log);
        // The result is only logged; a failed insert does not change the call flow.
        boolean ret = RKCloudAVManagerImpl.getInstance().addCallLog(log);
        RKCloudLog.i(TAG, "add calllog result : " + ret);
    }

    /**
     * 处理P2P注册事件
     */
    private void processRegisterEvent(String eventStr) {
        RKCloudLog.d(TAG, "----------processRegisterEvent--begin----------");
        // Register events arriving while idle are dropped before any parsing.
        if (CallState.IDLE == getCallState()) {
            RKCloudLog.d(TAG, "processRegisterEvent--current call status has idle.");
            return;
        }
        RKCloudLog.d(TAG, "processRegisterEvent--eventstring=" + eventStr);
        CallEvent callEvent = new CallEvent();
        callEvent.action = CallEvent.ACTION_RECIVE_JNI_REGISTER_EVENT;
        try {
            JSONObject obj = new JSONObject(eventStr);
            int id = obj.optInt("id");
            // optInt gives 0 for a missing id. Events for another registration id are dropped
            // without posting the register event.
            if (id != callInfo.regId) {
                RKCloudLog.w(TAG, "recive register event, but register id not equals, recId : " + id + ", regId : "
                        + callInfo.regId);
                return;
            }
            // A missing reply throws and is handled by the catch below. Reply 0 maps to true, and
            // any other value, such as 5, maps to false.
            int reply = obj.getInt("reply");
            RKCloudLog.d(TAG, "processRegisterEvent--register result=" + reply);
            callEvent.put(CallStateProcess.KEY_REGISTER_RESULT, reply == 0);
            // Queued on the executor, unlike the callfree, ring and answer events, which are
            // handled inline.
            processCallEvent(callEvent);
        } catch (Exception e) {
            RKCloudLog.w(TAG, "processRegisterEvent--exception info=" + e.getMessage());
            // Parse failures, including a missing reply, are reported as failed registration so
            // the handler still gets the register event.
            callEvent.put(CallStateProcess.KEY_REGISTER_RESULT, false);
            processCallEvent(callEvent);
        }
        RKCloudLog.d(TAG, "----------processRegisterEvent--end----------");
    }

    private void gatheringSDP(String sdp) {
        // Empty or null SDP is ignored. Otherwise localSdp is stored before the gathered event is queued.
        if (TextUtils.isEmpty(sdp)) {
            return;
        }
        callInfo.localSdp = sdp;
        CallEvent callEvent = new CallEvent();
        callEvent.action = CallEvent.ACTION_GATHER_SDP_COMPLETE_EVENT;
        processCallEvent(callEvent);
    }

    /**
     * The delay is in whole seconds; the returned future lets the caller cancel the task before it
     * runs.
     */
    public ScheduledFuture<?> schedule(Runnable runnable, int seconds) {
        return scheduledExecutorService.schedule(runnable, seconds, TimeUnit.SECONDS);
    }
}
