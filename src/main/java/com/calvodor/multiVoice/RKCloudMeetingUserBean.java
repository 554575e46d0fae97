/*
 * Public view of one meeting attendee: an account, a mute flag that starts as false, and integer
 * member, video and audio states held in public fields.
 */
package com.calvodor.multiVoice;

/**
 * 多人音视频会议实体bean
 */
public class RKCloudMeetingUserBean {
    /**
     * MeetingDao keys both its table rows and its result maps by this value.
     */
    String account;
    // 是否禁音
    boolean rkIsMute = false;

    // /成员状态
    public int memberState;
    // /会议成员禁视频
    public int videoState;
    // /会议成员禁音频
    public int audioState;

    /**
     * 设置与会者账号
     * 
     * @param attendeeAccount
     */
    public void setAttendeeAccount(String attendeeAccount) {
        this.account = attendeeAccount;
    }

    /**
     * 获取与会者账号
     * 
     * @return 与会者账号
     */
    public String getAttendeeAccount() {
        return account;
    }

    /**
     * 获取是否静音
     * 
     * @return 是否静音
     */
    public boolean isMute() {
        return rkIsMute;
    }

    public void setMute(boolean isMute) {
        this.rkIsMute = isMute;
    }
}
