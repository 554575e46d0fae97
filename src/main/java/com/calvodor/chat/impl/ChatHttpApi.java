package com.calvodor.chat.impl;

/**
 * 定义http请求的 URL常量
 */
interface ChatHttpApi {
	/** 接口协议版本号常量 */
	public final static String API_PATH = "/3.0/";

	// #################################### begin 消息相关接口-开始
	/** 发送彩信接口地址 */
	public final static String SEND_MMS_URL = API_PATH + "sendMms.do";

	/** 发送短信接口地址 */
	public final static String SEND_MESSAGE_URL = API_PATH + "sendMessage.do";

	/** 发送群组彩信接口地址 */
	public final static String SEND_GROUP_MMS_URL = API_PATH + "sendGroupMms.do";

	/** 发送群组短信接口地址 */
	public final static String SEND_GROUP_MESSAGE_URL = API_PATH + "sendGroupMessage.do";

	/** 下载缩略图 */
	public final static String MMS_DOWN_THUMBIMG_URL = API_PATH + "getMms.do";

	/** 下载大附件 */
	public final static String MMS_DOWN_ATTACH_URL = API_PATH + "getMms.do";
	
	/** 消息撤回 */
	public final static String MMS_REVOKE_URL = API_PATH + "revokeMessage.do";
	// #################################### begin 消息相关接口-结束

	// #################################### begin 群组相关接口-开始
	/** 获取所有群组信息接口地址 */
	public final static String GET_ALL_GROUPS_INFO_URL = API_PATH + "getAllGroupsInfo.do";

	/** 获取我加入的群组信息接口地址 */
	public final static String GET_MY_GROUPS_URL = API_PATH + "getMyGroups.do";

	/** 根据GroupId获取群组详细信息接口地址 */
	public final static String GET_GROUP_INFO_URL = API_PATH + "getGroupInfo.do";

	/** 获取群组用户列表信息接口地址 */
	public final static String GET_GROUP_USERS_URL = API_PATH + "getGroupMemberInfo.do";

	/** 申请创建群组接口地址 */
	public final static String APPLY_GROUP_URL = API_PATH + "createGroup.do";

	/** 编辑群组信息接口地址 */
	public final static String MODIFY_GROUP_INFO_URL = API_PATH + "updateGroupInfo.do";

	/** 修改群加人权限 */
	public final static String MODIFY_GROUP_INVITE_AUTH_URL = API_PATH + "operatorGroupAuthority.do";

	/** 邀请用户加入群组接口地址 */
	public final static String INVITE_USERS_TO_GROUP_URL = API_PATH + "inviteGroup.do";

	/** 退出群组接口地址 */
	public final static String QUIT_GROUP_URL = API_PATH + "leaveGroup.do";

	/** 管理员踢出群组接口地址 */
	public final static String KICK_USER_FROM_GROUP_URL = API_PATH + "kickFromGroup.do";

	/** 移交群组接口地址 */
	public final static String TRANSFER_GROUP_URL = API_PATH + "transferGroup.do";

	/** 屏蔽提醒接口 */
	public final static String MASK_MSG_REMIND_URL = API_PATH + "maskMsgRemind.do";

	/** 设置提醒接口 */
	public final static String SET_MSG_REMIND_URL = API_PATH + "setMsgRemind.do";

	/** 查询提醒接口 */
	public final static String GET_MSG_REMIND_URL = API_PATH + "getMsgRemind.do";
	// #################################### begin 群组相关接口-结束

	/** 推送认证 */
	public final static String PUSH_MESSAGE = API_PATH + "pushMessage.do";

	/** 查询历史消息 */
	public final static String QUERY_HISTORY_MESSAGE = API_PATH + "getHisMessage.do";
}
