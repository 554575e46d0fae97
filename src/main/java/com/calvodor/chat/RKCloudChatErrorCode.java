package com.calvodor.chat;

import com.calvodor.sdkbase.RKCloudErrorCode;

/**
 * 错误码 
 */
public class RKCloudChatErrorCode extends RKCloudErrorCode{
	
	/** 聊天开始Int */
	private final static int CHAT_STARTINT = 2000;
	/** 彩信相关 从2001开始 */
	/** 附件不存在 */ 
	public final static int CHAT_MMS_NOTEXIST = CHAT_STARTINT + 1;  
	/** 时长超过限制 */
	public final static int CHAT_MMS_DURATION_EXCEED_LIMIT = CHAT_STARTINT + 2;  
	/** 大小超过限制 */
	public final static int CHAT_MMS_SIZE_EXCEED_LIMIT = CHAT_STARTINT + 3;
	/** 不支持的彩信类型 */
	public final static int CHAT_MMS_NONSUPPORT = CHAT_STARTINT + 4;	
	/** 不能给自己发送消息 */
	public final static int CHAT_MMS_CANNOT_SEND_OWN = CHAT_STARTINT + 5;
	/** 不能邀请自己到会话中 */
	public final static int CHAT_MMS_CANNOT_INVITE_OWN = CHAT_STARTINT + 6;
	/** 超过消息的可撤销时长 */
	public final static int CHAT_MMS_REVOKE_TIMEOUT = CHAT_STARTINT + 7;
	/** 群组相关 从2021开始*/
	/** 群不存在*/
	public final static int CHAT_GROUP_NOT_EXIST = CHAT_STARTINT + 21;
	/** 群中没有此用户*/
	public final static int CHAT_GROUP_USER_NOT_EXIST = CHAT_STARTINT + 22;
	/** 创建群组数量到达限制*/
	public final static int CHAT_GROUP_COUNT_EXCEED_LIMIT = CHAT_STARTINT + 23;
	/** 群组人数到达限制*/
	public final static int CHAT_GROUP_USER_NUMBER_EXCEED_LIMIT = CHAT_STARTINT + 24;
	/** 无权限修改邀请认证*/
	public final static int CHAT_GROUP_UNAUTH_MODIFYINVITE = CHAT_STARTINT + 25;
	/** 无权限邀请*/
	public final static int CHAT_GROUP_UNAUTH_INVITE = CHAT_STARTINT + 26;
	/** 无权限踢出用户*/
	public final static int CHAT_GROUP_UNAUTH_KICKUSER = CHAT_STARTINT + 27;
	/** 不是群主，不能操作*/
	public final static int CHAT_GROUP_UNMASTER = CHAT_STARTINT + 28;
	/** 用户已经在群内*/
	public final static int CHAT_GROUP_USER_HAS_EXIST = CHAT_STARTINT + 29;
}
