/*
 * Represents a group chat message built from a push JSON object. parseNotifyMsg reads the common
 * fields, upper-cases mime, and then reads only the fields that kind uses: text and remind for
 * TEXT, file fields and dimensions for IMAGE, duration and file fields for AUDIO, the same plus a
 * thumbnail id for VIDEO, file fields for FILE, and text for CUSTOM. Fields not read for a kind
 * keep their Java defaults, null or 0, and a message without a group id is rejected.
 */
package com.calvodor.chat.entity;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 群组消息
 *
 */
public class GMG extends ChatPushMsg {
	public static final String TYPE = "GMG";

	/**
	 * {@code String} 发送者Uid, 内部字段
	 */
	String senderUid;
	/**
	 * {@code String} 消息id
	 */
	public String msgSerialNum;
	/**
	 * {@code String} 群id
	 */
	public String groupId;
	/**
	 * {@code String} 发送者
	 */
	public String sender;
	/**
	 * {@code String} 消息类型
	 */
	public String msgType;
	/**
	 * {@code String} 消息摘要
	 */
	public String msgSummary;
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
	 * {@code String} @的用户
	 */
	public String atUser;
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

	public static GMG parseNotifyMsg(JSONObject jsonObj) {
		GMG gmg = new GMG();
		gmg.groupId = getString(jsonObj, "group");
        gmg.msgSerialNum = getString(jsonObj, "id");
		gmg.senderUid = getString(jsonObj, "src");
		gmg.time = getLong(jsonObj, "time");
		gmg.sender = getString(jsonObj, "srcname");
		gmg.extension = getString(jsonObj, "ext");
		// build sets sl again from the same key after this returns.
		gmg.sl = getSl(jsonObj);
		gmg.msgSummary = getString(jsonObj, "msgsum");
		// Upper-casing with Locale.US makes the checks below match "text" or "Text" alike,
		// independent of device locale; a missing mime gives "", which matches no branch, so only
		// the common fields are set.
		gmg.msgType = getString(jsonObj, "mime").toUpperCase(Locale.US);

		if ("TEXT".equals(gmg.msgType)) {
			gmg.content = getString(jsonObj, "text");
			// remind, the @-mentioned users, is read only for TEXT; CUSTOM reads text but not
			// remind.
			gmg.atUser = getString(jsonObj, "remind");
		} else if ("IMAGE".equals(gmg.msgType)) {
			gmg.fileId = getLong(jsonObj, "fid");
			gmg.fileSize = getLong(jsonObj, "size");
			gmg.fileName = getString(jsonObj, "filename");
			gmg.imgWidth = getInt(jsonObj, "width");
			gmg.imgHeight = getInt(jsonObj, "height");
		} else if ("AUDIO".equals(gmg.msgType)) {
			gmg.duration = getInt(jsonObj, "duration");

			gmg.fileId = getLong(jsonObj, "fid");
			gmg.fileSize = getLong(jsonObj, "size");
			gmg.fileName = getString(jsonObj, "filename");
		} else if ("VIDEO".equals(gmg.msgType)) {
			gmg.duration = getInt(jsonObj, "duration");

			gmg.fileId = getLong(jsonObj, "fid");
			gmg.fileSize = getLong(jsonObj, "size");
			gmg.fileName = getString(jsonObj, "filename");
			// Only VIDEO reads ftid, so thumbFileId stays 0 for every other kind.
			gmg.thumbFileId = getLong(jsonObj, "ftid");
		} else if ("FILE".equals(gmg.msgType)) {
			gmg.fileId = getLong(jsonObj, "fid");
			gmg.fileSize = getLong(jsonObj, "size");
			gmg.fileName = getString(jsonObj, "filename");
		} else if ("CUSTOM".equals(gmg.msgType)) {
			gmg.content = getString(jsonObj, "text");
		}

		// The check runs after all fields are read, so an absent or empty group throws here; build
		// catches it and returns null.
		if (TextUtils.isEmpty(gmg.groupId)) {
			throw new IllegalArgumentException("group id was null.");
		}

		return gmg;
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
		// 消息id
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

		buffer.append("thumbFileId=").append(thumbFileId).append(", ");

		buffer.append("fileSize=").append(fileSize).append(", ");

		buffer.append("fileName=").append(fileName).append(", ");

		buffer.append("duration=").append(duration);

		return buffer.append("]").toString();
	}
}
