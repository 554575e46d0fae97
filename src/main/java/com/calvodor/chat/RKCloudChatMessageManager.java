package com.calvodor.chat;

import android.content.Context;

import com.calvodor.chat.impl.RKCloudChatMessageManagerImpl;
import com.calvodor.chat.interfaces.RKCloudChatContactCallBack;
import com.calvodor.chat.interfaces.RKCloudChatGroupCallBack;
import com.calvodor.chat.interfaces.RKCloudChatReceivedMsgCallBack;
import com.calvodor.chat.interfaces.RKCloudChatRequestCallBack;
import com.calvodor.chat.interfaces.RKCloudChatResult;

import java.util.HashMap;
import java.util.List;

/**
 * 聊天相关接口抽象类
 */
public abstract class RKCloudChatMessageManager {
	
	/**
	 * 获取实例
	 * 
	 * @param context  - 上下文
	 * @return 返回RKCloudChatMessageManager
	 */
	public static RKCloudChatMessageManager getInstance(Context context) {
		// The context argument is not used. Every caller gets the same implementation instance,
		// which serves all the abstract methods below.
		return RKCloudChatMessageManagerImpl.getInstance();
	}
	
	/**
	 * 注册接收消息的回调
	 * 
	 * @param callback - 接收回调
	 */
	public abstract void registerRKCloudChatReceivedMsgCallBack(RKCloudChatReceivedMsgCallBack callback);
	
	/**
	 * 注册群组相关的回调
	 * 
	 * @param callback - 群组相关回调 
	 */
	public abstract void registerRKCloudChatGroupCallBack(RKCloudChatGroupCallBack callback);
	
	/**
	 * 注册联系人相关的回调 
	 * 
	 * @param callback - 联系人相关回调
	 */
	public abstract void registerRKCloudContactCallBack(RKCloudChatContactCallBack callback);
	
	/**
	 * 获取彩信中媒介消息的最大大小
	 * @return - 返回彩信中媒介消息的最大大小
	 */
	public abstract long getMediaMmsMaxSize();
	
	/**
	 * 获取彩信中文本消息的最大长度
	 * 
	 * @return 文本消息最大长度
	 */
	public abstract int getTextMaxLength();
	
	/**
	 * 获取彩信中扩展消息的最大长度
	 * 
	 * @return 扩展消息最大长度
	 */
	public abstract int getExtensionMaxLength();
	
	/**
	 * 获取语音彩信最大录制时长
	 * 
	 * @return - 返回语音彩信最大录制时长
	 */
	public abstract int getAudioMaxDuration(); 
	
	/**
	 * 获取视频彩信最大录制时长
	 * 
	 * @return - 返回视频彩信最大录制时长
	 */
	public abstract int getVideoMaxDuration();
	
	/**
	 * 获取当前帐号可创建的最大群组数
	 * 
	 * @return  - 最大群组数
	 */
	public abstract int getMaxNumOfCreateGroups();
	
	/**
	 * 获取单个群的最大成员数量
	 * 
	 * @return  - 群的最大成员数
	 */
	public abstract int getMaxNumOfGroupUsers();
	
	/**
	 * 清除本地会话以及会话消息 
	 * 
	 * @param reverseTopChat  - true 保留置顶会话 反之，不保留
	 */
	public abstract long clearChatsAndMsgs(boolean reverseTopChat);

	/**
	 * 获取未读消息数量，包含单聊和群聊
	 * 
	 * @return  - 返回一共有多少条消息未读
	 */
	public abstract int getAllUnReadMsgsCount();
	
	/**
	 * 获取所有会话信息
	 * 
	 * @return  - 返回获取到的会话信息
	 */
	public abstract List<RKCloudChatBaseChat> queryAllChats();
	
	/**
	 * 获取我所有的群组 
	 * 
	 * @return - 返回获取到的群组信息
	 */
	public abstract List<RKCloudChatBaseChat> queryAllGroups();
	
	/**
	 * 获取我创建的群组 
	 * 
	 * @return - 返回获取到的群组信息
	 */
	public abstract List<RKCloudChatBaseChat> queryAllMyCreatedGroups();
	
