package com.calvodor.sdkbase.interfaces;

/** Receives the user-defined messages (PPM) that other accounts send. */
public interface RKCloudReceivedUserDefinedMsgCallBack {
	public void onReceivedUserDefinedMsg(String sender, String content, long time);

	/**
	 * @param msgs JSON array of {"sender","content","time"} objects
	 */
	public void onReceivedUserDefinedMsgs(String msgs);
}
