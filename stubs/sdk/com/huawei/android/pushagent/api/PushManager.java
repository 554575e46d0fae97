// Stand-in for the Huawei push SDK (not available here): no Huawei push service exists, so these
// do nothing and no token ever arrives.
package com.huawei.android.pushagent.api;

import android.content.Context;

public class PushManager {
	public static void requestToken(Context context) {
	}

	public static void enableReceiveNotifyMsg(Context context, boolean enable) {
	}

	public static void enableReceiveNormalMsg(Context context, boolean enable) {
	}
}
