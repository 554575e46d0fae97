// Stand-in for the Xiaomi push SDK (not available here): no Xiaomi push service exists, so these
// do nothing and no token ever arrives.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
	public static void registerPush(Context context, String appId, String appKey) {
	}

	public static void unregisterPush(Context context) {
	}

	public static void pausePush(Context context, String category) {
	}

	public static void resumePush(Context context, String category) {
	}

	public static void clearNotification(Context context) {
	}
}