	/**
	 * 获取我参与的群组，不包含我创建 
	 * 
	 * @return - 返回获取到的群组信息
	 */
	public abstract List<RKCloudChatBaseChat> queryAllMyAttendedGroups();
	
	/**
	 * 根据聊天id查询本地的一个聊天会话
	 * 
	 * @param chatId - 聊天id
	 * @return  - 返回获取到的会话信息
	 */
	public abstract RKCloudChatBaseChat queryChat(String chatId);
	
	/**
	 * 设置某个会话是否为置顶 
	 * 
	 * @param chatId - 聊天会话id
	 * @param istop - 是否置顶
	 */
	public abstract long setChatIsTop(String chatId, boolean istop);
	
	/**
	 * 修改群里面的消息免提醒 
	 * 
	 * @param chatId - 聊天会话id
	 * @param isRemind - 是否免提醒
	 */
	@Deprecated
	public abstract long setRemindStatusInChat(String chatId, boolean isRemind);
	
	/**
	 * 修改群名
	 * 
	 * @param chatId - 聊天会话id
	 * @param groupName  -群名称
	 * @return 错误码
	 */
	public abstract long modifyGroupName(String chatId, String groupName);
	
	/**
	 * 修改群简介
	 * 
	 * @param  chatID - 聊天会话id
	 * @param desc - 群简介
	 * @return 错误码
	 */
	public abstract long modifyGroupDescription(String chatID, String desc);
	
	/**
	 * 保存群背景图
	 * 
	 * @param imgSavePath  -保存路径
	 * @param chatId - 聊天会话id
	 * @return 错误码
	 */
	public abstract long updateBackgroundImageInChat(String chatId, String imgSavePath);
	
	/**
	 * @hide
	 * 根据聊天id删除本地聊天会话
	 * 
	 * @param chatId  - 聊天id
	 * @param deleteMessageFile  - 是否删除彩信中的文件
	 * @return 错误码
	 */
	public abstract long deleteChat(String chatId, boolean deleteMessageFile);
	
	/**
	 * 获取某个群组的群组成员
	 * 
	 * @param chatId - 聊天id
	 * @return 返回获取到的群组成员
	 */
 	public abstract List<String> queryGroupUsers(String chatId);
	/**
	 * 根据chatID获取用户保存的草稿
	 * 
	 * @param chatId - 聊天id
	 * @return 草稿内容
	 */
	public abstract String getDraft(String chatId);
	
	/**
	 * 保存文字草稿
	 * 
	 * @param chatId - 聊天id
	 * @param draftContent - 草稿字符串
	 * @return 错误码
	 */
	public abstract long saveDraft(String chatId, String draftContent);
	
	/**
	 * 设置会话中未读消息全部改为已读消息
	 * 
	 * @param chatId - 聊天id
	 * @return 错误码
	 */
	public abstract long updateMsgsReadedInChat(String chatId);
	
	/**
	 * 获取某个会话中最早一条未读消息的id
	 * 
	 * @param chatId - 聊天id
	 * @param beforehandToRead  - 提前读取的消息数量
	 * @return  返回获取到的消息ID
	 */
	public abstract long getLeastMsgIdOfUnreadMsgs(String chatId, int beforehandToRead);

