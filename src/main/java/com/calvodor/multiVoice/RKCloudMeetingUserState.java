/*
 * Integer codes 1 to 9 for an attendee's member state: joining, leaving, muting, being muted,
 * local muting, being locally muted and being kicked. MeetingDao marks every user it reads back as
 * 1, joined.
 */
package com.calvodor.multiVoice;

public class RKCloudMeetingUserState {
    // 会议成员状态加入
    public static final int MEETING_USER_STATE_IN = 1;
    // 会议成员状态退出
    public static final int MEETING_USER_STATE_OUT = 2;
    // 会议成员解除和本地静音
    public static final int MEETING_USER_STATE_UNMUTE = 3;
    // 会议成员设静音
    public static final int MEETING_USER_STATE_MUTE = 4;
    // 会议成员被设静音
    public static final int MEETING_USER_STATE_BEMUTE = 5;
    // 会议成员被解除本地静音
    public static final int MEETING_USER_STATE_UNVMUTE = 6;
    // 会议成员设本地静音
    public static final int MEETING_USER_STATE_VMUTE = 7;
    // 会议成员被设本地静音
    public static final int MEETING_USER_STATE_BEVMUTE = 8;
    // 会议成员被踢
    public static final int MEETING_USER_STATE_KICKOUT = 9;
}
