package com.calvodor.av.util;

import com.calvodor.sdkbase.RKCloudLog;

/** The per-call trace of call steps (caller_sipring, callee_dial, ...), written to the SDK log. */
public class FileLog {
	private static final String TAG = "AVCallTrace";

	public static void log(String callId, String action, String callerAccount, String calleeAccount) {
		RKCloudLog.d(TAG, String.format("%s %s->%s %s", callId, callerAccount, calleeAccount, action));
	}

	public static void log(String callId, String action, String callerAccount, String calleeAccount, boolean result) {
		RKCloudLog.d(TAG, String.format("%s %s->%s %s %s", callId, callerAccount, calleeAccount, action, result));
	}
}
