package com.calvodor.sdkbase;

import android.content.Context;

import com.calvodor.sdkbase.impl.RKCloudImpl;
import com.calvodor.sdkbase.interfaces.InitCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudFatalExceptionCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;
import com.calvodor.sdkbase.interfaces.RKCloudReceivedUserDefinedMsgCallBack;

import java.util.ArrayList;

import org.apache.http.HttpHost;

public class RKCloud {
	private static final String TAG = RKCloud.class.getSimpleName();
	
	/**
	 * 获取SDK所使用的 android.content.Context 
	 * @return android.content.Context
	 */
	public static Context getContext() {
		return RKCloudImpl.context;
	}

	/**
	 * 设置SDK的服务器地址
	 * @param url 服务器域名/IP地址
	 * @param port 服务器端口
	 */
	public static void setRootHost(String url, int port) {
		RKCloudImpl.setRootHost(url, port);
	}

	/**
	 * 设置是否开启调试模式
	 * @param isDebug 是否开启调试模式
	 */
	public static void setDebugMode(boolean isDebug) {
		RKCloudImpl.setDebugMode(isDebug);
	}
	
	/**
	 * 获取是否开启调试模式
	 * @return 开启调试模式时返回true，否则返回false
	 */
	public static boolean getDebugMode(){
		return RKCloudImpl.getDebugMode();	
	}


	/**
	 * 设置Log内容回调
	 * @param impl 处理Log内容的接口实现对象
	 */
	public static void setRKCloudLogCallBack(RKCloudLogCallBack impl) {
		RKCloudImpl.setRKCloudLogCallBack(impl);
	}
	
	/**
	 * 初始化RKCloud业务
	 * @param context android.content.Context
	 * @param userName  用户名
	 * @param pwd    用户密码
	 * @param initCallBack  初始化结果回调
	 */
	synchronized public static void init(final Context context,String userName,String pwd, final InitCallBack initCallBack) {
		RKCloudImpl.init(context, userName, pwd, initCallBack);
	}

	/** 卸载RKCloud业务 */
	public static void unInit() {
		RKCloudImpl.unInit();
	}
	

	//****************************  RKCloud IM(chat) Funcion Begin  ****************************// 
	
	/**
	 * 注册收到IM (chat) 自定义消息推送接口
	 * @param listener    RKCloudReceivedUserDefinedMsgCallBack对象
	 */
	public static void setOnRKCloudReceivedUserDefinedMsgCallBack(RKCloudReceivedUserDefinedMsgCallBack listener) {
		 RKCloudImpl.setOnRKCloudReceivedUserDefinedMsgCallBack(listener);
	}

	/**
	 * 设置指定业务类型的消息变化回调
	 * @param modelType         业务类型，参见RKCloudModelType
	 * @param mMessageCallBack  消息回调
	 */
	public static void setMessageCallBack(int modelType, RKCloud.MessageCallBack mMessageCallBack) {
		RKCloudImpl.setMessageCallBack(modelType, mMessageCallBack);
	}
	
	/**设置错误回调
	 * @param callBack  RKCloudFatalExceptionCallBack实现对象
	 */
	public static void setOnRKCloudFatalExceptionCallBack(RKCloudFatalExceptionCallBack callBack) {
		RKCloudImpl.setOnRKCloudFatalExceptionCallBack(callBack);
	}

	/**
	 * 消息变化通知
	 */
	public static interface MessageCallBack {
		/**
		 * 收到消息更新
		 * @param messageList 消息列表
		 */
		public abstract void onMessageReceive(ArrayList<String> messageList);

	}
	
	/** 是否初始化成功 */
	public static boolean isSDKInitSuccess() {
		return RKCloudImpl.isSDKInitSuccess();
	}
	/** 获取服务器地址 */
	public static HttpHost getAPIHost() {
		return RKCloudImpl.getAPIHost();
	}

	
	/** 获取用户名 */
	public static String getUserName() {
		return RKCloudImpl.getUserName();
	}

	/** 获取用户密码  */
	public static String getPwd() {
		return RKCloudImpl.getPwd();
	}

	public static String getUid() {
		return RKCloudImpl.getUid();
	}

	/** 获取可创建群组的最大数量 */
	public static int getMaxNumOfCreateGroups() {
		return RKCloudImpl.getMaxNumOfCreateGroups();
	}
	 
	/** 获取群组的最大人数  */
	public static int getMaxNumOfGroupUsers() {
		return RKCloudImpl.getMaxNumOfGroupUsers();
	}
	
	/** 获取多媒体信息的最大容量 */
	public static long getMediaMmsMaxSize() {
		return RKCloudImpl.getMediaMmsMaxSize();
	}

	/** 获取语音彩信的最大长度 */
	public static int getAudioMmsMaxDuration() {
		return RKCloudImpl.getAudioMmsMaxDuration();
	}

	/** 获取视频彩信的最大长度 */
	public static int getVideoMmsMaxDuration() {
		return RKCloudImpl.getVideoMmsMaxDuration();
	}

	/** 获取消息的撤回超时时长 */
	public static long getRevokeMessageTimeout() {
		return RKCloudImpl.getRevokeMessageTimeout();
	}

	/** 获取是否支持历史消息拉取 */
	public static boolean isSupportHistoryMessage() {
		return RKCloudImpl.isSupportHistoryMessage();
	}
	
	/** 设置华为推送 appId */
	public static void setHuaweiPushAppId(String appId){
		RKCloudImpl.setHuaweiPushAppId(appId);
	}

	/** 设置小米推送 appId 及 appkey */
	public static void setMiPushAppIdAndAppKey(String appId, String appKey){
		RKCloudImpl.setMiPushAppIdAndAppKey(appId, appKey);
	}

	//****************************  RKCloud Http 请求接口   ****************************// 
	/** 提交im(单聊、群聊) http请求
	 * @param request 请求对象
	 * */
	public static void chatRequest(Request request){
		RKCloudImpl.rkCloudHttpKit.realRequest(request, RKCloudModelType.CHAT);
	}
	// 直接同步发起 chat http 请求
	public static Result directChatRequest(Request request) {
		return RKCloudImpl.rkCloudHttpKit.directChatRequest(request, RKCloudModelType.CHAT);
	}

	/**
	 * 提交 meeting http请求
	 * @param request 请求对象
	 * */
	public static void multiVoiceRequest(Request request){
		RKCloudImpl.rkCloudHttpKit.realRequest(request, RKCloudModelType.MULTIVOICE);
	}
	
	/**
	 * 提交 av(视频通话) http请求
	 * @param request 请求对象
	 * */
	public static void avRequest(Request request){
		RKCloudImpl.rkCloudHttpKit.realRequest(request, RKCloudModelType.AV);
	}
	
	public static void setNotificationDisplayName(String displayName) {
		RKCloudImpl.setNotificationDisplayName(displayName);
	}
	
	public static String notificationDisplayName(){
		return RKCloudImpl.notificationDisplayName();
	}
	/** 根据http请求id停止http调用 */
	public void abortHttpRequest(String requestId) {
		RKCloudImpl.rkCloudHttpKit.abortHttpRequest(requestId);
	}
}
