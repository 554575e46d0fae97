/*
 * Drives the caller's side, one event at a time, from dial until the callee's side answers; each
 * step's answer, from the server, the native layer or a timer, arrives as the next CallEvent. Two
 * timers guard the steps that may never answer: 15 seconds for relay registration and 60 for the
 * callee. Each failure goes through end, which records the reason and hangs up the native call.
 */
package com.calvodor.av.state;

import com.calvodor.av.RKCloudAVCallState;
import com.calvodor.av.RKCloudAVErrorCode;
import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.entity.CallInfo;
import com.calvodor.av.entity.RJC;
import com.calvodor.av.impl.CallStateMachine;
import com.calvodor.av.impl.RKCloudAVManagerImpl;
import com.calvodor.av.impl.ResponseCode;
import com.calvodor.av.util.AVAudioHelper;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.concurrent.ScheduledFuture;

/**
 * 主叫准备中：get the relay (getRs.do), register on it, make the offer, send newCall.do and wait
 * for the callee to dial in (the state machine answers it). Reject, cancel and no answer end the
 * call.
 */
public class CallingPrepareProcess extends CallStateProcess {
	private static final String TAG = CallingPrepareProcess.class.getSimpleName();
	/** 注册超时 */
	private static final int REGISTER_TIMEOUT = 15;
	/** 等待被叫应答的超时时间 */
	private static final int WAIT_ANSWER_TIMEOUT = 60;

	private ScheduledFuture<?> timer;

	public CallingPrepareProcess(CallStateMachine callStateMachine) {
		this.callStateMachine = callStateMachine;
	}

	/**
	 * Only one timer is pending at a time; when it fires, its action comes back as an ordinary
	 * event through processCallEvent.
	 */
	private void startTimer(final int action, int seconds) {
		cancelTimer();
		timer = callStateMachine.schedule(new Runnable() {
			@Override
			public void run() {
				CallEvent ce = new CallEvent();
				ce.action = action;
				callStateMachine.processCallEvent(ce);
			}
		}, seconds);
	}

	private void cancelTimer() {
		if (timer != null) {
			// cancel(false) does not interrupt a task that has already started, so that task's
			// event can still arrive.
			timer.cancel(false);
			timer = null;
		}
	}

	private void end(int reason) {
		cancelTimer();
		CallInfo callInfo = callStateMachine.getCallInfo();
		// The reason is written before the native hangup, so it is already in callInfo when the
		// hang-up is handled.
		callInfo.hangUpReason = reason;
		callStateMachine.getZaldaViaJNI().hangup(callInfo.iaxNo);
	}

	@Override
	public void processCallEvent(CallEvent callEvent) {
		CallInfo callInfo = callStateMachine.getCallInfo();
		RKCloudAVManagerImpl manager = RKCloudAVManagerImpl.getInstance();
		switch (callEvent.action) {
		case CallEvent.ACTION_APP_UI_DIAL_EVENT:
			callInfo.log("caller_dial");
			// Without a relay there is nothing to register on, so the call ends at once.
			if (!manager.requestRs(callInfo)) {
				end(RKCloudAVErrorCode.AV_CALL_OTHER_FAIL);
				break;
			}
			callInfo.log("caller_sipreg");
			// The timer starts before register, so a registration that never reports back ends the
			// call after 15 seconds.
			startTimer(CallEvent.ACTION_RECIVE_JNI_REGISTER_TIMEOUT_EVENT, REGISTER_TIMEOUT);
			callInfo.regId = callStateMachine.getZaldaViaJNI().register(callInfo.mCallId, RKCloud.getUid(),
					RKCloud.getPwd(), callInfo.rs + ":" + callInfo.rsTcpPort);
			break;
		case CallEvent.ACTION_RECIVE_JNI_REGISTER_EVENT: {
			boolean regRet = callEvent.get(CallStateProcess.KEY_REGISTER_RESULT);
			callInfo.log("caller_sipreg", regRet);
			cancelTimer();
			if (!regRet) {
				end(RKCloudAVErrorCode.AV_CALL_OTHER_FAIL);
				break;
			}
			if (callInfo.isVideoCall) {
				// The video views exist before the offer is made, so the native layer has
				// somewhere to draw.
				manager.createVideoView();
			}
			callStateMachine.getZaldaViaJNI().createOffer(callInfo.isVideoCall);
			break;
		}
		case CallEvent.ACTION_GATHER_SDP_COMPLETE_EVENT: {
			callInfo.log("caller_sdp");
			int code = manager.newCall(callInfo);
			if (code == ResponseCode.OK) {
				// Only an accepted newCall rings: the app gets RINGBACK, the outgoing tone starts
				// and the callee gets 60 seconds.
				manager.sendMessage(RKCloudAVCallState.AV_CALL_STATE_RINGBACK, RKCloudAVErrorCode.AV_NO_REASON);
				AVAudioHelper.getInstance().startRingTone(AVAudioHelper.RING_OUTCALL);
				startTimer(CallEvent.ACTION_WAIT_APP_ANSWER_TIMEOUT_EVENT, WAIT_ANSWER_TIMEOUT);
			} else if (code == ResponseCode.ILLEGAL_RECEIVER) {
				// The app learns about the illegal receiver first; then the call ends with the
				// callee-offline reason.
				manager.sendMessage(RKCloudAVCallState.AV_CALL_STATE_ILLEGAL_RECEIVER, code);
				end(RKCloudAVErrorCode.AV_CALLEE_UNLINE);
			} else {
				end(RKCloudAVErrorCode.AV_CALL_OTHER_FAIL);
			}
			break;
		}
		case CallEvent.ACTION_RECIVE_JNI_RING:
			callInfo.log("caller_callee_dialin");
			break;
		case CallEvent.ACTION_RECIVE_JNI_IN_ANSWER_EVENT:
			cancelTimer();
			break;
		case CallEvent.ACTION_EVENT_RECIVED_RJC: {
			RJC rjc = callEvent.get(CallStateProcess.KEY_RJC_MSG);
			// An RJC for another call id is ignored.
			if (rjc.callId.equals(callInfo.mCallId)) {
				end(rjc.cause);
			}
			break;
		}
		case CallEvent.ACTION_APP_UI_HANGUP_EVENT:
			// Hang-up and the answer timeout both send the RMC before the native hangup and differ
			// only in the reason recorded.
			manager.pushCallerCancelMessage(callInfo.remoteAccount, callInfo.mCallId, callInfo.isVideoCall);
			end(RKCloudAVErrorCode.AV_NO_REASON);
			break;
		case CallEvent.ACTION_WAIT_APP_ANSWER_TIMEOUT_EVENT:
			manager.pushCallerCancelMessage(callInfo.remoteAccount, callInfo.mCallId, callInfo.isVideoCall);
			end(RKCloudAVErrorCode.AV_CALLEE_NO_ANSWER);
			break;
		case CallEvent.ACTION_RECIVE_JNI_REGISTER_TIMEOUT_EVENT:
		case CallEvent.ACTION_RECIVE_ICE_CONNECT_FAILED:
			RKCloudLog.w(TAG, "call failed, action=" + callEvent.action);
			end(RKCloudAVErrorCode.AV_CALL_OTHER_FAIL);
			break;
		case CallEvent.ACTION_RECIVE_JNI_CALLFREE_EVENT:
			// The native call is gone, so any pending timeout is cancelled before it fires.
			cancelTimer();
			break;
		default:
			break;
		}
	}
}
