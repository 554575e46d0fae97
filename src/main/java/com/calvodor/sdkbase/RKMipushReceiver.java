/*
 * Handles Xiaomi push callbacks: tapping a notification launches the host app, and a received
 * message triggers a message fetch through the HTTP kit. A register result passes its first
 * command argument to the SDK core, or null when registration failed.
 */
package com.calvodor.sdkbase;

import android.content.Context;
import android.content.Intent;

import com.calvodor.sdkbase.impl.RKCloudImpl;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

public class RKMipushReceiver extends PushMessageReceiver{
	private String TAG = getClass().getSimpleName();
	@Override  
	public void onNotificationMessageClicked(Context context,  
			MiPushMessage message) {  
		super.onNotificationMessageClicked(context, message);  
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver
		// context rather than from an activity.
		Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());  
		LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		context.startActivity(LaunchIntent);  
	}
	
	// 收到小米推送消息时拉取消息
	public void onReceiveMessage(Context context, MiPushMessage miPushMessage) {
		RKCloudLog.i(TAG, "onReceiveMessage is called. " + miPushMessage.toString());
		RKCloudImpl.rkCloudHttpKit.getMessage();
	}
	
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
		String command = message.getCommand();
		if ("register".equals(command)) {
			List<String> arguments = message.getCommandArguments();
			// The first command argument is taken as the token; a missing or empty argument list
			// gives null.
			String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);

			// A result code of 0 means success; any other code clears the token by passing null.
			if (message.getResultCode() == 0L) {
				RKCloudImpl.onReceiveToken(cmdArg1);
			} else {
				RKCloudImpl.onReceiveToken(null);
			}
		}

	}

}
