/*
 * Integer codes for host control actions on attendees, placed in a block that runs from 5000 to
 * 5004.
 */
package com.calvodor.multiVoice;

public class RKCloudMeetingControlInterface {
    /**
     * Base of the control-code block; each action adds an offset, so MEETING_CONTROL_KICK is 5000
     * + 4 = 5004.
     */
    private static final int MEETING_CONTROLINT = 5000;
    // /关闭与会人接口
    public static final int MEETING_CONTROL_CLOSE = MEETING_CONTROLINT + 0;
    // /禁音与会人接口
    public static final int MEETING_CONTROL_MUTE = MEETING_CONTROLINT + 1;
    // /禁（解）视频静帧接口
    public static final int MEETING_CONTROL_MEDIA_MUTE = MEETING_CONTROLINT + 2;
    // /关闭与会人视频接口
    public static final int MEETING_CONTROL_VIDEO_LOOK = MEETING_CONTROLINT + 3;
    // /踢除与会人接口
    public static final int MEETING_CONTROL_KICK = MEETING_CONTROLINT + 4;
}
