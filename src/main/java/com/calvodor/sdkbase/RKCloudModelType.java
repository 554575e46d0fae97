package com.calvodor.sdkbase;

/**
 * 聊天，声音，视频等业务的分类
 */
public class RKCloudModelType {
	
	/** ppm业务 */
	public static final int PPM = 0;

	/** 单聊、群聊等聊天业务 */
	public static final int CHAT = 1;

	/** 实时通话业务 */
	public static final int AV = 2;

	/** 多人语音业务 */
	public static final int MULTIVOICE = 3;
	
	/** 约定多媒体会议会话类型 */
	public static final int MULTIVIDEO = 6;
}
