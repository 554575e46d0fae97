/*
 * Receives meeting events: call state, conference state changes and syncs, per-member state by
 * docid, and control results by type.
 */
package com.calvodor.multiVoice.interfaces;

public interface RKCloudMeetingStateCallBack {
	public void onCallStateCallback(int callState, int errorCode);
	public void onConfStateChangeCallBack(int errCode);
	public void onConfMemberStateChangeCallBack(String docid,int state);
	public void onConfStateSYNCallBack();
	public void onConfControlResultCallBack(int type,int errCode);
}
