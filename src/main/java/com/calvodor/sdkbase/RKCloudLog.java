package com.calvodor.sdkbase;

import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;

public class RKCloudLog {
	
	/** 设置Log内容回调，由SDK调用者实现记录或显示
	 * @param logCallBack RKCloudLogCallBack实现对象
	 */
	public static void setRKCloudLogCallBack(RKCloudLogCallBack logCallBack) {
		com.calvodor.foundation.common.util.RKCloudLog.setRKCloudLogCallBack(logCallBack);
	}
	
	/**
	 * 输出RKCloud log，优先级为Log.VERBOSE
	 * @param tag       RKCloud模块TAG值，用于过滤Log
	 * @param message   Log内容
	 */
	public synchronized static void v(String tag, String message) {
		com.calvodor.foundation.common.util.RKCloudLog.v(tag, message);
	}

	/**
	 * 输出RKCloud log，优先级为Log.DEBUG
	 * @param tag       RKCloud模块TAG值，用于过滤Log
	 * @param message   Log内容
	 */
	public synchronized static void d(String tag, String message) {
		com.calvodor.foundation.common.util.RKCloudLog.d(tag, message);
	}

	/**
	 * 输出RKCloud log，优先级为Log.INFO
	 * @param tag       RKCloud模块TAG值，用于过滤Log
	 * @param message   Log内容
	 */
	public synchronized static void i(String tag, String message) {
		com.calvodor.foundation.common.util.RKCloudLog.i(tag, message);
	}
	
	/**
	 * 输出RKCloud log，优先级为Log.ERROR
	 * @param tag       RKCloud模块TAG值，用于过滤Log
	 * @param message   Log内容
	 */
	public synchronized static void e(String tag, String message) {
		com.calvodor.foundation.common.util.RKCloudLog.e(tag, message);
	}
	
	/**
	 * 输出RKCloud log，优先级为Log.ERROR<br>
	 * 重载方法
	 * @param tag       RKCloud模块TAG值，用于过滤Log
	 * @param message   Log内容
	 * @param tr        异常
	 */
	public synchronized static void e(String tag, String message, Throwable tr) {
		com.calvodor.foundation.common.util.RKCloudLog.e(tag, message,tr);
	}
	
	/**
	 * 输出RKCloud log，优先级为Log.WARN<br>
	 * 重载方法
	 * @param tag       RKCloud模块TAG值，用于过滤Log
	 * @param message   Log内容
	 * @param tr        异常
	 */
	public synchronized static void w(String tag, String message, Throwable tr) {
		com.calvodor.foundation.common.util.RKCloudLog.w(tag, message,tr);
	}

	/**
	 * 输出RKCloud log，优先级为Log.WARN
	 * @param tag       RKCloud模块TAG值，用于过滤Log
	 * @param message   Log内容
	 */
	public synchronized static void w(String tag,	String message) {
		com.calvodor.foundation.common.util.RKCloudLog.w(tag ,message);
	}
	
	/**
	 * 按指定优先级输出RKCloud log
	 * @param logLevel  Log输出优先级级别:Log.VERBOSE、Log.DEBUG、 Log.INFO、 Log.WARN、Log.ERROR、Log.ASSERT等
	 * @param tag  RKCloud模块TAG值，用于过滤Log
	 * @param message  Log内容
	 */
	public synchronized static void log(int logLevel, String tag, String message) {
		com.calvodor.foundation.common.util.RKCloudLog.log(logLevel ,tag ,message);
	}

}
