/*
 * Holds the relative paths of the meeting service's HTTP endpoints, each built by appending an
 * endpoint name to the shared BASE prefix.
 */
package com.calvodor.multiVoice.impl;

import com.calvodor.sdkbase.Type;

class MeetingHttpRequestUrl extends Type {
	/**
	 * Every path below is concatenated from this prefix at class initialization, so changing it
	 * moves all of them; e.g. GET_ROOM_URL becomes "/3.0/getRoom.do".
	 */
	public static final String BASE = "/3.0/";
	public static final String GET_ROOM_URL = BASE + "getRoom.do";
	public static final String GET_MEETINGINFO_URL = BASE + "getMeetingInfo.do";
	public static final String GET_MEETINGFILE_URL = BASE + "getVideoMeetingFile.do";
	public static final String PUSH_MESSAGE = BASE + "pushMessage.do";
	public static final String  CLOSE_MEETING_URL= BASE + "closeMeeting.do";
	public static final String MUTE_MEETING_URL = BASE + "muteMeeting.do";
	public static final String LOOK_MB_VIDEO_URL = BASE + "lookMemberVideo.do";
	public static final String MUTE_MB_MEDIA_URL = BASE + "muteMemberMedia.do";
	public static final String KICK_MEMBER_URL = BASE + "kickMember.do";
}
