/*
 * Holds a group card push: parseNotifyMsg copies group id, name, member total, time, sender name
 * and description through the shared ChatPushMsg readers, so absent keys become empty strings or
 * 0. ChatPushMsg.build calls it for type CMG and, unlike the group message types, sets no chatId
 * for it.
 */
package com.calvodor.chat.entity;

import org.json.JSONObject;

/**
 * 群名片
 * 
 */
public class CMG extends ChatPushMsg {
	
	public static final String TYPE = "CMG";
	// 群id
	public String groupId;
	// 群名称
	public String groupName;
	// 群描述
	public String groupDescription;
	// 群用户数
	public int groupUserCounts;

	// 发送群名片的用户
	public String sender;
	// 发送群名片的时间戳
	public long time;

	// 群消息免打扰状态，默认-1
	public int remindStatus = -1;

	public static CMG parseNotifyMsg(JSONObject jsonObject) {
		CMG notifyMsg = new CMG();

		notifyMsg.groupId = getString(jsonObject, "group");
		notifyMsg.groupName = getString(jsonObject, "gname");
		notifyMsg.groupUserCounts = getInt(jsonObject, "total");
		notifyMsg.time = getLong(jsonObject, "time");
		notifyMsg.sender = getString(jsonObject, "srcname");
		notifyMsg.groupDescription = getString(jsonObject, "descri");
		// Only a CMG that carries "mask" changes the remind status; otherwise it stays -1.
		if (jsonObject.has("mask")) {
			notifyMsg.remindStatus = getInt(jsonObject, "mask");
		}
		// build reads sl again from the same key after this returns, so both reads give the same
		// value, 0 when sl is missing or empty.
		notifyMsg.sl = getSl(jsonObject);
		return notifyMsg;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(TYPE).append("[");

		// 群id
		buffer.append("groupId=").append(groupId).append(", ");
		// 群名称
		buffer.append("groupName=").append(groupName).append(", ");
		// 群用户数
		buffer.append("groupUserCounts=").append(groupUserCounts).append(", ");
		// 发送群名片的时间戳
		buffer.append("time=").append(time).append(", ");
		// 发送群名片的用户
		buffer.append("sender=").append(sender).append(", ");
		// 群描述
		buffer.append("groupDescription=").append(groupDescription);

		return buffer.append("]").toString();
	}
}
