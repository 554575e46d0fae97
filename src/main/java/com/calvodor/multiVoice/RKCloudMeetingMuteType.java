/*
 * Kinds of mute an attendee can be put under, carrying code 1 for audio, 2 for video and 3 for
 * both.
 */
package com.calvodor.multiVoice;

public enum RKCloudMeetingMuteType {
    /**
     * 静音声音
     */
    MEETING_MUTE_TYPE_AUDIO(1),
    /**
     * 静音视频
     */
    MEETING_MUTE_TYPE_VIDEO(2),
    /**
     * 静音所有的
     */
    MEETING_MUTE_TYPE_ALL(3);
    private int mute;

    private RKCloudMeetingMuteType(int mute) {
        this.mute = mute;
    }

    public int getMute() {
        return mute;
    }
}
