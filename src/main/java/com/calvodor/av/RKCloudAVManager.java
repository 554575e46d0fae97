package com.calvodor.av;

import android.view.SurfaceView;

import com.calvodor.av.entity.VideoQuality;
import com.calvodor.av.impl.RKCloudAVManagerImpl;
import com.calvodor.av.interfaces.RKCloudAVNewCallCallBack;
import com.calvodor.av.interfaces.RKCloudAVStateCallBack;

import java.util.List;

/**
 * This is the RKCloudAVManager, the abstract class is used for audio and video operation
 */
public abstract class RKCloudAVManager {
	/**
	 * Returns RKCloudAVManagerImpl.getInstance(), the same accessor RKCloudAV.init uses. This
	 * does not check that the SDK or RKCloudAV was initialized.
	 */
	public static RKCloudAVManager getInstance() {
		return RKCloudAVManagerImpl.getInstance();
	}
	
	/**
	 * set the incoming callback function
	 */
	public abstract void setNewCallCallBack(RKCloudAVNewCallCallBack newCallCallBack);
	
	/**
	 * set call state callback
	 */
	public abstract void setRKCloudAVStateCallBack(RKCloudAVStateCallBack callBack);
	
	/**
	 * Get a calling tone
	 * @return A string that returns the full path of the ringing path  返回响铃路径全路径的字符串
	 */
	public abstract String getOutCallRing();
	
	/**
	 * set a calling tone
	 * @param ringRout Set the full path of the ringing routine incoming the ringing routine. if set to the default value, parameters can pass null
	 * @return Boolean returns true when the operation is successful, and returns false on failure. 操作成功时返回true，失败时返回false。
	 */
	public abstract boolean setOutCallRing(String ringRout);
	
	/**
	 * Get an incoming ring 获取来电铃音
	 * @return A string that returns the full path of the ringing path 返回响铃路径全路径的字符串
	 */
	public abstract String getInCallRing();
	
	/**
	 * @param ringRout Set the full path of the ringing routine incoming the ringing routine. if set to the default value, parameters can pass null 
	 * @return Boolean returns true when the operation is successful, and returns false on failure. 操作成功时返回true，失败时返回false。
	 */
	public abstract boolean setInCallRing(String ringRout);
	
	/**
	 * Make sure that there is a call in the current call, or the return will be empty.   确认当前有正在进行的呼叫，否则返回为空
	 * @return The call information of this call. The object contains the call state, call information, information, etc.    返回本次呼叫的呼叫信息。该对象包含呼叫状态，呼叫账号信息等信息
	 */
	public abstract RKCloudAVCallInfo getAVCallInfo();
	
	/**
	 * Set the video resolution    设置视频的分辨率
	 * @param quality Video resolution object   视频的分辨率对象
	 */
	public abstract void setVideoQuality(VideoQuality quality);
	
	/**
	 * Initiate a call
	 * @param targetId   Called account    被呼叫方的账号
	 * @param isVideoCall   Call type, true: video call, false: audio only call  呼叫的类型，true：视频呼叫，false：仅音频呼叫
	 * @param callBack Call the way callback  呼叫方式的回调
	 */
	public abstract void dial(String targetId, boolean isVideoCall, RKCloudAVStateCallBack callBack);
	
	/**
	 * Answers the current call
	 */
	public abstract void answer();
	
	/**
	 * Break out the current call
	 */
	public abstract void hangup();
	
	/**
	 * init the local and remote video before the first access to the video screen under the call 
	 * 进入视频呼叫前初始化本地和远端视频图像，在未获取视频图像前需先调用该函数
	 */
	public abstract void initVideoInfo();
	
	/**
	 * Get the calling local video image renderer.   获取呼叫的本地视频图像渲染器。
	 * @return The local video image renderer is returned, and NULL is returned if the call is not an incoming call
	 */
	public abstract SurfaceView getLocalRenderer();
	
	/**
	 * Get the calling remote video image renderer.  获取呼叫的远端视频图像渲染器。
	 * @return Returns the remote video image renderer  返回呼叫的远端视频图像渲染器
	 */
	public abstract SurfaceView getRemoteRenderer();
	
	/**
	 * Video initialization is complete, video calls can be launched, and remote video can be received after the operation
	 * 视频初始化完毕后可发起视频呼叫，操作后可接收远端视频
	 */
	public abstract void startVideo();
	
	/**
	 * Stop the video of the current call
	 */
	public abstract void stopVideo();
	
	/**
	 * Set up the display of the video image
	 * 设置视频图像的显示方向
	 * @param isPortrait true for portrait render, false for transverse direction rendered
	 */
	public abstract void setOrientation(boolean isPortrait);
	
	/**
	 * Change the camera used
	 * 切换使用的摄像头
	 * @param cameraType the camera to use
	 */
	public abstract void setCamera(int cameraType);

	/**
	 * Set the local audio circulation process
	 */
	public abstract void mute(boolean mute);
	
	/**
	 * get all call logs
	 */
	public abstract List<RKCloudAVCallLog> getAllCallLogs();
	
	/**
     * delete all call logs
     */
    public abstract boolean delAllCallLog();
    
    /**
     * delete call log base on call id
     */
    public abstract boolean delCallLogById(long callId);
    
    /**
     * delete call log base on account
     */
    public abstract boolean delCallLogByAccount(String account);

}
