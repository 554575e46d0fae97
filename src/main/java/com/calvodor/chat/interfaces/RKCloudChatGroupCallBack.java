package com.calvodor.chat.interfaces;

/** 群变化的回调 */
public interface RKCloudChatGroupCallBack {
	/** @param leaveType 2 被踢出, 3 群被解散 */
	public void onGroupRemoved(String groupId, int leaveType);

	public void onGroupInfoChanged(String groupId);

	/** @param what 1 name, 2 description, 3 owner, 4 members */
	public void onGroupInfoChanged(String groupId, int what);

	public void onGroupUsersChanged(String groupId);
}
