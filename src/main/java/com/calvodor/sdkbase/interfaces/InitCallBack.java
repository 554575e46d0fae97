package com.calvodor.sdkbase.interfaces;

/** Result of RKCloud.init. */
public interface InitCallBack {
	/** 登录成功 */
	public void onSuccess();

	/**
	 * 登录失败
	 * @param errorCode 错误码，参见RKCloudBaseErrorCode
	 */
	public void onFailed(int errorCode);
}
