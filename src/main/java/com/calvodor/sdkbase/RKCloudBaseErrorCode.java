/*
 * Defines base-module error codes counted up from 1000, so the four key and account authentication
 * failures take 1001 through 1004.
 */
package com.calvodor.sdkbase;

/**
 * RKCloudBase错误码
 */
public class RKCloudBaseErrorCode extends RKCloudErrorCode{
	private static final int BASE_STARTINT = 1000;
	
	/**App Key鉴权失败*/
	public static final int BASE_APP_KEY_AUTH_FAIL = BASE_STARTINT +1;
	/**云服务器Key鉴权失败*/
	public static final int BASE_CLOUD_KEY_AUTH_FAIL = BASE_STARTINT +2;
	/**账号和密码不一致*/
	public static final int BASE_ACCOUNT_PW_ERROR = BASE_STARTINT +3;
	/**用户被禁用*/
	public static final int BASE_ACCOUNT_BANNED = BASE_STARTINT +4;
}
