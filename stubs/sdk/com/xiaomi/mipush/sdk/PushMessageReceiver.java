// Stand-in for the Xiaomi push SDK (not available here): only the members the SDK calls.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}

	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
	}
}
