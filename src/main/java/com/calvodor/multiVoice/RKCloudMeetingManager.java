package com.calvodor.multiVoice;

import com.calvodor.multiVoice.interfaces.RKCloudMeetingStateCallBack;

import java.util.Map;

import org.webrtc.SurfaceViewRenderer;

/**
 * Abstract API for one meeting session. getMeetingProgressTime returns milliseconds, while
 * invitation times are in seconds.
 */
public abstract class RKCloudMeetingManager {

    /**
     * 获取会议通话的一些参数
     *
     * @return
     */
    public abstract RKCloudMeetingInfo getMeetingInfo();

    /***
     * 发起会议
     *
     * @param extension
     *         自定义扩展字段
     * @param meetingRole
     *           本端角色,参考{@link RKCloudMeetingRole}
     *             RKMEETING_ROLE_GUEST = 0;//体验者
     *             RKMEETING_ROLE_HOST = 1;//创建者
     * @param meetingType
     *            发起会议的类型(音频视频),参考{@link RKCloudMeetingType}
     *             MEETING_TYPE_AUDIO = 1;//音频实时呼叫
     *             MEETING_TYPE_VIDEO = 2;//视频实时呼叫
     * @param vmRslType
     *             (视频呼叫时传递参数) 分辨率 {@link RKCloudVMRslType}
     *             VIDEO_MEETING_RSL_NULL = 0;
     *             VIDEO_MEETING_RSL_480 = 1;
     *             VIDEO_MEETING_RSL_720 = 2;
     * @param rkCloudMeetingStateCallBack
     *            会议状态回调
     */
    public abstract void dial(String extension, RKCloudMeetingRole meetingRole,
                              RKCloudMeetingType meetingType, RKCloudVMRslType vmRslType,
                              RKCloudMeetingStateCallBack rkCloudMeetingStateCallBack);

    /***
     *
     * 获取会议进行的时间(发起会议成功的时间)
     *
     * @return
     *            毫秒时间
     */
    public abstract long getMeetingProgressTime();


    /**
     * 获取与会人员列表
     *
     * @return
     */
    public abstract Map<String, RKCloudMeetingUserBean> getAttendeeInfos();

    /**
     * 挂断会议
     */
    public abstract void hangup();
    /**
     * 设置视频的质量
     *
     * @param vmVideoQuality
     *            视频的质量参考{@link RKVMVideoQuality}
     */
    public abstract void setVideoQuality(RKVMVideoQuality vmVideoQuality);

    /**
     * 切换摄像头
     *
     * @param meetingCameraDevice
     *            摄像头的前后参考{@link RKMeetingCameraDevice}
     * @return
     */
    public abstract int setCamera(RKMeetingCameraDevice meetingCameraDevice);

    /***
     * 获取对端视频返回的connectview
     * @return
     */
    public abstract SurfaceViewRenderer getRemoteRenderer();

    /**
     * 会议的主持人可以控制会议的开关
     *
     * @param extension
     *            拨号时添加的自定义标签
     */
    public abstract void meetingClose(String extension);

    /**
     * 主持人可以静音全部与会人员
     *
     * @param extension
     *            adapter传入的拨号extension
     * @param mute
     *            false:开启;true:关闭
     */
    public abstract void meetingMute(String extension, boolean mute);

    /**
     * 静音
     *
     * @param attendeeAccount
     *            拨号时返回的在会议中的accound
     * @param mute
     *            false:开启;true:关闭
     * @param meetingMuteType
     *            静音类型参考{@link RKCloudMeetingMuteType}
     * @param extension
     *            拨号时添加的自定义标签
     */
    public abstract void mute(String attendeeAccount, boolean mute,
                              RKCloudMeetingMuteType meetingMuteType, String extension);

    /**
     * 关闭与会人的视频,主持人可以可以查看与会人的视频
     *
     * @param extension
     *            adapter拨号传入的extension
     * @param attendeeAccount
     *            adapter拨号返回的attendeeAccount
     */
    public abstract void lookVideo(String extension, String attendeeAccount,
                                   boolean lookVideo);

    /**
     * 主持人可以删除会中的与会人
     *
     * @param extension
     *            adapter传入的拨号extension
     * @param attendeeAccount
     *            adapter传入的拨号返回的attendeeAccount
     * @param kickOut
     *            false:开启;true:关闭
     */
    public abstract void kickOut(String extension, String attendeeAccount,
                                 boolean kickOut);
}
