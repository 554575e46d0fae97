/*
 * Meeting-specific error codes added to the inherited base SDK error codes, numbered upward from
 * 4000.
 */
package com.calvodor.multiVoice;

import com.calvodor.sdkbase.RKCloudErrorCode;

public class RKCloudMeetingErrorCode extends RKCloudErrorCode {

    /**
     * Base of the meeting error block; each code is this base plus an offset, so
     * MEETING_CONF_BE_KICKED is 4000 + 6 = 4006.
     */
    private static final int MEETING_STARTINT = 4000;
    /**
     * 未知错误
     */
    public static final int MEETING_CONF_NO_REASON = MEETING_STARTINT + 0;

    /**
     * 会议不存在
     */
    public static final int MEETING_CONF_NOT_EXIST = MEETING_STARTINT + 1;

    /**
     * 当前会议中不能邀请自己
     */
    public static final int MEETING_CONF_CANNOT_INVITE_OWN = MEETING_STARTINT + 2;

    /**
     * 拨号超时
     */
    public static final int MEETING_CONF_DIAL_TIMEOUT = MEETING_STARTINT + 3;

    /**
     * 没有权限
     */
    public static final int MEETING_CONF_NO_AUTH = MEETING_STARTINT + 4;

    /**
     * 取消静音失败
     */
    public static final int MEETING_CONF_UNMUTE_FAILED = MEETING_STARTINT + 5;

    /**
     * 被踢出
     */
    public static final int MEETING_CONF_BE_KICKED = MEETING_STARTINT + 6;

    /**
     * 恢复视频呼叫失败
     */
    public static final int MEETING_CONF_UNVMUTE_FAILED = MEETING_STARTINT + 7;
}
