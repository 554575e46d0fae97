/*
 * A snapshot of the current call, filled in by getAVCallInfo for the app.
 */
package com.calvodor.av;

/** 通话信息：当前的呼叫状态和对端账号 */
public class RKCloudAVCallInfo {
	/** 呼叫状态，参见RKCloudAVCallState */
	public int callState;
	/** 对端账号 */
	public String peerAccount;
	public boolean isVideoCall;
	/** 是否为主叫 */
	public boolean isCaller;
	public String callId;
}
