/*
 * Chooses Android audio settings for meeting playback: the audio mode by platform API level, and
 * the stream type by device brand and model. Brand and model are normalized by removing spaces and
 * lowercasing, so they can be compared to fixed lowercase strings.
 */
package com.calvodor.multiVoice.util;

import android.media.AudioManager;
import android.os.Build;

import java.util.Locale;

public class MeetingAudioUtils {

	public static int getAudioMode() {
		int sdkVer = getAndroidSDKVersion();
		// API 11 and later get communication mode; API 10 and earlier get in-call mode.
		if (sdkVer > Build.VERSION_CODES.GINGERBREAD_MR1) {
			return AudioManager.MODE_IN_COMMUNICATION;
		} else {
			return AudioManager.MODE_IN_CALL;
		}
	}

	public static int getStreamType() {
		int streamType = AudioManager.STREAM_VOICE_CALL;
		String deviceModel = getDeviceModel();
		String brand = getBrand();
		if ("xiaomi".equals(brand)) {
			streamType = AudioManager.STREAM_MUSIC;
		} else if ("sony".equals(brand)) {
			if ("l36h".equals(deviceModel)) {
				streamType = AudioManager.STREAM_MUSIC;
			}
		} else if ("huawei".equals(brand)) {
			// A Build.MODEL of "HUAWEI G520-0000" normalizes to "huaweig520-0000" and matches
			// here.
			if ("huaweig520-0000".equals(deviceModel)) {
				streamType = AudioManager.STREAM_MUSIC;
			}
		}

		return streamType;
	}
	private static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	private static String getDeviceModel() {
		String deviceModel = Build.MODEL;
		deviceModel = deviceModel.replaceAll(" +", "");
		if (null != deviceModel) {
			deviceModel = deviceModel.toLowerCase(Locale.US);
		} else {
			deviceModel = "unknown";
		}
		return deviceModel;
	}
	
	private static String getBrand() {
		String brand = Build.BRAND;
		brand = brand.replaceAll(" +", "");
		if (null != brand) {
			brand = brand.toLowerCase(Locale.US);
		} else {
			brand = "unknown";
		}
		return brand;
	}
}
