// Stand-in for the Huawei push SDK (not available here): only the members the SDK calls.
package com.huawei.android.pushagent;

public class PushReceiver {
	public enum Event {
		NOTIFICATION_OPENED, NOTIFICATION_CLICK_BTN, PLUGINRSP
	}
}
