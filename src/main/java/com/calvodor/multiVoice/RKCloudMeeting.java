/*
 * Static entry point for the meeting module. init does nothing but log a warning until the base
 * SDK reports successful initialization; otherwise it stores the shared manager instance and
 * initializes it. unInit releases the manager only if init had stored it.
 */
package com.calvodor.multiVoice;

import com.calvodor.multiVoice.impl.RKCloudMeetingManagerImpl;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

public class RKCloudMeeting {

	private final static String TAG = RKCloudMeeting.class.getSimpleName();
	public static RKCloudMeetingManagerImpl rkCloudMeetingManager;

	private RKCloudMeeting() {

	}

	public static void init() {

		if (!RKCloud.isSDKInitSuccess()) {
			RKCloudLog.w(TAG, "RKCloud has not been init.");
			return;
		}

		rkCloudMeetingManager = RKCloudMeetingManagerImpl.getInnerInstance();
		// 初始化
		rkCloudMeetingManager.init();
	}

	public static void unInit() {
		// 释放资源
		if (rkCloudMeetingManager != null) {
			RKCloudMeetingManagerImpl.getInnerInstance().unInit();
			rkCloudMeetingManager = null;
		}
	}
}
