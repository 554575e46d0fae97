/*
 * Represents an invite-to-group push: inviter, invitees, new member total and server time, built
 * from JSON by parseNotifyMsg and given a chatId equal to the group by build.
 */
package com.calvodor.chat.entity;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邀请入组消息
 * 
 *
 */
public class JMG extends ChatPushMsg {
	public static final String TYPE = "JMG";
	public String groupId = null;
	// 加入该群后的新群人数
	public int groupUserCount = 0;
	// 邀请者
	public String inviter = null;
	// 被邀请加入群的用户
	public String invitees = null;
	// 服务器接收到加群申请的时间戳
	public long time = 0;
	
	public static JMG parseNotifyMsg(JSONObject jsonObj) throws JSONException{
		JMG notifyMsg = new JMG();
		
		String key = "group";
		// Unlike the shared readers, JSONObject.getString throws JSONException when group is
		// missing, which this method declares; an empty group value passes here and is rejected by
		// the check below.
		notifyMsg.groupId = jsonObj.getString(key);
		// optInt falls back to 0 when total is absent or not a number.
		notifyMsg.groupUserCount = jsonObj.optInt("total", 0);
		notifyMsg.inviter = getString(jsonObj, "srcname");
		notifyMsg.invitees = getString(jsonObj, "join");
		notifyMsg.time = getLong(jsonObj, "time");
		// sl is read with getLong rather than getSl; build then overwrites it with getSl from the
		// same key.
		notifyMsg.sl = getLong(jsonObj, "sl");
		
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
		buffer.append("gourpUserCount=").append(groupUserCount).append(", ");
		// 邀请者
		buffer.append("inviter=").append(inviter).append(", ");
		// 被邀请加入群的用户
		buffer.append("invitees=").append(invitees).append(", ");
		//服务器接收到加群申请的时间戳
		buffer.append("time=").append(time);
				
		return buffer.append("]").toString();
	}
}
