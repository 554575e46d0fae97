package com.calvodor.av.state;

import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.entity.CallInfo;
import com.calvodor.av.entity.RJC;
import com.calvodor.av.impl.CallStateMachine;
import com.calvodor.av.impl.RKCloudAVManagerImpl;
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
			timer.cancel(false);
			timer = null;
		}
	}

	private void end(int reason) {
		cancelTimer();
		CallInfo callInfo = callStateMachine.getCallInfo();
		callInfo.hangUpReason = reason;
		callStateMachine.getZaldaViaJNI().hangup(callInfo.iaxNo);
	}

	@Override
	public void processCallEvent(CallEvent callEvent) {
		CallInfo callInfo = callStateMachine.getCallInfo();
		RKCloudAVManagerImpl manager = RKCloudAVManagerImpl.getInstance();
		switch (callEvent.action) {
		case 30:
			callInfo.log("caller_dial");
			if (!manager.requestRs(callInfo)) {
				end(3009);
				break;
			}
			callInfo.log("caller_sipreg");
			startTimer(20, REGISTER_TIMEOUT);
			callInfo.regId = callStateMachine.getZaldaViaJNI().register(callInfo.mCallId, RKCloud.getUid(),
					RKCloud.getPwd(), callInfo.rs + ":" + callInfo.rsTcpPort);
			break;
		case 10: {
			boolean regRet = (Boolean) callEvent.get(CallStateProcess.KEY_REGISTER_RESULT);
			callInfo.log("caller_sipreg", regRet);
			cancelTimer();
			if (!regRet) {
				end(3009);
				break;
			}
			if (callInfo.isVideoCall) {
				manager.createVideoView();
			}
			callStateMachine.getZaldaViaJNI().createOffer(callInfo.isVideoCall);
			break;
		}
		case 0: {
			callInfo.log("caller_sdp");
			int code = manager.newCall(callInfo);
			if (code == 0) {
				manager.sendMessage(2, 3000);
				AVAudioHelper.getInstance().startRingTone(AVAudioHelper.RING_OUTCALL);
				startTimer(21, WAIT_ANSWER_TIMEOUT);
			} else if (code == 1006) {
				manager.sendMessage(14, code);
				end(3003);
			} else {
				end(3009);
			}
			break;
		}
		case 13:
			callInfo.log("caller_callee_dialin");
			break;
		case 11:
			cancelTimer();
			break;
		case 2: {
			RJC rjc = callEvent.get(CallStateProcess.KEY_RJC_MSG);
			if (rjc.callId.equals(callInfo.mCallId)) {
				end(rjc.cause);
			}
			break;
		}
		case 32:
			manager.pushCallerCancelMessage(callInfo.remoteAccount, callInfo.mCallId, callInfo.isVideoCall);
			end(3000);
			break;
		case 21:
			manager.pushCallerCancelMessage(callInfo.remoteAccount, callInfo.mCallId, callInfo.isVideoCall);
			end(3006);
			break;
		case 20:
		case 14:
			RKCloudLog.w(TAG, "call failed, action=" + callEvent.action);
			end(3009);
			break;
		case 12:
			cancelTimer();
			break;
		default:
			break;
		}
	}
}
