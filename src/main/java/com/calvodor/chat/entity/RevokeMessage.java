package com.calvodor.chat.entity;

import org.json.JSONObject;

/**
 * 消息撤回通知，package类型为{@link #TYPE}
 * use public method {@link #getRevokeMsgId} to get the revoked msg's id, then use this id to get the msg locally to do the update work.
 * use public method {@link #getType()} to get the type's definition to distinct the msg type(such as {@link GMG}, {@link MMS}, etc)
 *
 */
public class RevokeMessage extends ChatPushMsg {
	/**
	 * The wire type is "MSR", not the class name, and build dispatches on this value.
	 */
	public static final String TYPE = "MSR";
	/**
	 * 请注意，这个id不是被撤回的消息id，该id可以理解为该功能下发的通知的id
	 */
	private String mId;
	/**
	 * 被撤回的消息id，使用该id可以在本地查询该消息的相关信息
	 */
	private String mRevokedId;
	/**
	 * 发起撤回的用户uid
	 */
	private String mSrcUid;
	/**
	 * 发起撤回的用户名称
	 */
	private String mSrcName;
	/**
	 * 当前消息的下发时间
	 */
	private long mTime;
	
	/**
	 * build sets no chatId for this type; the revoked message is found through getRevokeMsgId.
	 * Missing keys give "" or 0.
	 */
	public static RevokeMessage parseNotifyMsg(JSONObject jsonObj) {
		RevokeMessage revokeMessage = new RevokeMessage();
		revokeMessage.mId = getString(jsonObj, "id");
		revokeMessage.mRevokedId = getString(jsonObj, "revokeid");
		// Only mRevokedId has a getter. mId, mSrcUid, mSrcName and mTime are visible only through
		// toString.
		revokeMessage.mSrcUid = getString(jsonObj, "src");
		revokeMessage.mSrcName = getString(jsonObj, "srcname");
		revokeMessage.mTime = getLong(jsonObj, "time");
		revokeMessage.sl = getSl(jsonObj);
		
		return revokeMessage;
	}
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	/**
	 * 得到已撤回消息的id，使用该id可以在本地查询该消息的相关信息
	 * @return 被撤回的消息id
	 *
	 * @see RevokeMessage
	 */
	public String getRevokeMsgId() {
		return mRevokedId;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(TYPE).append("[");
		
		buffer.append("mId=").append(mId).append(", ");
		
		buffer.append("mRevokedId=").append(mRevokedId).append(", ");
		
		buffer.append("mSrcUid=").append(mSrcUid).append(", ");
		
		buffer.append("mSrcName=").append(mSrcName).append(", ");
		
		buffer.append("mTime=").append(mTime).append(", ");
		
		buffer.append("TYPE=").append(TYPE);
		
		buffer.append("]");
		return buffer.toString();
	}
}
