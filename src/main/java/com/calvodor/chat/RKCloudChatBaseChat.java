package com.calvodor.chat;

/**
 * 会话的基类. The fields are the columns of a chat row; -1 and empty values mean "not set".
 */
public abstract class RKCloudChatBaseChat {
	public String mChatId;
	public String mChatName;
	public String mGroupDescription;
	public String mCreater;
	public String mBgImgPath;
	public long mCreatedTime = -1;
	public long mLastMsgId = -1;
	public long mLastMsgCreatedTime = -1;
	/** 0: the group is still being created */
	public long mInfoLastSyncTime = -1;
	public long mUserLastSyncTime = -1;
	/** 1: 消息提醒 */
	public int mRemindStatus = -1;
	/** 1: 成员可自由邀请 */
	public int mInviteAuth = -1;
	public int mTotalUsersCount = -1;
	public int mUnReadMsgCnt = -1;
	public int mIsTop = -1;
	public RKCloudChatBaseMessage mLastMsgObj;

	public abstract String getChatType();

	public abstract String getChatShowName();

	public String getChatId() {
		return mChatId;
	}

	public int getRemindStatus() {
		return mRemindStatus;
	}
}
