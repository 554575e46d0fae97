// Stand-in for the Huawei push SDK (not available here): only the members the SDK calls.
package com.huawei.android.pushagent.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;

public class PushEventReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}

	public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
	}
}
