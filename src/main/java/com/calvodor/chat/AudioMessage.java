/*
 * Builds audio chat messages in two ways: outgoing ones from a local file, whose size and playback
 * length are checked before a message in the sending state is made, and incoming ones from fields
 * the caller supplies, with direction and status chosen by comparing the sender with the current
 * user name. Both public send builders share one private builder that differs only in the forward
 * flag passed on to the base class's file renaming. Every builder returns null instead of throwing
 * when a check fails, so callers must test the result.
 */
package com.calvodor.chat;

import android.media.MediaPlayer;
import android.text.TextUtils;

import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.io.File;
import java.util.Locale;

/**
 * 音频消息
 *
 */
public class AudioMessage extends RKCloudChatBaseMessage {

	private static final String TAG = AudioMessage.class.getSimpleName();

	/** 消息类型 */
	public static final String TYPE = "AUDIO";

	@Override
	public String getType() {
		return TYPE;
	}

	public int getDuration() {
		return mDuration;
	}

	public long getFileId() {
		return mFileId;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public String getFileName() {
		return mFileName;
	}

	public long getFileSize() {
		return mFileSize;
	}

	/**
	 * 创建一条待发送的音频消息
	 * 
	 * @param chatId
	 *            Chat的ID
	 * @param audioPath
	 *            音频文件在本地的路径
	 * @return
	 */
	public static AudioMessage buildMsg(String chatId, String audioPath) {
		return buildMsg(chatId, audioPath, false);
	}

	/**
	 * 创建一条待转发的音频消息
	 * 
	 * @param chatId
	 *            Chat的ID
	 * @param audioPath
	 *            音频文件在本地的路径
	 * @return
	 */
	public static AudioMessage buildForwardMsg(String chatId, String audioPath) {
		return buildMsg(chatId, audioPath, true);
	}

	/**
	 * 创建一条已接收的音频消息
	 * 
	 * @param chatId
	 *            Chat的ID
	 * @param sender
	 *            发送者
	 * @param msgSerialNum
	 *            消息流水号
	 * @param fileId
	 *            文件存储到服务器后的fileid
	 * @param fileName
	 *            文件名
	 * @param fileSize
	 *            文件大小，单位：字节
	 * @param duration
	 *            音频时长，单位：秒
	 * @param msgTime
	 *            消息时间
	 * @return
	 */
	public static AudioMessage buildReceivedMsg(String chatId, String sender, String msgSerialNum, long fileId, String fileName,
			long fileSize, int duration, long msgTime) {

		// Unlike the other received builders in this package, this one also caps chatId at 50
		// characters and requires a positive duration; fileId and fileSize are not checked.
		if (TextUtils.isEmpty(chatId) || chatId.length() > 50 || TextUtils.isEmpty(sender)
				|| TextUtils.isEmpty(msgSerialNum) || TextUtils.isEmpty(fileName) || duration <= 0) {
			RKCloudLog.d(TAG, "buildReceivedMsg--params are error.");
			return null;
		}

		AudioMessage msgObj = new AudioMessage();
		msgObj.mMsgSerialNum = msgSerialNum;
		// Lower-casing with Locale.US gives one stored form of the chat id whatever the device
		// locale.
		msgObj.mChatId = chatId.toLowerCase(Locale.US);
		msgObj.mSender = sender;
		// A sender matching the current user, ignoring case, is recorded as sent and already read;
		// a null user name never matches, so the message is then treated as received.
		if (sender.equalsIgnoreCase(RKCloud.getUserName())) { // 发出去的消息
			msgObj.mDirection = MSG_DIRECTION.SEND;
			msgObj.mStatus = MSG_STATUS.READED;
		} else {
			msgObj.mDirection = MSG_DIRECTION.RECEIVE;
			msgObj.mStatus = MSG_STATUS.RECEIVE_RECEIVED;
		}

		// mMsgTime is in seconds; a zero or negative msgTime falls back to the current time, e.g.
		// 5,250 ms since the epoch becomes 5.
		msgObj.mMsgTime = msgTime > 0 ? msgTime : System.currentTimeMillis() / 1000;
		msgObj.mFileId = fileId;
		msgObj.mFileName = fileName;
		msgObj.mFileSize = fileSize;
		msgObj.mDuration = duration;

		return msgObj;
	}

	private static AudioMessage buildMsg(String chatId, String audioPath, boolean isForward) {
		String username = RKCloud.getUserName();
		// chatId is capped at 50 characters, and the user name becomes the sender, so an empty one
		// rejects the message.
		if (TextUtils.isEmpty(chatId) || chatId.length() > 50 || TextUtils.isEmpty(audioPath)
				|| TextUtils.isEmpty(username)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}

		// 处理文件
		File file = new File(audioPath);
		// Rejects missing paths, directories and empty files before the size limit is checked.
		if (!file.exists() || !file.isFile() || 0 == file.length()) {
			RKCloudLog.d(TAG, "buildMsg--media file is null or not exist, or not real file. ");
			return null;
		}

		if (file.length() > RKCloud.getMediaMmsMaxSize()) {
			RKCloudLog.d(TAG, "buildMsg--media file's length beyond maximum value. ");
			return null;
		}

		int duration = 0;
		MediaPlayer mediaPlayer = null;
		try {
			// The player is prepared only to read the length; any failure leaves duration at 0,
			// which the check below rejects.
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(audioPath);
			mediaPlayer.prepare();
			// Milliseconds are floored to whole seconds, e.g. 61,900 ms gives 61 and 900 ms gives
			// 0.
			duration = (int) Math.floor((float) mediaPlayer.getDuration() / 1000); // 获得时长
		} catch (Exception e) {
			RKCloudLog.d(TAG, "get media file's duration exception, info=" + e.getMessage());
			e.getStackTrace();
		} finally {
			// Reset and release run in finally, so the player is freed whether or not prepare
			// succeeded.
			if (mediaPlayer != null) {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

		if (duration < 1) { // 判断时长
			RKCloudLog.d(TAG, "buildMsg--media file is error, duration is less than 1s.");
			return null;
		}
		// Up to two seconds over the configured maximum is tolerated; with a maximum of 60, for
		// example, 62 passes and 63 is rejected.
		if (duration > RKCloud.getAudioMmsMaxDuration() + 2) { // 判断时长
			RKCloudLog.d(TAG, "buildMsg--media file's duration is exceed.");
			return null;
		}
		// 超出最大时长不多于2秒时，按最大时长处理
		if (duration > RKCloud.getAudioMmsMaxDuration()) {
			// A tolerated overrun is stored as exactly the maximum, so 62 becomes 60 in that
			// example.
			duration = RKCloud.getAudioMmsMaxDuration();
		}

		AudioMessage msgObj = new AudioMessage();
		msgObj.mMsgSerialNum = ChatUtils.createMsgSerialNum();
		msgObj.mChatId = chatId.toLowerCase(Locale.US);
		msgObj.mDirection = MSG_DIRECTION.SEND;
		msgObj.mSender = username;
		msgObj.mStatus = MSG_STATUS.SEND_SENDING;
		// mMsgTime holds seconds while mCreatedTime keeps milliseconds.
		msgObj.mMsgTime = System.currentTimeMillis() / 1000;
		msgObj.mCreatedTime = System.currentTimeMillis();
		msgObj.mFileSize = file.length();
		msgObj.mDuration = duration;

		// mFileName keeps the name from the caller's path, while mFilePath comes from
		// reNameSendMMSFileName, which receives the new serial number, the forward flag and
		// "audios"; the serial number must therefore be set first.
		msgObj.mFileName = ChatUtils.getFileName(audioPath);
		msgObj.mFilePath = reNameSendMMSFileName(file, msgObj.mMsgSerialNum, isForward, "audios");

		return msgObj;
	}
}
