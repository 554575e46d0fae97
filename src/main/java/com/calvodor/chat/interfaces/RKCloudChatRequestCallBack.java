package com.calvodor.chat.interfaces;

/** 请求结果的回调 */
public interface RKCloudChatRequestCallBack {
	public void onSuccess(Object obj);

	/** @param errCode 错误码，参见RKCloudChatErrorCode */
	public void onFailed(int errCode, Object obj);

	/** @param value 上传或下载进度，0-100 */
	public void onProgress(int value);
}