	/**
	 * 从本地获取某个聊天中的消息
	 *
	 * @param chatId - 聊天会话id
	 * @param beforehandRead   - 拉取数量
	 * @return 返回获取到的消息
	 */
	public abstract List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, int beforehandRead);

	/**
	 * 从本地获取某个聊天中的消息
	 *
	 * @param chatId  - 聊天会话id
	 * @param msgTime    - 消息时间
	 * @return 返回获取到的消息
	 */
	public abstract List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, long msgTime);

	
	/**
	 * 获取某个聊天中更早的历史消息
	 *
	 * @param chatId  - 聊天会话id
	 * @param msgTime    - 消息时间
	 * @param readCount    - 拉取数量
	 * @return 返回获取到的消息
	 */
	public abstract List<RKCloudChatBaseMessage> queryLocalHistoryChatMsgs(String chatId, long msgTime, int readCount);

	
	
	/**
	 * 查询会话消息记录，此接口为异步接口
	 * 
	 * @param chatId - 聊天id
	 * @param msgSerialNum - 本次加载依赖的最早一条数据的序列号
	 * @param msgTime - 当前加载的时间戳
	 * @param pageCount - 拉取的数据量总数
	 * @param result  - 回调函数
	 */
	public abstract void queryChatMsgs(String chatId, String msgSerialNum,
			long msgTime, int pageCount,
			RKCloudChatResult<List<RKCloudChatBaseMessage>> result);
	
	/**
	 * @hide
	 * 查询与内容相关的本地消息（用于查找聊天记录）
	 * 
	 * @param chatId - 聊天ID
	 * @param content - 需要查找的内容 
	 * @param time - 所选择消息的时间
	 * @return 返回获取到的消息
	 */
	public abstract List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, String content, long time);
	
	/**
	 * @hide
	 * 查询会话中的新消息
	 * @param chatId  - 聊天id
	 * @param msgId  - 消息ID
	 * @param readCount  读取数量
	 * @return 返回获取到的消息
	 */
	public abstract List<RKCloudChatBaseMessage> queryNewChatMsgs(String chatId, long msgId, int readCount);
	
	/**
	 * @hide 根据关键字搜索历史记录
	 */
	public abstract List<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>> queryMessageKeyWord(String key);
	
	/**
	 * 获取某个类型的消息
	 * @param chatId -聊天id
	 * @param type - 消息类型
	 * @return - 返回获取到的消息信息
	 */
	public abstract List<RKCloudChatBaseMessage> queryAllMsgsByType(String chatId, String type);

	/**
	 * 获取本地的一条消息
	 * 
	 * @param msgSerialNum  - 消息序列号
	 * @return  消息对象
	 */
	public abstract RKCloudChatBaseMessage queryChatMsg(String msgSerialNum);
	
	/**
	 * @hide
	 * 添加一条本地消息，用于提示消息
	 * @param msg 本地提示消息
	 * @param clazz  - 群聊还是单聊，单聊为SingleChat.class  群聊为GroupChat.class
	 * @return 错误码
	 */
	public abstract long addLocalMsg(LocalMessage msg, Class<? extends RKCloudChatBaseChat> clazz);
	
	/**
	 * 修改消息已读状态
	 * 
	 * @param msgId - 消息ID
	 * @return 错误码
	 */
	public abstract long updateMsgStatusHasReaded(String msgId);
	
	/**
	 * 根据聊天id删除聊天中的所有消息
	 * 
	 * @param chatId  - 聊天id
	 * @return 错误码
	 */
	public abstract long deleteAllMsgsInChat(String chatId, boolean deleteMessageFile);
	
	/**
	 * 删除一条消息
	 * 
	 * @param chatId  - 聊天id
	 * @param msgId - 消息id
	 * @return 错误码
	 */
	public abstract long deleteChatMsg(String chatId, String msgId, boolean deleteFile);
	
	/**
	 * 删除多条消息 
	 * 
	 * @param chatId  - id
	 * @param msgSerialNums  - 删除消息的id数组
	 * @return 错误码
	 */
	public abstract long deleteChatMsgs(String chatId, List<String> msgSerialNums, boolean deleteFile);
		
	/**
	 * 发送聊天消息
	 * 
	 * @param baseMessage  - 消息
	 * @param callBack  - 回调函数
	 */
	public abstract void sendChatMsg(RKCloudChatBaseMessage baseMessage, RKCloudChatRequestCallBack callBack);

	/**
	 * 自定义回执发送接口
	 * 
	 * @param baseMessage  - 消息
	 * @param msgReceipt  - 自定义回执
	 */
	public abstract void sendCustomReceipt(RKCloudChatBaseMessage baseMessage, String msgReceipt);
	
	/**
	 * 消息转发
	 * 
	 * @param msgId  - 待转发的id
	 * @param chatId  - 转发到目标的id
	 * @param callBack  - 结果回调
	 */
	public abstract void forwardChatMsg(String msgId, String chatId, RKCloudChatRequestCallBack callBack);
	
	/**
	 * 重新发送聊天消息
	 * 
	 * @param msgId  - 消息id
	 * @param callBack  - 结果回调
	 */
	public abstract void reSendChatMsg(String msgId, RKCloudChatRequestCallBack callBack);
	
	/**
	 * 撤消某条已经成功发送到服务器的消息
	 * 
	 * @param msgId  - 消息id
	 * @param callBack  - 结果回调
	 */	
	public abstract void revokeMessage(String msgId,  RKCloudChatRequestCallBack callBack);
	/**
	 * @hide
	 * 下载视频或图片缩略图
	 * @param msgId  - 消息id
	 * @param callBack  - 结果回调
	 */
	public abstract void downThumbImage(String msgId,  RKCloudChatRequestCallBack callBack);
	
	/**
	 * 下载消息中媒介文件，如图片，语音，视频文件等
	 * 
	 * @param msgId  - 消息id
	 * @param callBack  - 回调
	 */	
	public abstract void downMediaFile(String msgId,  RKCloudChatRequestCallBack callBack);
	
	/**
	 * 发送消息的已读回执 
	 * 
	 * @param baseMessage   - 消息
	 */
	public abstract void sendReadedReceipt(RKCloudChatBaseMessage baseMessage);
	
	/**
	 * 发送消息已到达回执 
	 * 
	 * @param baseMessage   - 消息
	 */
	public abstract void sendArrivedReceipt(RKCloudChatBaseMessage baseMessage);
	
	/**
	 * 清除来自其他平台的新消息数量
	 * 
	 * @param chatId   - 会话id 
	 */
	public abstract void clearOtherPlatformNewMMSCounts(String chatId);
	
	/**
	 * 查询群信息
	 *
	 * @param chatId   - 群id
	 */
	public abstract void queryGroupInfo(String chatId, RKCloudChatRequestCallBack result);
	
	/**
	 * 申请组
	 * 
	 * @param users - 群成员
	 * @param name  - 群名
	 */
	public abstract void applyGroup(List<String> users, String name,  RKCloudChatRequestCallBack callBack);
	/**
	 * 修改群名称
	 * 
	 * @param chatId - 群ID
	 * @param name  - 修改后的群名
	 */
	public abstract void modifyGroupName(String chatId, String name, RKCloudChatRequestCallBack result);
	
	/**
	 * 修改群介绍
	 * 
	 * @param chatId - 群ID
	 * @param description  - 修改后的群描述
	 */
	public abstract void modifyGroupDescription(String chatId, String description, RKCloudChatRequestCallBack result);
	
	/**
	 * 修改群的邀请认证
	 * 
	 * @param chatId - 群ID
	 * @param needverify - 是否需要认证 true:需要认证  false:不需要
	 */
	public abstract void modifyGroupInviteAuth(String chatId, boolean needverify, RKCloudChatRequestCallBack callBack);
	
	/**
	 * 邀请新用户
	 * 
	 * @param chatId   - 普通组的ID
	 * @param users - 被邀请人
	 */
	public abstract void inviteUsers(String chatId, List<String> users,  RKCloudChatRequestCallBack callBack);
	
	/**
	 * 退出组
	 * 
	 * @param chatId  - 群ID
	 */
	public abstract void quitGroup(String chatId, RKCloudChatRequestCallBack result);
	
	/**
	 * 踢出人
	 * 
	 * @param chatId - 群ID
	 * @param user  - 被踢出的成员Id
	 * @param callBack  - 回调
	 */
	public abstract void kickUser(String chatId, String user, RKCloudChatRequestCallBack callBack);
	
	/**
	 * 群主权限转让
	 * 
	 * @param chatId - 群id
	 * @param user - 被转换的用户ID
	 */
	public abstract void transferGroup(String chatId, String user, RKCloudChatRequestCallBack callBack);
	
	/**
	 * 设置群内消息的提醒
	 * 
	 * @param chatId - 群id
	 * @param shouldRemind  - true:接收并提醒 false:接收不提醒
	 */
	public abstract void maskGroupMsgRemind(String chatId, boolean shouldRemind, RKCloudChatRequestCallBack  callBack);
	
}
