/*
 * Builds a message that lives only on this device, owned by the logged-in user. It starts as sent
 * by this account and already read, with a fresh serial number and the chat id lowercased.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.Locale;

/** 本地提示消息: stored in a chat on this device only, never sent. */
public class LocalMessage extends RKCloudChatBaseMessage {
	private static final String TAG = LocalMessage.class.getSimpleName();
	public static final String TYPE = "LOCAL_TEXT";

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * @param chatId  - 聊天id
	 * @param content - 内容
	 * @return 消息对象，参数有误时为null
	 */
	public static LocalMessage buildMsg(String chatId, String content) {
		String userName = RKCloud.getUserName();
		// The chat id may be at most 50 characters, and a missing user name also yields null.
		if (TextUtils.isEmpty(chatId) || chatId.length() > 50 || TextUtils.isEmpty(content)
				|| TextUtils.isEmpty(userName)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}
		LocalMessage msgObj = new LocalMessage();
		msgObj.mMsgSerialNum = ChatUtils.createMsgSerialNum();
		msgObj.mChatId = chatId.toLowerCase(Locale.US);
		msgObj.mDirection = MSG_DIRECTION.SEND;
		msgObj.mSender = userName;
		// READED, since a local message has nothing to send and nothing to wait for.
		msgObj.mStatus = MSG_STATUS.READED;
		// mMsgTime is in seconds and mCreatedTime in milliseconds, taken from two separate clock
		// reads.
		msgObj.mMsgTime = System.currentTimeMillis() / 1000;
		msgObj.mCreatedTime = System.currentTimeMillis();
		msgObj.mContent = content;
		return msgObj;
	}
}
