package com.calvodor.sdkbase.util;

import android.content.Context;
import android.os.PowerManager;

/** Keeps the CPU awake while a request runs; each wake() is paired with a release(). */
public class WakeLockPhone {
	private final PowerManager.WakeLock mWakeLock;

	public WakeLockPhone(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rkcloud:request");
		mWakeLock.setReferenceCounted(true);
	}

	public void wake() {
		mWakeLock.acquire();
	}

	public void release() {
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}
}
