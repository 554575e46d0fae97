package com.calvodor.chat;

/** 视频消息: a file with a duration and a thumbnail (its file id in mExtension as ftid). */
public class VideoMessage extends RKCloudChatBaseMessage {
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
}
