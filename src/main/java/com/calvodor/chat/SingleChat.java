/*
 * Models a one-to-one chat whose id is the other party's account and whose display name falls back
 * to that id when no contact name has been set.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloud;

public class SingleChat extends RKCloudChatBaseChat {	
	/** 聊天类型 -- 单聊 */
	public static final String CHAT_TYPE = "SINGLE";
	

	private String mContactName;
	
	public SingleChat() {
		// A single chat always counts two users: the current account and the contact.
		mTotalUsersCount = 2;
	}

	/**
	 * 单聊构建
	 * 
	 * @param contactId  - 聊天另一方的账号
	 * @return 构造聊天
	 */
	public static SingleChat buildSingleChat(String contactId) {
		// An empty contact id yields null, so callers must check the result.
		if (TextUtils.isEmpty(contactId)) {
			return null;
		}

		SingleChat chat = new SingleChat();
		chat.mChatId = contactId;
		chat.mCreater = RKCloud.getUserName();
		chat.mCreatedTime = System.currentTimeMillis();
		chat.mRemindStatus = 1;
		return chat;
	}
		
	@Override
	public String getChatType() {
		return CHAT_TYPE;
	}
	
	public void setContactShowName(String showName) {
		mContactName = showName;
	}
	
	@Override
	public String getChatShowName() {
		if (!TextUtils.isEmpty(mContactName)) {
			return mContactName;
		} else {
			return mChatId;
		}
	}
}
