/*
 * Represents a group kick or voluntary leave push: the operator, the leaving user, a leave type,
 * the new member total and server time. parseNotifyMsg is package-private and reached through
 * ChatPushMsg.build, which sets chatId to the group; an absent or empty group is rejected after
 * all fields are read.
 */
package com.calvodor.chat.entity;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 群内踢人或者主动退群消息
 * 
 *
 */
public class LMG extends ChatPushMsg {
	public static final String TYPE = "LMG";
	public String groupId = null;
	// 踢人或者退群后新群中的人数
	public int groupUserCount = 0;
	// 退群的操作者
	String opeUser = null;
	// 退群者
	public String leaver = null;
	// 退出类型
	public int leaveType = -1;
	// 服务器接收到该退群通知的时间戳
	public long time = 0;
	
	static LMG parseNotifyMsg(JSONObject jsonObj) {
		LMG notifyMsg = new LMG();
		notifyMsg.groupId = getString(jsonObj, "group");
		notifyMsg.groupUserCount = getInt(jsonObj, "total");
		notifyMsg.opeUser = getString(jsonObj, "srcname");
		notifyMsg.leaver = getString(jsonObj, "leave");
		// getInt gives 0 when ltype is absent, so after parsing leaveType is 0 rather than its -1
		// field default; what each value means is not defined here.
		notifyMsg.leaveType = getInt(jsonObj, "ltype");
		notifyMsg.time = getLong(jsonObj, "time");
		notifyMsg.sl = getSl(jsonObj);
		
		// build catches this exception and returns null for the whole push.
		if (TextUtils.isEmpty(notifyMsg.groupId)) {
			throw new IllegalArgumentException("group id was null.");
		}
		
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
		
		buffer.append("groupId=").append(groupId).append(", ");
		// 新群总人数
		buffer.append("groupUserCount=").append(groupUserCount).append(", ");
		// 踢人或者退群的操作者
		buffer.append("opeUser=").append(opeUser).append(", ");
		// 退群者
		buffer.append("leaver=").append(leaver).append(", ");
		// 退群的类型
		buffer.append("leaveType=").append(leaveType).append(", ");
		//服务器接收到该退群通知的时间戳
		buffer.append("time=").append(time);
				
		return buffer.append("]").toString();
	}
}
