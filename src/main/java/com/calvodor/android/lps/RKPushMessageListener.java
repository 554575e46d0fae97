package com.calvodor.android.lps;

/** Told what arrives on a push connection of one type; registered with LPS.registerNPSMessageListener. */
public interface RKPushMessageListener {
	void onReciveMessage(String type, String message);

	void onConnectionChange(String type, ConnectState connectState);

	void onReciveAuthResult(String type, boolean result);
}
