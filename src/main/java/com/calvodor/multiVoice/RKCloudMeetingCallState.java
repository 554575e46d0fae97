/*
 * Integer codes 0 to 5 for the call state of a meeting: idle, preparing, ringback, answered, hung
 * up and invited.
 */
package com.calvodor.multiVoice;

public class RKCloudMeetingCallState {
    // 初始状态
    public static final int MEETING_CALL_IDLE = 0;
    // 正在准备
    public static final int MEETING_CALL_PREPARING = 1;
    // 拨号
    public static final int MEETING_CALL_RINGBACK = 2;
    // 已接听
    public static final int MEETING_CALL_ANSWER = 3;
    // 挂断状态
    public static final int MEETING_CALL_HANGUP = 4;
    // 被邀请
    public static final int MEETING_CALL_INVITING = 5;
}
