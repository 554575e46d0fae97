package com.calvodor.av.interfaces;

/** Call state changes of the current call, on the main thread. */
public interface RKCloudAVStateCallBack {
	/**
	 * @param callState   state, see RKCloudAVCallState
	 * @param stateReason reason, see RKCloudAVErrorCode
	 */
	public void onStateChangeCallBack(int callState, int stateReason);
}
