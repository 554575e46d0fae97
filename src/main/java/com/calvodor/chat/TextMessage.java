/*
 * Builds text messages either for sending from the current account or from received data, setting
 * direction, status and time for each case. The @-mention field accepts only "all" or a non-empty
 * JSON array.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class TextMessage extends RKCloudChatBaseMessage {
	private static final String TAG = TextMessage.class.getSimpleName();
	/**文本类型*/ 
	public static final String TYPE = "TEXT";
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	/**
	 * 文本消息是否为草稿
	 * @hide
	 * @return true是草稿
	 */
	public boolean isDraftMsg() {
		return mIsDraft;
	}
	
	/**
	 * 设置文本消息@
	 * @param atUser - "all"或json字符串["userA","userB","userC"]
	 */
	public void setAtUser (String atUser) {
		if(TextUtils.isEmpty(atUser)){
			return;
		}
		
		try {
			// An empty array like "[]" is rejected, and unparsable JSON is caught and logged, so
			// in both cases any earlier value is kept.
			if("all".equals(atUser) || new JSONArray(atUser).length() > 0){
				mAtUser = atUser;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取@的用户
	 */
	public String getAtUser () {
		return mAtUser;
	}
	
	/**
	 * 某种类型消息的构建辅助类
	 * @param account - 账号
	 * @param content - 内容
	 * @return 消息对象
	 */
	public static TextMessage buildMsg(String account, String content) {
		String userName = RKCloud.getUserName();
		// Rejects an account longer than 50 characters, content longer than 1024 characters, or
		// sending while no user is logged in.
		if (TextUtils.isEmpty(account) || account.length() > 50 || TextUtils.isEmpty(content)
						|| content.length() > 1024 || TextUtils.isEmpty(userName)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}
		
		TextMessage msgObj = new TextMessage();
		msgObj.mMsgSerialNum = ChatUtils.createMsgSerialNum();
		// The chat id is lowercased with Locale.US so that "Bob" and "bob" map to the same chat on
		// every device locale.
		msgObj.mChatId = account.toLowerCase(Locale.US);
		msgObj.mDirection = MSG_DIRECTION.SEND;
		msgObj.mSender = userName;
		msgObj.mStatus = MSG_STATUS.SEND_SENDING;
		// The message time is in seconds, while the creation time on the next line is in
		// milliseconds.
		msgObj.mMsgTime = System.currentTimeMillis() / 1000;
		msgObj.mCreatedTime = System.currentTimeMillis();
		msgObj.mContent = content;

		return msgObj;
	}
	
	/**
	 * 某种类型消息的构建辅助类
	 * @param chatId - 聊天id
	 * @param sender - 发送者
	 * @param msgId - 消息ID
	 * @param content - 内容
	 * @param at_user - 被@的用户
	 * @param time - 时间戳 单位秒
	 * @return 消息对象
	 */
	public static TextMessage buildReceivedMsg(String chatId, String sender, String msgId, String content,
			String at_user, long time) {
		if(TextUtils.isEmpty(chatId) || TextUtils.isEmpty(sender) ||TextUtils.isEmpty(msgId) || TextUtils.isEmpty(content)){
			RKCloudLog.d(TAG, "buildReceivedMsg--params are error.");
			return null;
		}
		
		TextMessage msgObj = new TextMessage();
		msgObj.mMsgSerialNum = msgId;
		msgObj.mChatId = chatId.toLowerCase(Locale.US);
		msgObj.mSender = sender;
		
		// A message whose sender matches the current user, ignoring case, is stored as a sent
		// message that has already been read, not as an incoming one.
		if (sender.equalsIgnoreCase(RKCloud.getUserName())) { // 当前用户是发送者
			msgObj.mDirection = MSG_DIRECTION.SEND;
			msgObj.mStatus = MSG_STATUS.READED;
		} else {
			msgObj.mDirection = MSG_DIRECTION.RECEIVE;
			msgObj.mStatus = MSG_STATUS.RECEIVE_RECEIVED;
		}

		msgObj.setAtUser(at_user);// 是否@
		// A time of zero or less is replaced by the current time in seconds; mCreatedTime is not
		// set on this path.
		msgObj.mMsgTime = time > 0 ? time : System.currentTimeMillis() / 1000;
		msgObj.mContent = content;

		return msgObj;
	}
}
