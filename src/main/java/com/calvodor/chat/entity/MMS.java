/*
 * Represents a one-to-one chat message built from a push JSON object. parseNotifyMsg reads the
 * common fields, upper-cases mime and then reads only the fields that kind uses: text for TEXT and
 * CUSTOM, file fields plus width and height for IMAGE, duration and file fields for AUDIO, the
 * same plus a thumbnail id for VIDEO, and file fields for FILE. Other fields keep null or 0.
 * ChatPushMsg.build then chooses chatId from dest or the sender name.
 */
package com.calvodor.chat.entity;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 聊天消息
 *
 */
public class MMS extends ChatPushMsg {
	public static final String TYPE = "MMS";
	/**
	 * {@code String} 消息id
	 */
	public String msgSerialNum;
	/**
	 * {@code String} 消息类型
	 */
	public String msgType;
	/**
	 * {@code String} 消息摘要
	 */
	public String msgSummary;
	/**
	 * {@code String} 发送者userId
	 */
	String senderUid;
	/**
	 * {@code String} 发送者名称
	 */
	public String sender;
	/**
	 * {@code String} 接收者userId
	 */
	public String dest;
	/**
	 * {@code long} 消息发送时间
	 */
	public long time;
	/**
	 * {@code String} 消息扩展
	 */
	public String extension;
	/**
	 * {@code String} 文本消息内容
	 */
	public String content;
	/**
	 * {@code int} 媒体时长
	 */
	public int duration;
	/**
	 * {@code int} 图片宽度
	 */
	public int imgWidth;
	/**
	 * {@code int} 图片高度
	 */
	public int imgHeight;
	/**
	 * {@code long} 文件id
	 */
	public long fileId;
	/**
	 * {@code long} 视频缩略图id
	 */
	public long thumbFileId;
	/**
	 * {@code long} 文件大小
	 */
	public long fileSize;
	/**
	 * {@code String} 文件名称
	 */
	public String fileName;
	
	public static MMS parseNotifyMsg(JSONObject jsonObj) {
		MMS notifyMsg = new MMS();
		notifyMsg.msgSerialNum = getString(jsonObj, "id");
		notifyMsg.senderUid = getString(jsonObj, "src");
		notifyMsg.time = getLong(jsonObj, "time");
		notifyMsg.sender = getString(jsonObj, "srcname");
		notifyMsg.extension = getString(jsonObj, "ext");
		// build uses this same dest key as the chatId when the sender name equals the current user
		// name.
		notifyMsg.dest = getString(jsonObj, "dest");
		notifyMsg.sl = getSl(jsonObj);
		notifyMsg.msgSummary = getString(jsonObj, "msgsum");
		// Upper-casing with Locale.US lets the checks below accept any letter case regardless of
		// device locale; a missing mime gives "", which matches no branch.
		notifyMsg.msgType = getString(jsonObj, "mime").toUpperCase(Locale.US);

		if ("TEXT".equals(notifyMsg.msgType)) { // 文本消息
			notifyMsg.content = getString(jsonObj, "text");
		} else if ("IMAGE".equals(notifyMsg.msgType)) { // 图片消息
			notifyMsg.fileId = getLong(jsonObj, "fid");
			notifyMsg.fileSize = getLong(jsonObj, "size");
			notifyMsg.fileName = getString(jsonObj, "filename");

			notifyMsg.imgWidth = getInt(jsonObj, "width");
			notifyMsg.imgHeight = getInt(jsonObj, "height");
		} else if ("AUDIO".equals(notifyMsg.msgType)) { // 语音消息
			notifyMsg.duration = getInt(jsonObj, "duration");

			notifyMsg.fileId = getLong(jsonObj, "fid");
			notifyMsg.fileSize = getLong(jsonObj, "size");
			notifyMsg.fileName = getString(jsonObj, "filename");
		} else if ("VIDEO".equals(notifyMsg.msgType)) { // 视频消息
			notifyMsg.duration = getInt(jsonObj, "duration");

			notifyMsg.fileId = getLong(jsonObj, "fid");
			notifyMsg.fileSize = getLong(jsonObj, "size");
			notifyMsg.fileName = getString(jsonObj, "filename");
			// Only VIDEO reads ftid, so thumbFileId stays 0 for the other kinds.
			notifyMsg.thumbFileId = getLong(jsonObj, "ftid");
		} else if ("FILE".equals(notifyMsg.msgType)) { // 普通文件消息
			notifyMsg.fileId = getLong(jsonObj, "fid");
			notifyMsg.fileSize = getLong(jsonObj, "size");
			notifyMsg.fileName = getString(jsonObj, "filename");
		} else if ("CUSTOM".equals(notifyMsg.msgType)) { // 自定义消息
			notifyMsg.content = getString(jsonObj, "text"); // 文本作为自定义消息的内容传出去
		}

		// Unlike GMG there is no required-field check, so a push missing every field still yields
		// a message with empty strings and zeros.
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

		buffer.append("msgSerialNum=").append(msgSerialNum).append(", ");
		// 发送者
		buffer.append("sender=").append(sender).append(", ");
		// 消息发送时间
		buffer.append("time=").append(time).append(", ");
		// 消息类型
		buffer.append("msgType=").append(msgType).append(", ");
		// 消息扩展
		buffer.append("extension=").append(extension).append(", ");

		buffer.append("content=").append(content).append(", ");

		buffer.append("fileId=").append(fileId).append(", ");

		buffer.append("fileSize=").append(fileSize).append(", ");

		buffer.append("fileName=").append(fileName).append(", ");

		buffer.append("duration=").append(duration);
		
		return buffer.append("]").toString();
	}
}
