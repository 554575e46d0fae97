/*
 * Picks the vendor push implementation for the current device. Credentials live in static fields
 * and must be set before getPush is called. getPush builds a new instance on each call, based on
 * Build.MANUFACTURER.
 */
package com.calvodor.sdkbase.thirdpush;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

public class ThirdPartPushManager {
    private static String xiaomiAppId, xiaomiAppKey;
    private static String huaweiAppId;

    public static void setMiPushAppIdAndAppKey(String appId, String appKey) {
        xiaomiAppId = appId;
        xiaomiAppKey = appKey;
    }

    public static void setHuaweiAppId(String appId) {
        huaweiAppId = appId;
    }

    public static ThirdPush getPush() {
        // Lowercasing with Locale.US keeps the comparison independent of the device locale; for
        // example, "Xiaomi " becomes "xiaomi".
        String mf = Build.MANUFACTURER.toLowerCase(Locale.US).trim();
        // Returned for other manufacturers, and for Xiaomi or Huawei devices whose credentials
        // were not set.
        ThirdPush thirdPush = new SimplePush();
        if ("xiaomi".equals(mf)) {
            if (!TextUtils.isEmpty(xiaomiAppId) && !TextUtils.isEmpty(xiaomiAppKey)) {
                thirdPush = new XiaomiPush(xiaomiAppId, xiaomiAppKey);
            }
        } else if ("huawei".equals(mf)) {
            if (!TextUtils.isEmpty(huaweiAppId)) {
                thirdPush = new HuaweiPush(huaweiAppId);
            }
        }
        return thirdPush;
    }

    public interface ThirdPush {
        void requestToken();

        void stopPush(String tocken);

        void startPush();

        void pause();

        void resume();

        void clearNotification(Context context);
    }
}
