package com.calvodor.foundation.common.util;

import android.util.Log;

import com.calvodor.sdkbase.interfaces.RKCloudLogCallBack;

/**
 * The logger that the other RKCloudLog classes forward to. Lines are written only while debug
 * mode is on; then they go to android.util.Log and to the app's RKCloudLogCallBack, if one is set.
 */
public class RKCloudLog {
	private static volatile boolean mDebug = false;
	private static volatile RKCloudLogCallBack mLogCallBack;

	public static void setDebug(boolean isDebug) {
		mDebug = isDebug;
	}

	public static boolean isDebug() {
		return mDebug;
	}

	public static void setRKCloudLogCallBack(RKCloudLogCallBack logCallBack) {
		mLogCallBack = logCallBack;
	}

	public static void v(String tag, String msg) {
		log(Log.VERBOSE, tag, msg, null);
	}

	public static void d(String tag, String msg) {
		log(Log.DEBUG, tag, msg, null);
	}

	public static void i(String tag, String msg) {
		log(Log.INFO, tag, msg, null);
	}

	public static void w(String tag, String msg) {
		log(Log.WARN, tag, msg, null);
	}

	public static void w(String tag, String msg, Throwable tr) {
		log(Log.WARN, tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		log(Log.ERROR, tag, msg, null);
	}

	public static void e(String tag, String msg, Throwable tr) {
		log(Log.ERROR, tag, msg, tr);
	}

	public static void log(int level, String tag, String msg) {
		log(level, tag, msg, null);
	}

	public static void log(int level, String tag, String msg, Throwable tr) {
		if (!mDebug) {
			return;
		}
		String line = tr == null ? msg : msg + '\n' + getStackTraceString(tr);
		Log.println(level, tag, line);
		RKCloudLogCallBack callBack = mLogCallBack;
		if (callBack != null) {
			callBack.onLog(level, tag, line);
		}
	}

	public static String getStackTraceString(Throwable tr) {
		return Log.getStackTraceString(tr);
	}
}
