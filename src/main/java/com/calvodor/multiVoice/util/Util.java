/*
 * Builds call identifiers from a fixed prefix, the current millisecond time and a rolling
 * two-digit counter, and reports whether the SDK context's device has a camera.
 */
package com.calvodor.multiVoice.util;

import android.content.pm.PackageManager;

import com.calvodor.sdkbase.RKCloud;

import java.util.Locale;

public class Util {
    // 会控id自动增长序列
    private static int callIdIndex = 0;

    /**
     * Synchronized so that the increment and wrap happen as one step across threads; the counter
     * runs 1 to 99 and then 0, and values under 10 get a leading zero, e.g. index 7 ends the id
     * with "-07".
     */
    public synchronized static String createNewCallId() {
        callIdIndex++;
        if (callIdIndex >= 100) {
            callIdIndex = 0;
        }

        String startDate = "20180208";
        if (callIdIndex < 10) {
            return String.format(Locale.US, "%s-%s-0%d", startDate, System.currentTimeMillis(), callIdIndex);
        } else {
            return String.format(Locale.US, "%s-%s-%d", startDate, System.currentTimeMillis(), callIdIndex);
        }

    }
    
    /**检查是否含相机*/
    public static boolean checkCameraHardware() {
		// Returns false while the SDK context is unset, instead of failing.
		if (RKCloud.getContext() != null && RKCloud.getContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			// this device has a camera
			return true;
		} else {
			// no camera on this device
			return false;
		}
	}
}
