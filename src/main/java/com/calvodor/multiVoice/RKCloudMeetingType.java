/*
 * Media type of a meeting call, exposing code 1 for audio and 2 for video.
 */
package com.calvodor.multiVoice;

public enum RKCloudMeetingType {
	/**
	 * 音频实时呼叫
     */
	MEETING_TYPE_AUDIO(1),
	/**
	 * 视频实时呼叫
     */
	MEETING_TYPE_VIDEO(2);

	private int meetingType;

	private RKCloudMeetingType(int meetingType) {
		this.meetingType = meetingType;
	}

	public int getMeetingType() {
		return meetingType;
	}
}
