/*
 * Handles an incoming call once answering has begun. It dials the answer through the JNI wrapper
 * with the local SDP. It ends the call on ICE failure, on user rejection, or when a cancel, reject
 * or answered-elsewhere notice arrives for the current call id. All work goes through the CallInfo
 * held by callStateMachine, and every hangup path sets hangUpReason before calling hangup with the
 * stored iaxNo.
 */
package com.calvodor.av.state;

import android.os.Bundle;
import android.os.Message;

import com.calvodor.av.RKCloudAVCallLog;
import com.calvodor.av.RKCloudAVErrorCode;
import com.calvodor.av.entity.ASR;
import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.entity.CallInfo;
import com.calvodor.av.entity.RJC;
import com.calvodor.av.entity.RMC;
import com.calvodor.av.impl.CallStateMachine;
import com.calvodor.av.impl.RKCloudAVManagerImpl;
import com.calvodor.av.util.AVAudioHelper;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.Locale;

/**
 * 被叫状态通话连接中<br>
 * 
 */
public class CalledConnectingProcess extends CallStateProcess {

	private String TAG = getClass().getSimpleName();

	public CalledConnectingProcess(CallStateMachine callStateMachine) {
		this.callStateMachine = callStateMachine;
	}

	@Override
	public void processCallEvent(CallEvent callEvent) {
		CallInfo callInfo = callStateMachine.getCallInfo();
		switch (callEvent.action) {
		// Local SDP is ready, so the answer is dialed with it. ACTION_APP_UI_ANSWER_EVENT does the
		// same dial when the user answers.
		case CallEvent.ACTION_GATHER_SDP_COMPLETE_EVENT: {
			// 本地sdp收集完成，发起应答呼叫
			RKCloudLog.i(TAG, "recive sdp gather complete.");

			// Records a step name in the call's log before dialing; the answer path below writes
			// the same entry.
			callInfo.log("callee_dial");

			// 附带i上去
			String arg = String
					.format(Locale.US,
							"i={\\\"cid\\\":\\\"%s\\\",\\\"uid\\\":\\\"%s\\\"}\r\n",
							callStateMachine.getCallInfo().mCallId,
							RKCloud.getUid());
			// The i= line goes after the SDP. With call id c1 and uid u1 it adds
			// i={\"cid\":\"c1\",\"uid\":\"u1\"} plus CRLF, with the backslashes as literal
			// characters. Locale.US keeps the formatting independent of the device locale.
			String localSdp = callInfo.localSdp + arg;

			// The value dail returns is kept in iaxNo, and every later hangup in this state passes
			// it back. Credentials go as uid:pwd and the server as rs:rsTcpPort.
			callInfo.iaxNo = callStateMachine.getZaldaViaJNI().dail(
					callInfo.remoteUid, callInfo.rs + ":" + callInfo.rsTcpPort,
					RKCloud.getUid() + ":" + RKCloud.getPwd(), callInfo.mCallId, "", localSdp);

			// The password is replaced by *** in this log line.
			RKCloudLog
					.d(TAG,
							String.format(
									"answer--callerUid=%s,rs=%s,userinfo=%s,cid=%s, iaxno=%s",
									callInfo.remoteUid, callInfo.rs,
									RKCloud.getUid() + ":***",
									callInfo.mCallId, callInfo.iaxNo));
			break;
		}
		case CallEvent.ACTION_APP_UI_ANSWER_EVENT: {
			// After an earlier ICE failure, answering only rebuilds the answer and does not dial.
			// In this state only these two events dial.
			if (callInfo.iceConnectedFailed) {
				RKCloudLog.i(TAG,
						"CalledConnectingProcess ui answer, but ice connectedFailed.");

				// Ringing stops, and an answer is rebuilt from the stored remote SDP with the
				// extra true argument; iaxNo is not changed on this path.
				AVAudioHelper.getInstance().stopAudioPlayer();
				// 重新创建应答
				callStateMachine.getZaldaViaJNI().createAnswer(
						callInfo.remoteSdp, true);
				return;
			}

			callInfo.log("callee_dial");

			// 附带i上去
			String arg = String
					.format(Locale.US,
							"i={\\\"cid\\\":\\\"%s\\\",\\\"uid\\\":\\\"%s\\\"}\r\n",
							callStateMachine.getCallInfo().mCallId,
							RKCloud.getUid());
			String localSdp = callInfo.localSdp + arg;

			callInfo.iaxNo = callStateMachine.getZaldaViaJNI().dail(
					callInfo.remoteUid, callInfo.rs + ":" + callInfo.rsTcpPort,
					RKCloud.getUid() + ":" + RKCloud.getPwd(), callInfo.mCallId, "", localSdp);

			RKCloudLog
					.d(TAG,
							String.format(
									"answer--callerUid=%s,rs=%s,userinfo=%s,cid=%s, iaxno=%s",
									callInfo.remoteUid, callInfo.rs,
									RKCloud.getUid() + ":***",
									callInfo.mCallId, callInfo.iaxNo));
			break;
		}
		case CallEvent.ACTION_EVENT_RECIVED_RJC_OTHER_DEVICE: {
			// Payloads are read with the keys from CallStateProcess, so the sender must store each
			// object under the matching key.
			RJC rjc = callEvent.get(KEY_RJC_MSG);
			onRJC(rjc);
			break;
		}
		case CallEvent.ACTION_EVENT_RECIVED_RMC: {
			RMC rmc = callEvent.get(KEY_RMC_MSG);
			onRMC(rmc);
			break;
		}
		case CallEvent.ACTION_RECIVE_JNI_CALLFREE_EVENT:
			// Only the reason is recorded here and no hangup is issued, unlike the ICE failure
			// case that sets the same code.
			callInfo.hangUpReason = RKCloudAVErrorCode.AV_CALLEE_ANSWER_TIMEOUT;
			break;
		case CallEvent.ACTION_EVENT_RECIVED_ASR: {
			// ASR objects are stored under KEY_RMC_ASR, not under a key of their own.
			ASR asr = callEvent.get(KEY_RMC_ASR);
			onASR(asr);
			break;
		}

		case CallEvent.ACTION_RECIVE_ICE_CONNECT_FAILED:
			RKCloudLog.i(TAG, "recive ice connect failed.");
			// In this state an ICE failure ends the call, whereas the prepare state only sets
			// iceConnectedFailed.
			callInfo.hangUpReason = RKCloudAVErrorCode.AV_CALLEE_ANSWER_TIMEOUT;
			callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
			break;

		case CallEvent.ACTION_APP_UI_HANGUP_EVENT:
			// The peer is told of the rejection with the same reason before the local hangup.
			callInfo.hangUpReason = RKCloudAVErrorCode.AV_CALLEE_REJECT;
			// 通知主叫对端拒绝
			RKCloudAVManagerImpl.getInstance()
					.pushCalleeRejectMessage(callInfo.remoteAccount,
							callInfo.mCallId, RKCloudAVErrorCode.AV_CALLEE_REJECT);
			// Hangup comes after the reject push, using the iaxNo from dial, or its earlier value
			// if no dial has happened yet.
			callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
			break;
		default:
			break;
		}
	}

