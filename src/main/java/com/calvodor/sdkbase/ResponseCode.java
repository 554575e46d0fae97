package com.calvodor.sdkbase;

/**
 * SDK的API的服务器端响应码（errcode节点）
 */
public interface ResponseCode extends RKCloudBaseApiResponseCode {

	/** 用户名格式错误 */
	int USERNAME_FORMAT_ERROR = 1001;

	/** 重复注册 */
	int USERNAME_HASEXIST = 1002;

	/** 认证错误 */
	int AUTH_ERROR = 1003;
	

	/** server key认证错误 */
	int AUTH_SERVERKEY_ERROR = 1007;

	

	/** 账户或密码错误 */
	int ACCOUNT_OR_PWD_ERROR = 1010;

	/** 非法session(过期或格式不对) */
	int INVALID_SESSION = 1011;

	/** 封号  */
	int BANNED_USER = 1999;



	/** 发送用户消息（聊天）失败 */
	int SEND_USERMSG_FIALED = 2002;

	

}
