package com.calvodor.sdkbase.interfaces;

/** Told when the server refuses the account after login (session invalid, account banned). */
public interface RKCloudFatalExceptionCallBack {
	/**
	 * @param errorCode 服务器返回码，1011或1999
	 */
	public void onRKCloudFatalException(int errorCode);
}
