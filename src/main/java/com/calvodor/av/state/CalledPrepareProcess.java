/*
 * Drives an incoming call from the first notice until the user answers or the call ends. A
 * new-call notice starts a register through the JNI wrapper. A successful register result creates
 * the video view for video calls and asks for an answer SDP built from the caller's SDP. The first
 * gather-complete event turns on ringing, reports the ring-in state and starts the answer timer.
 * Answering cancels the timer, switches the machine to CALLED_CONNECTING and hands the same event
 * back to it, while rejects, cancels, answers elsewhere, register failure and the timeout end the
 * call with a reason before hangup.
 */
package com.calvodor.av.state;

import android.content.Context;
import android.media.AudioManager;

import com.calvodor.av.RKCloudAVCallState;
import com.calvodor.av.RKCloudAVErrorCode;
import com.calvodor.av.entity.ASR;
import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.entity.CallInfo;
import com.calvodor.av.entity.RJC;
import com.calvodor.av.entity.RMC;
import com.calvodor.av.impl.CallState;
import com.calvodor.av.impl.CallStateMachine;
import com.calvodor.av.impl.RKCloudAVManagerImpl;
import com.calvodor.av.util.AVAudioHelper;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.concurrent.ScheduledFuture;

/**
 * 
 * 被叫状态通话准备中<br>
 *
 */
public class CalledPrepareProcess extends CallStateProcess {

	private static final String TAG = CalledPrepareProcess.class
			.getSimpleName();

	/**
	 * 等待被叫应答的超时时间
	 */
	private static final int WAIT_ANSWER_TIMEOUT = 45;

	/**
	 * Handle of the pending answer timeout, or null when none is scheduled; it is set only on the
	 * first gather-complete event.
	 */
	@SuppressWarnings("rawtypes")
	private ScheduledFuture waitAnswerTimer;

	/**
	 * Cancels without interrupting a task that is already running and clears the field, so a
	 * second call does nothing.
	 */
	private void cancelTimer() {
		if (waitAnswerTimer != null) {
			waitAnswerTimer.cancel(false);
			waitAnswerTimer = null;
		}
	}

	public CalledPrepareProcess(CallStateMachine callStateMachine) {
		this.callStateMachine = callStateMachine;
	}

