/*
 * Represents a group chat on top of the base chat type, mapping group name, description, creator
 * and invite permission onto shared fields.
 */
package com.calvodor.chat;

import android.text.TextUtils;

/**
 * 群聊
 */
public class GroupChat extends RKCloudChatBaseChat {

	/** chat类型 */
	public static final String CHAT_TYPE = "GROUP";
	
	/** 创建一个groupchat对象，如果id为空，则返回null */
	public static GroupChat buildGroupChat(String groupId) {
		if (TextUtils.isEmpty(groupId)) {
			return null;
		}

		GroupChat obj = new GroupChat();
		obj.mChatId = groupId;

		// Every group chat from this builder starts with mRemindStatus set to 1.
		obj.mRemindStatus = 1;
		
		return obj;
	}
	
	@Override
	public String getChatType() {
		return CHAT_TYPE;
	}
	
	/** 获取群主 */
	public String getGroupCreater() {
		return mCreater;
	}
	
	/**
	 * 设置群名称
	 * @param name 群名称
	 */
	public void setGroupName(String name) {
		mChatName = name;
	}

	public String getGroupName() {
		return mChatName;
	}

	/**
	 * 设置群描述
	 * @param description 群描述 
	 */
	public void setGroupDescription(String description) {
		mGroupDescription = description;
	}

	public String getGroupDescription() {
		return mGroupDescription;
	}
	
	/** 获取群自由邀请权限设置 */
	public boolean getInviteAuth() {
		// The stored int is read as a flag: only 1 means true, and 0 or any other value means
		// false.
		if (1 == mInviteAuth) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 设置群自由邀请权限
	 */
	public void setInviteAuth(boolean auth) {
		mInviteAuth = auth ? 1 : 0;
	}

	@Override
	public String getChatShowName() {
		// Falls back to the chat id when no group name is set.
		if (!TextUtils.isEmpty(mChatName)) {
			return mChatName;
		}
		
		return mChatId;
	}
}
