/*
 * Handles events during an established call. A UI hangup or an ICE connect failure asks the JNI
 * engine to hang up the call numbered iaxNo. The engine's callfree is only logged here, and every
 * other action is ignored.
 */
package com.calvodor.av.state;

import com.calvodor.av.RKCloudAVErrorCode;
import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.entity.CallInfo;
import com.calvodor.av.impl.CallStateMachine;
import com.calvodor.sdkbase.RKCloudLog;

/**
 * 通话中：the user's hangup and an ICE failure end the call; the engine's callfree then
 * ends the state.
 */
public class TalkingProcess extends CallStateProcess {
	private static final String TAG = TalkingProcess.class.getSimpleName();

	public TalkingProcess(CallStateMachine callStateMachine) {
		this.callStateMachine = callStateMachine;
	}

	@Override
	public void processCallEvent(CallEvent callEvent) {
		CallInfo callInfo = callStateMachine.getCallInfo();
		switch (callEvent.action) {
		case CallEvent.ACTION_APP_UI_HANGUP_EVENT:
			callInfo.log("talking_hangup");
			callStateMachine.getZaldaViaJNI().hangup(callInfo.iaxNo);
			break;
		case CallEvent.ACTION_RECIVE_ICE_CONNECT_FAILED:
			RKCloudLog.i(TAG, "recive ice connect failed.");
			// Unlike the user's hangup, this path records AV_CALL_OTHER_FAIL as the hang-up reason
			// in CallInfo before asking the engine to hang up.
			callInfo.hangUpReason = RKCloudAVErrorCode.AV_CALL_OTHER_FAIL;
			callStateMachine.getZaldaViaJNI().hangup(callInfo.iaxNo);
			break;
		case CallEvent.ACTION_RECIVE_JNI_CALLFREE_EVENT:
			callInfo.log("talking_callfree");
			break;
		default:
			break;
		}
	}
}