	@Override
	public void processCallEvent(CallEvent callEvent) {
		CallInfo callInfo = callStateMachine.getCallInfo();
		switch (callEvent.action) {
		case CallEvent.ACTION_APP_UI_ANSWER_EVENT:
			cancelTimer();
			// setState comes before the re-dispatch, so the machine receives the same answer event
			// while in CALLED_CONNECTING rather than in the old state.
			callStateMachine.setState(CallState.CALLED_CONNECTING);
			callStateMachine.processCallEvent(callEvent);

			break;
		case CallEvent.ACTION_APP_UI_HANGUP_EVENT:
			cancelTimer();
			// The caller is told of the rejection with the same reason that is stored locally, and
			// then the local leg is hung up.
			callInfo.hangUpReason = RKCloudAVErrorCode.AV_CALLEE_REJECT;
			// 通知主叫对端拒绝
			RKCloudAVManagerImpl.getInstance()
					.pushCalleeRejectMessage(callInfo.remoteAccount,
							callInfo.mCallId, RKCloudAVErrorCode.AV_CALLEE_REJECT);
			callStateMachine.getZaldaViaJNI().hangup(callInfo.iaxNo);
			break;
		case CallEvent.ACTION_RECIVE_JNI_IN_ANSWER_EVENT:
			// 取消等待定时器
			cancelTimer();
			// This only stops the timeout; there is no state change and no hangup.
			break;

		case CallEvent.ACTION_WAIT_APP_ANSWER_TIMEOUT_EVENT:
			// Raised by waitingAnswerTimerTask. The timer has already fired, so it is not
			// cancelled here.
			callInfo.hangUpReason = RKCloudAVErrorCode.AV_CALLEE_NO_ANSWER;
			callStateMachine.getZaldaViaJNI().hangup(callInfo.iaxNo);
			break;

		case CallEvent.ACTION_EVENT_RECIVED_ASR: {
			ASR asr = callEvent.get(CallStateProcess.KEY_RMC_ASR);
			onASR(asr);
			break;
		}

		case CallEvent.ACTION_EVENT_RECIVED_RJC_OTHER_DEVICE: {
			RJC rjc = callEvent.get(CallStateProcess.KEY_RJC_MSG);
			onRJC(rjc);
			break;
		}

		case CallEvent.ACTION_EVENT_RECIVED_RMC: {
			RMC rmc = callEvent.get(CallStateProcess.KEY_RMC_MSG);
			onRMC(rmc);
			break;
		}

		case CallEvent.ACTION_RECIVE_JNI_REGISTER_EVENT: {
			// The register result arrives as a boolean under KEY_REGISTER_RESULT.
			boolean regRet = callEvent
					.get(CallStateProcess.KEY_REGISTER_RESULT);
			callInfo.log("callee_sipreg", regRet);
			if (regRet) {
				// 连接视频View
				if (callInfo.isVideoCall) {
					// For video calls the view is created before the answer is requested.
					RKCloudAVManagerImpl.getInstance().createVideoView();
				}
				// 设置对端sdp
				callInfo.log("callee_set_callersdp");
				callInfo.log("callee_sdp");
				callStateMachine.getZaldaViaJNI().createAnswer(callInfo.remoteSdp);
			} else {
				// A failed register ends the call with -10000 as the reason, and the register
				// timeout case below uses the same code.
				callInfo.hangUpReason = -10000;
				callStateMachine.getZaldaViaJNI().hangup(callInfo.iaxNo);
			}
			break;
		}
		case CallEvent.ACTION_RECIVE_JNI_CALLFREE_EVENT:
			cancelTimer();
			break;

		case CallEvent.ACTION_RECIVE_JNI_REGISTER_TIMEOUT_EVENT:
			callInfo.hangUpReason = -10000;
			callStateMachine.getZaldaViaJNI().hangup(callInfo.iaxNo);
			break;

		// This event can come more than once. The speaker is turned on every time, but ringing,
		// the ring-in message and the timeout start only on the first pass, which sets
		// mCallState to AV_CALL_STATE_RINGIN.
		case CallEvent.ACTION_GATHER_SDP_COMPLETE_EVENT: {

			callInfo.log("callee_sdp", true);

			// 打开扬声器
			AudioManager audioManager = (AudioManager) RKCloud.getContext()
					.getSystemService(Context.AUDIO_SERVICE);
			// The speaker is switched on each time this event arrives, even when the early return
			// below follows.
			audioManager.setSpeakerphoneOn(true);

			// The check uses the shared mCallState held by RKCloudAVManagerImpl, not anything
			// stored in this object.
			if (RKCloudAVManagerImpl.getInstance().mCallState == RKCloudAVCallState.AV_CALL_STATE_RINGIN) {
				// 已处于来电状态，只清除ice连接失败标识
				callInfo.iceConnectedFailed = false;
				return;
			}

			// The state is set before ringing and the message, so any later pass takes the early
			// return.
			RKCloudAVManagerImpl.getInstance().mCallState = RKCloudAVCallState.AV_CALL_STATE_RINGIN;

			AVAudioHelper.getInstance().startRingTone(AVAudioHelper.RING_INCALL);
			RKCloudAVManagerImpl.getInstance().sendMessage(RKCloudAVCallState.AV_CALL_STATE_RINGIN, RKCloudAVErrorCode.AV_NO_REASON,
					Boolean.valueOf(callInfo.isVideoCall));
			// 设置被叫45秒没应答自动挂断
			waitAnswerTimer = callStateMachine.schedule(
					waitingAnswerTimerTask, WAIT_ANSWER_TIMEOUT);

			break;
		}
		case CallEvent.ACTION_EVENT_RECIVED_NCR:
			// 被叫注册
			callInfo.log("callee_sipreg");

			// The register id is kept in regId, and the server address is rs and rsTcpPort joined
			// by a colon.
			callInfo.regId = callStateMachine.getZaldaViaJNI().register(
					callInfo.mCallId, RKCloud.getUid(), RKCloud.getPwd(),
					callInfo.rs + ":" + callInfo.rsTcpPort);
			break;

		case CallEvent.ACTION_RECIVE_ICE_CONNECT_FAILED:
			RKCloudLog.d(TAG, "recive ice connect failed");

			// Only the flag is set. The connecting state reads it on answer and rebuilds the
			// answer instead of dialing, and a later gather-complete pass here clears it.
			callInfo.iceConnectedFailed = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Runs when the scheduled answer timeout expires. It feeds a timeout event back through the
	 * machine, so that event reaches the handler of whatever state is current then.
	 */
	private Runnable waitingAnswerTimerTask = new Runnable() {

		@Override
		public void run() {
			RKCloudLog.d(TAG, "--waitingAnswerTimerTask wake up--");

			CallEvent ce = new CallEvent();
			ce.action = CallEvent.ACTION_WAIT_APP_ANSWER_TIMEOUT_EVENT;
			callStateMachine.processCallEvent(ce);
		}
	};

	private void onRMC(RMC rmc) {
		RKCloudLog.d(TAG, "----------onRMC--begin----------");
		// Unlike the connecting state, an RMC for another call id is ignored here and no
		// missed-call log is written.
		if (rmc.callId.equals(callStateMachine.getCallInfo().mCallId)) {
			// 当前通话被挂断
			cancelTimer();
			CallInfo callInfo = callStateMachine.getCallInfo();
			callInfo.hangUpReason = RKCloudAVErrorCode.AV_CALLER_CANCEL;
			callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
		}
		RKCloudLog.d(TAG, "----------onRMC--end----------");
	}

	private void onRJC(RJC rjc) {
		RKCloudLog.d(TAG, "----------onRJC--begin----------");
		if (rjc.callId.equals(callStateMachine.getCallInfo().mCallId)) {
			// 当前通话被挂断
			cancelTimer();
			CallInfo callInfo = callStateMachine.getCallInfo();
			// The peer's cause code from the reject becomes the stored reason.
			callInfo.hangUpReason = rjc.cause;
			callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
		} else {
			RKCloudLog.d(TAG, String.format(
					"onRJC -- receive RJC, callId=%s, currCallId=%s",
					rjc.callId, callStateMachine.getCallInfo().mCallId));
			return;
		}
		RKCloudLog.d(TAG, "----------onRJC--end----------");
	}

	private void onASR(ASR asr) {
		RKCloudLog.d(TAG, "----------onASR--begin----------");
		if (asr.callId.equals(callStateMachine.getCallInfo().mCallId)) {
			cancelTimer();
			CallInfo callInfo = callStateMachine.getCallInfo();
			// The reason depends on whether ringing has begun. mCallState is set to
			// AV_CALL_STATE_RINGIN only on ACTION_GATHER_SDP_COMPLETE_EVENT.
			if (RKCloudAVManagerImpl.getInstance().mCallState == RKCloudAVCallState.AV_CALL_STATE_RINGIN) {
				callInfo.hangUpReason = RKCloudAVErrorCode.AV_CALLEE_OTHER_PLATFORM_ANSWER;
			} else {
				// Before ringing has started, the reason is -10000, the same code used for
				// register failure.
				callInfo.hangUpReason = -10000;
			}
			callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
		} else {
			RKCloudLog.d(TAG, String.format(
					"onASR -- receive RJC, callId=%s, currCallId=%s",
					asr.callId, callStateMachine.getCallInfo().mCallId));
			return;
		}
		RKCloudLog.d(TAG, "----------onASR--end----------");
	}
}