	private void onRMC(RMC rmc) {
		RKCloudLog.d(TAG, "----------onRMC--begin----------");
		CallInfo callInfo = callStateMachine.getCallInfo();
		// A matching call id means the caller cancelled this call. Any other id is treated as a
		// missed call, and a log entry is built for it.
		if (rmc.callId.equals(callStateMachine.getCallInfo().mCallId)) {
			// 当前通话被挂断
			callInfo.hangUpReason = RKCloudAVErrorCode.AV_CALLER_CANCEL;
			callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
		} else {
			// 离线消息里面含有别人对本机的电话处理
			RKCloudAVCallLog callLog = new RKCloudAVCallLog();
			// The entry uses the notice's id and caller name, with zero duration and zero
			// realStart. start multiplies rmc.time by a long 1000, so a time of 1500 gives
			// 1500000.
			callLog.realCallId = rmc.callId;
			callLog.callType = RKCloudAVCallLog.MISSED_CALL;
			callLog.number = rmc.srcname;
			callLog.duration = 0;
			callLog.start = rmc.time * 1000L;
			callLog.realStart = 0;
			callLog.isVideoCall = rmc.isVideoCall;
			boolean clRet = RKCloudAVManagerImpl.getInstance().addCallLog(
					callLog);
			// The app is notified only when addCallLog reports success and a new-call callback is
			// registered; a failed add sends nothing.
			if (clRet) {
				// 回调
				if (RKCloudAVManagerImpl.getInstance().mNewCallCallBack != null) {
					Message msg = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putString("name", rmc.srcname);
					bundle.putBoolean("isVideoCall", rmc.isVideoCall);
					bundle.putLong("time", rmc.time);
					msg.setData(bundle);
					// The message uses what 1 and carries name, isVideoCall and the unscaled
					// rmc.time, which is 1000 times smaller than the log's start.
					msg.what = 1;
					RKCloudAVManagerImpl.getInstance().sendMessage(msg);
				}
			}
		}
		RKCloudLog.d(TAG, "----------onRMC--end----------");
	}

	private void onRJC(RJC rjc) {
		RKCloudLog.d(TAG, "----------onRJC--begin----------");
		CallInfo callInfo = callStateMachine.getCallInfo();
		// Only a reject for the current call id ends this call, and the peer's cause code becomes
		// the reason.
		if (rjc.callId.equals(callStateMachine.getCallInfo().mCallId)) {
			// 当前通话被挂断
			callInfo.hangUpReason = rjc.cause;
			callStateMachine.getZaldaViaJNI().hangup(callStateMachine.getCallInfo().iaxNo);
		} else {
			RKCloudLog.d(TAG, String.format(
					"onRJC -- receive RJC, callId=%s, currCallId=%s",
					rjc.callId, callStateMachine.getCallInfo().mCallId));
			// Returning early skips the end log line, so a mismatch logs only the begin line and
			// the id pair.
			return;
		}
		RKCloudLog.d(TAG, "----------onRJC--end----------");
	}

	private void onASR(ASR asr) {
		RKCloudLog.d(TAG, "----------onASR--begin----------");
		CallInfo callInfo = callStateMachine.getCallInfo();
		// An answer on another device for this call id ends the local leg with
		// AV_CALLEE_OTHER_PLATFORM_ANSWER.
		if (asr.callId.equals(callStateMachine.getCallInfo().mCallId)) {
			callInfo.hangUpReason = RKCloudAVErrorCode.AV_CALLEE_OTHER_PLATFORM_ANSWER;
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
