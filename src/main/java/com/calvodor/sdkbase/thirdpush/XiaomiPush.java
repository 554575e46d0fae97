/*
 * Adapts the Xiaomi push client to the ThirdPush interface, using RKCloud's global context and the
 * app id and key given at construction.
 */
package com.calvodor.sdkbase.thirdpush;

import android.content.Context;

import com.calvodor.sdkbase.RKCloud;
import com.xiaomi.mipush.sdk.MiPushClient;

public class XiaomiPush implements ThirdPartPushManager.ThirdPush {
    private final String appId, appKey;

    public XiaomiPush(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    @Override
    public void requestToken() {
        MiPushClient.registerPush(RKCloud.getContext(), appId, appKey);
    }

    @Override
    public void stopPush(String tocken) {
        // Unregisters instead of pausing; pause() uses pausePush.
        MiPushClient.unregisterPush(RKCloud.getContext());
    }

    @Override
    public void startPush() {
        // Makes the same call as resume(), so starting and resuming behave the same here.
        MiPushClient.resumePush(RKCloud.getContext(), null);
    }

    @Override
    public void pause() {
        MiPushClient.pausePush(RKCloud.getContext(), null);
    }

    @Override
    public void resume() {
        MiPushClient.resumePush(RKCloud.getContext(), null);

    }

    @Override
    public void clearNotification(Context context) {
        MiPushClient.clearNotification(context);
    }
}
