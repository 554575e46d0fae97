package com.calvodor.multiVoice.util;

import android.os.Build;

import java.util.Locale;

public class MeetingAudioUtils {

	public static int getAudioMode() {
		int sdkVer = getAndroidSDKVersion();
		if (sdkVer > 10) {
			return 3;
		} else {
			return 2;
		}
	}

	public static int getStreamType() {
		int streamType = 0;
		String deviceModel = getDeviceModel();
		String brand = getBrand();
		if ("xiaomi".equals(brand)) {
			streamType = 3;
		} else if ("sony".equals(brand)) {
			if ("l36h".equals(deviceModel)) {
				streamType = 3;
			}
		} else if ("huawei".equals(brand)) {
			if ("huaweig520-0000".equals(deviceModel)) {
				streamType = 3;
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
