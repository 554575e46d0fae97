package com.calvodor.av.state;

import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.entity.CallInfo;
import com.calvodor.av.impl.CallStateMachine;
import com.calvodor.sdkbase.RKCloudLog;

/**
 * 通话中：the user's hangup (32) and an ICE failure (14) end the call; the engine's callfree then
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
		case 32:
			callInfo.log("talking_hangup");
			callStateMachine.getZaldaViaJNI().hangup(callInfo.iaxNo);
			break;
		case 14:
			RKCloudLog.i(TAG, "recive ice connect failed.");
			callInfo.hangUpReason = 3009;
			callStateMachine.getZaldaViaJNI().hangup(callInfo.iaxNo);
			break;
		case 12:
			callInfo.log("talking_callfree");
			break;
		default:
			break;
		}
	}
}
