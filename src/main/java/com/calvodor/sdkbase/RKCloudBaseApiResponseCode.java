package com.calvodor.sdkbase;

/** Server answer codes (the errcode node) common to every API. */
public interface RKCloudBaseApiResponseCode {
	/** 请求成功 */
	int OK = 0;
}
