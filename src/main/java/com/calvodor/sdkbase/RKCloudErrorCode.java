package com.calvodor.sdkbase;

/**
 * Error codes shared by every part; each part's own codes extend this class in their own range.
 */
public class RKCloudErrorCode {
	/** 成功 */
	public static final int RK_SUCCESS = 0;
	/** 网络错误或未知失败 */
	public static final int RK_NOT_NETWORK = 1;
	/** 参数错误 */
	public static final int RK_PARAMS_ERROR = 3;
	/** SDK未初始化 */
	public static final int RK_SDK_UNINIT = 4;
}
