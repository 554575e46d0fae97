/*
 * Plain data holder for one call-log record: AVCallLogDao fills its public fields from call_log
 * rows and writes them back on insert, while the getters expose part of them under other names.
 */
package com.calvodor.av;

/**
 * This is the RKCloudAVCallLog class
 */
public class RKCloudAVCallLog {
	/**
	 * The call_id row key; getCallId returns this, not realCallId.
	 */
	public long calllogId;
	public String realCallId;
	public String number;
	/**
	 * One of MISSED_CALL, OUTGOING_CALL or INCOMING_CALL; addCallLog refuses values of zero or
	 * below.
	 */
	public int callType;
	public boolean isVideoCall;
	public long start;
	public long realStart;
	public int duration;
	
	/**
	 * callLog type : missed call
	 */
	public static final int MISSED_CALL = 1;
	
	/**
	 * callLog type : outgoing call
	 */
	public static final int OUTGOING_CALL = 2;
	
	/**
	 * callLog type : incomming call
	 */
	public static final int INCOMING_CALL = 3;

	public long getCallId() {
		return calllogId;
	}
	
	public String getOtherAccount() {
		return number;
	}
	
	public boolean isVideoCall() {
		return isVideoCall;
	}
	
	public int getCallType() {
		return callType;
	}
	
	public long getCallStartTime() {
		return start;
	}
	
	public int getCallDuration() {
		return duration;
	}
	
	@Override
	public String toString() {
		// Unlike the getters, the text includes realCallId and realStart.
		StringBuffer sb = new StringBuffer();
		sb.append("CallLog[").append("callId=").append(calllogId).append(", realCallId=").append(realCallId)
				.append(", number=").append(number).append(", callType=").append(callType).append(", isVideoCall=")
				.append(isVideoCall).append(", start=").append(start).append(", realStart=").append(realStart)
				.append(", duration=").append(duration).append("]");
		return sb.toString();
	}
}
