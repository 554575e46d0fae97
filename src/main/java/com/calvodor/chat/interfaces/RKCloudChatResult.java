package com.calvodor.chat.interfaces;

/** 带结果的回调 */
public interface RKCloudChatResult<T> {
	public void onResult(int resultCode, T result);
}
