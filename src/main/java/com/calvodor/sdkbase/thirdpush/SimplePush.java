/*
 * A ThirdPush whose every method does nothing; ThirdPartPushManager returns it when no vendor push
 * service applies, so callers never need a null check.
 */
package com.calvodor.sdkbase.thirdpush;

import android.content.Context;

public class SimplePush implements ThirdPartPushManager.ThirdPush {
    @Override
    public void requestToken() {

    }

    @Override
    public void stopPush(String tocken) {

    }

    @Override
    public void startPush() {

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
