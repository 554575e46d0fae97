/*
 * Represents a group owner transfer push: group id, new owner, sender name and time.
 * parseNotifyMsg reads the group id from gid, and ChatPushMsg.build sets chatId from the same gid
 * key. Missing keys become empty strings or 0 through the shared readers, and no field is
 * required, so a push without gid still parses.
 */
package com.calvodor.chat.entity;

import org.json.JSONObject;

/**
 * 群主转移的消息
 *
 */
public class TRG extends ChatPushMsg {
	public static final String TYPE = "TRG";
	/**
	 * {@code String} 消息id
	 */
	public String msgSerialNum;
	/**
	 * {@code String} 群id
	 */
	public String groupId;
	/**
	 * {@code String} 群创建者
	 */
	public String groupCreater;
	/**
	 * {@code String} 发送者
	 */
	public String sender;
	/**
	 * {@code long} 消息发送时间
	 */
	public long time;
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	public static TRG parseNotifyMsg(JSONObject jsonObj) {
		TRG notifyMsg = new TRG();
		// This type uses gid for the group, where the other group types use group.
		notifyMsg.groupId = getString(jsonObj, "gid");
		notifyMsg.groupCreater = getString(jsonObj, "owner");
		notifyMsg.time = getLong(jsonObj, "time");
		notifyMsg.sender = getString(jsonObj, "srcname");
		// build reads sl again from the same key after this returns.
		notifyMsg.sl = getSl(jsonObj);

		return notifyMsg;
	}
	

	/**
	 * Prints group id, new owner, time and sender; msgSerialNum is not printed.
	 */
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(TYPE).append("[");

		buffer.append("groupId=").append(groupId).append(", ");
		// 群创建者
		buffer.append("groupCreater=").append(groupCreater).append(", ");
		buffer.append(", ");
		// 消息发送时间
		buffer.append("time=").append(time).append(", ");
		// 发送者
		buffer.append("sender=").append(sender);
		
		return buffer.append("]").toString();
	}
}
