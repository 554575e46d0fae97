/*
 * Builds outgoing video messages after checking the file. The file must exist, be non-empty, fit
 * the SDK's media size limit and last between one second and the maximum video duration, as
 * measured by a MediaPlayer. The accepted file is then moved or copied under the account's videos
 * folder by reNameSendMMSFileName. The getters expose the duration, the kept path and the
 * thumbnail path.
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
 * 视频消息: a file with a duration; a received one keeps its thumbnail's file id (ftid) in
 * mMsgSummary.
 */
public class VideoMessage extends RKCloudChatBaseMessage {
	private static final String TAG = VideoMessage.class.getSimpleName();
	public static final String TYPE = "VIDEO";

	@Override
	public String getType() {
		return TYPE;
	}

	public int getDuration() {
		return mDuration;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public String getThumbPath() {
		return mThumbPath;
	}

	/**
	 * 创建一条视频消息
	 *
	 * @param chatId    Chat的ID
	 * @param videoPath 视频文件在本地的路径
	 * @return 消息对象；文件不存在、过大或时长超过RKCloud.getVideoMmsMaxDuration()时为null
	 */
	public static VideoMessage buildMsg(String chatId, String videoPath) {
		return buildMsg(chatId, videoPath, false);
	}

	/** 创建一条待转发的视频消息 */
	public static VideoMessage buildForwardMsg(String chatId, String videoPath) {
		return buildMsg(chatId, videoPath, true);
	}

	/**
	 * A new send may move the file into the account's folder; a forward (isForward true) copies
	 * it, so the source message keeps its own file.
	 */
	private static VideoMessage buildMsg(String chatId, String videoPath, boolean isForward) {
		String username = RKCloud.getUserName();
		if (TextUtils.isEmpty(chatId) || chatId.length() > 50 || TextUtils.isEmpty(videoPath)
				|| TextUtils.isEmpty(username)) {
			RKCloudLog.d(TAG, "buildMsg--params are error.");
			return null;
		}
		File file = new File(videoPath);
		// isFile is false for a missing path, so a missing file is rejected before its length is
		// read.
		if (!file.isFile() || 0 == file.length() || file.length() > RKCloud.getMediaMmsMaxSize()) {
			RKCloudLog.d(TAG, "buildMsg--media file is missing, empty or too large.");
			return null;
		}
		int duration = 0;
		// The player is used only to read the duration and is released in finally, whether prepare
		// succeeds or throws.
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(videoPath);
			mediaPlayer.prepare();
			// getDuration is in milliseconds; the float division and floor round down to whole
			// seconds, e.g. 1999 ms gives 1 and 999 ms gives 0.
			duration = (int) Math.floor((float) mediaPlayer.getDuration() / 1000);
		} catch (Exception e) {
			RKCloudLog.d(TAG, "get media file's duration exception, info=" + e.getMessage());
		} finally {
			mediaPlayer.release();
		}
		// A failed read leaves the duration at 0, so it is rejected together with clips shorter
		// than one second.
		if (duration < 1 || duration > RKCloud.getVideoMmsMaxDuration()) {
			RKCloudLog.d(TAG, "buildMsg--media file's duration is " + duration);
			return null;
		}
		VideoMessage msgObj = new VideoMessage();
		msgObj.mMsgSerialNum = ChatUtils.createMsgSerialNum();
		msgObj.mChatId = chatId.toLowerCase(Locale.US);
		msgObj.mDirection = MSG_DIRECTION.SEND;
		msgObj.mSender = username;
		msgObj.mStatus = MSG_STATUS.SEND_SENDING;
		msgObj.mMsgTime = System.currentTimeMillis() / 1000;
		msgObj.mCreatedTime = System.currentTimeMillis();
		// The size and file name are taken from the original path before reNameSendMMSFileName may
		// move the file.
		msgObj.mFileSize = file.length();
		msgObj.mDuration = duration;
		msgObj.mFileName = ChatUtils.getFileName(videoPath);
		// Runs after the serial number is set, because the kept name is <serial>_<name> in the
		// videos subfolder.
		msgObj.mFilePath = reNameSendMMSFileName(file, msgObj.mMsgSerialNum, isForward, "videos");
		return msgObj;
	}
}
