package com.calvodor.sdkbase.interfaces;

/** Receives the SDK's log lines while debug mode is on. */
public interface RKCloudLogCallBack {
	/**
	 * @param logLevel android.util.Log level
	 * @param tag      RKCloud模块TAG值
	 * @param message  Log内容
	 */
	public void onLog(int logLevel, String tag, String message);
}
