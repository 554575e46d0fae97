/*
 * Reads and writes SDK settings in the private preferences file "rkcloud_sdk_config"; every write
 * commits synchronously, so it is stored before the call returns.
 */
package com.calvodor.sdkbase.util;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's settings, kept in one preferences file. */
public class CommonConfig {
	private final SharedPreferences mPrefs;

	public CommonConfig(Context context) {
		mPrefs = context.getSharedPreferences("rkcloud_sdk_config", Context.MODE_PRIVATE);
	}

	public String getString(String key, String defValue) {
		return mPrefs.getString(key, defValue);
	}

	/**
	 * A key written as a String makes getLong throw ClassCastException, so each key must keep one
	 * type.
	 */
	public long getLong(String key, long defValue) {
		return mPrefs.getLong(key, defValue);
	}

	public void put(String key, String value) {
		mPrefs.edit().putString(key, value).commit();
	}

	public void put(String key, long value) {
		mPrefs.edit().putLong(key, value).commit();
	}

	public void remove(String key) {
		mPrefs.edit().remove(key).commit();
	}
}
