/*
 * Adapts the Huawei push agent to the ThirdPush interface and always uses the global context from
 * RKCloud. Token requests go to the agent, start and stop switch reception of both notification
 * and normal messages, and pause, resume and clearNotification do nothing.
 */
package com.calvodor.sdkbase.thirdpush;

import android.content.Context;

import com.huawei.android.pushagent.api.PushManager;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

public class HuaweiPush implements ThirdPartPushManager.ThirdPush {
    private String TAG = this.getClass().getSimpleName();

    private final String appId;

    public HuaweiPush(String appId) {
        this.appId = appId;
    }

    @Override
    public void requestToken() {
        RKCloudLog.i(TAG, "______________requestToken____________________________");

        PushManager.requestToken(RKCloud.getContext());
    }

    @Override
    public void stopPush(String tocken) {
        RKCloudLog.i(TAG, "stopPush tocken = " + tocken);
        PushManager.enableReceiveNotifyMsg(RKCloud.getContext(), false);
        PushManager.enableReceiveNormalMsg(RKCloud.getContext(), false);
    }

    @Override
    public void startPush() {
        RKCloudLog.i(TAG, "startPush");
        PushManager.enableReceiveNotifyMsg(RKCloud.getContext(), true);
        PushManager.enableReceiveNormalMsg(RKCloud.getContext(), true);
    }


    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void clearNotification(Context context) {

    }
}
