/*
 * Abstract holder for a meeting's call state, type and extension text, plus string constants for
 * the two meeting types.
 */
package com.calvodor.multiVoice;

public abstract class RKCloudMeetingInfo {
    /**
     * 会议类型-音视频多人会议
     */
    public static final String MEETING_TYPE_MUTLMEETING = "1";
    /**
     * 会议类型-对讲
     */
    public static String MEETING_TYPE_INTERCOM = "2";

    public int callState;
    public int meetingType;
    public String extension;
}
