/*
 * Handles events while no call is in progress. A UI dial or a received NCR resets the shared
 * CallInfo held by the CallStateMachine and fills it from the event. It then moves the machine to
 * the calling-prepare or called-prepare state and hands the same event straight on to that new
 * state. Any other action is logged and dropped, and CallInfo stays as it was.
 */
package com.calvodor.av.state;

import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.entity.CallInfo;
import com.calvodor.av.entity.NCR;
import com.calvodor.av.impl.CallState;
import com.calvodor.av.impl.CallStateMachine;
import com.calvodor.sdkbase.RKCloudLog;

/**
 * 空闲状态：a dial or a new call (NCR) fills the call information and moves on.
 */
public class IdleProcess extends CallStateProcess {
	private static final String TAG = IdleProcess.class.getSimpleName();
	/**
	 * Keys under which a dial event carries the remote account, the video flag and the call id;
	 * the dial case reads all three.
	 */
	public static final String KEY_DIAL_ACCOUNT = "key_dial_account";
	public static final String KEY_DIAL_VIDEO = "key_dial_video";
	public static final String KEY_DIAL_CALLID = "key_dial_callid";

	public IdleProcess(CallStateMachine callStateMachine) {
		this.callStateMachine = callStateMachine;
	}

	@Override
	public void processCallEvent(CallEvent callEvent) {
		CallInfo callInfo = callStateMachine.getCallInfo();
		switch (callEvent.action) {
		case CallEvent.ACTION_APP_UI_DIAL_EVENT: {
			// Reset runs first so that no field of an earlier call survives into the new one.
			callInfo.reset();
			callInfo.isCaller = true;
			callInfo.callType = CallInfo.CALLTYPE_OUTGOING;
			callInfo.remoteAccount = callEvent.get(KEY_DIAL_ACCOUNT);
			callInfo.isVideoCall = callEvent.<Boolean>get(KEY_DIAL_VIDEO);
			callInfo.mCallId = callEvent.get(KEY_DIAL_CALLID);
			callInfo.callStartTime = System.currentTimeMillis();
			// The last dial time starts equal to the start time, both from the same clock reading.
			callInfo.lastDialTime = callInfo.callStartTime;
			// The state is switched before the event is passed on, so innerSynProcessCallEvent
			// delivers it to the calling-prepare state rather than back to this idle handler.
			callStateMachine.setState(CallState.CALLING_PREPARE);
			// Handled at once, so that events queued meanwhile come after the dial.
			callStateMachine.innerSynProcessCallEvent(callEvent);
			break;
		}
		case CallEvent.ACTION_EVENT_RECIVED_NCR: {
			// The NCR is taken from the event under KEY_NCR_MSG, and every incoming-call field
			// below is copied from it unchanged.
			NCR ncr = callEvent.get(KEY_NCR_MSG);
			callInfo.reset();
			callInfo.isCaller = false;
			callInfo.callType = CallInfo.CALLTYPE_INCOMING;
			callInfo.mCallId = ncr.callId;
			callInfo.remoteAccount = ncr.srcname;
			callInfo.remoteUid = ncr.src;
			callInfo.remoteSdp = ncr.sdp;
			callInfo.isVideoCall = ncr.isVideoCall;
			callInfo.rs = ncr.rs;
			callInfo.rsTcpPort = ncr.rsTcpPort;
			callInfo.rsTlsPort = ncr.rsTlsPort;
			callInfo.rsWssPort = ncr.rsWssPort;
			callInfo.iceServer = ncr.iceServer;
			callInfo.iceUser = ncr.authName;
			callInfo.icePwd = ncr.authPwd;
			callInfo.callStartTime = System.currentTimeMillis();
			callInfo.log("callee_ncr");
			// As with a dial, the state changes first and then the same NCR event is processed at
			// once by the called-prepare state.
			callStateMachine.setState(CallState.CALLED_PREPARE);
			callStateMachine.innerSynProcessCallEvent(callEvent);
			break;
		}
		default:
			RKCloudLog.d(TAG, "idle--ignore action " + callEvent.action);
			break;
		}
	}
}
