/*
 * Receives Huawei push agent events: a delivered token is handed to the SDK core. A push message
 * is only logged as UTF-8 text, and then triggers a message fetch through the HTTP kit.
 */
package com.calvodor.sdkbase;

import android.content.Context;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;
import com.calvodor.sdkbase.impl.RKCloudImpl;

import java.io.UnsupportedEncodingException;

public class RKHuaweiPushReceiver extends PushEventReceiver{
	private static final String TAG = RKHuaweiPushReceiver.class.getSimpleName();
	
	public RKHuaweiPushReceiver() {
	}
	
	public void onToken(Context context, String token, Bundle extras) {
		RKCloudLog.i(TAG, "onToken token = " + token);
		RKCloudImpl.onReceiveToken(token);
	}
	
	@Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extra) {
        super.onEvent(context, event, extra);
		RKCloudLog.i(TAG, "----onEvent----");
    }
	
	public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
		try {
			String content = new String(msg, "UTF-8");
			RKCloudLog.i(TAG, "onPushMsg is called. msg = " + content);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
 		// Reached even when UTF-8 decoding throws, because the payload is only logged; the method
 		// then reports false in every case.
 		RKCloudImpl.rkCloudHttpKit.getMessage();
		return false;
	}
}
