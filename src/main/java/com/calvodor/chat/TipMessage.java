package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

/**
 * Builds local tip messages that are stored as already read and sent by the current account. The
 * flag constants mark join and leave events.
 */
public class TipMessage extends RKCloudChatBaseMessage {
	private static final String TAG = TipMessage.class.getSimpleName();
	
	/** 加入群提醒 */
	public static final String FLAG_JOIN_GROUP = "JOIN_EVENT";
	public static final String FLAG_ATIVE_LEAVE_GROUP = "5000";
	public static final String FLAG_PASSIVE_LEAVE_GROUP = "5001";
	
	/** 本地消息类型：提示信息 */
	public static final String TYPE = "TIP";

	@Override
	public String getType() {
		return TYPE;
	}
	
	public static TipMessage buildMsg(String account, String content,long time) {
		String userName = RKCloud.getUserName();
		// Applies the same 50-character account and 1024-character content limits as TextMessage,
		// and requires a logged-in user.
		if (TextUtils.isEmpty(account) || account.length() > 50 || TextUtils.isEmpty(content)
						|| content.length() > 1024 || TextUtils.isEmpty(userName)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}
		
		TipMessage msgObj = new TipMessage();
		msgObj.mMsgSerialNum = ChatUtils.createMsgSerialNum();
		// Unlike TextMessage, the chat id is kept exactly as passed, without lowercasing, and the
		// caller's time is used unchecked.
		msgObj.mChatId = account;
		msgObj.mDirection = MSG_DIRECTION.SEND;
		msgObj.mSender = userName;
		msgObj.mStatus = MSG_STATUS.READED;
		msgObj.mMsgTime = time;
		msgObj.mCreatedTime = System.currentTimeMillis();
		msgObj.mContent = content;

		return msgObj;
	}
}
