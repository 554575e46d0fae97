/*
 * Forwards every log call to RKCloudLog; the three-argument form passes a null throwable.
 */
package com.calvodor.android.lps;

import com.calvodor.android.lps.util.RKCloudLog;

class LPSLog {
	public static void log(int logLevel, String tag, String content) {
		log(logLevel, tag, content, null);
	}
	
	public static void log(int logLevel, String tag, String content, Throwable throwable) {
		RKCloudLog.log(logLevel, tag, content, throwable);
	}
}
