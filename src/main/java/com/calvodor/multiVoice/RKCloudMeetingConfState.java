/*
 * Integer codes 0 to 4 for the overall meeting state: initial, start, end, and meeting-wide mute
 * and unmute.
 */
package com.calvodor.multiVoice;

public class RKCloudMeetingConfState {
    //会议初始状态
    public static final int MEETING_STATE_INIT = 0;
    //会议开始
    public static final int MEETING_STATE_START = 1;
    //会议结束
    public static final int MEETING_STATE_END = 2;
    //会议静音
    public static final int MEETING_STATE_MUTE = 3;
    //会议取消静音
    public static final int MEETING_STATE_UNMUTE = 4;
}
