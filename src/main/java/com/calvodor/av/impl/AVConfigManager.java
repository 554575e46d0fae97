/*
 * Keeps per-account audio/video settings in a private SharedPreferences file whose name is a fixed
 * prefix followed by the account, so each account reads and writes only its own values. The public
 * ring getters and setters are the entry points. Setters turn an empty or null name into a key
 * removal and otherwise store the string. Both go through private typed put and get helpers that
 * commit synchronously.
 */
package com.calvodor.av.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Set;

/**
 * 类AVConfigManager.java的实现描述：配置管理
 */
class AVConfigManager {
    // 各项配置存储文件前缀
    private final static String CONFIG_FILE_PREFIX = "rkcloud_avsdk_";

    private final static String PLAY_OUTCALL_RING = "play_outcall_ring";
    private final static String PLAY_INCALL_RING = "play_incall_ring";
    // 操作句柄
    private SharedPreferences mSp = null;

    // 针对不同的账号，创建不同的配置文件
    AVConfigManager(Context context, String account) {
        // Locale.US keeps the file name the same on every device locale. For example, account
        // "alice" gives the prefix immediately followed by "alice", and a null account gives the
        // prefix followed by "null".
        String currSPName = String.format(Locale.US, "%s%s", CONFIG_FILE_PREFIX, account);
        mSp = context.getSharedPreferences(currSPName, Context.MODE_PRIVATE);

    }

    public String getOutCallRing() {
        // Returns null when no ring name is stored, which includes after an empty or null name was
        // set.
        return mSp.getString(PLAY_OUTCALL_RING, null);
    }

    public void setOutCallRing(String ringName) {
        // An empty or null name removes the key instead of storing "", so the getter then yields
        // null rather than an empty string.
        if (TextUtils.isEmpty(ringName)) {
            remove(PLAY_OUTCALL_RING);
        } else {
            put(PLAY_OUTCALL_RING, ringName);
        }
    }

    public String getInCallRing() {
        return getString(PLAY_INCALL_RING, null);
    }

    public void setInCallRing(String ringName) {
        if (TextUtils.isEmpty(ringName)) {
            remove(PLAY_INCALL_RING);
        } else {
            put(PLAY_INCALL_RING, ringName);
        }
    }

    /**
     * 清空所有数据
     */
    private void clear() {
        mSp.edit().clear().commit();
    }

    /**
     * 删除一条数据
     *
     * @param key
     */
    private void remove(String key) {
        // commit() writes to disk before returning; its boolean result is dropped here.
        mSp.edit().remove(key).commit();
    }

    /**
     * 删除所有自定义的数据
     */
    private void removeAll() {
        // Each key gets its own editor and commit, so there is one write per stored entry.
        Set<String> keys = mSp.getAll().keySet();
        for (String key : keys) {
            mSp.edit().remove(key).commit();
        }
    }

    /**
     * 将指定值放入文件存硬盘中
     *
     * @param key
     * @param value
     * @return true 操作成功；false 操作失败
     */
    private boolean put(String key, boolean value) {
        // commit() blocks until the write finishes and returns false if it failed, which becomes
        // this method's result.
        return mSp.edit().putBoolean(key, value).commit();
    }

    private boolean put(String key, int value) {
        return mSp.edit().putInt(key, value).commit();
    }

    private boolean put(String key, long value) {
        return mSp.edit().putLong(key, value).commit();
    }

    private boolean put(String key, float value) {
        return mSp.edit().putFloat(key, value).commit();
    }

    private boolean put(String key, String value) {
        return mSp.edit().putString(key, value).commit();
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return mSp.getBoolean(key, defaultValue);
    }

    private int getInt(String key, int defaultValue) {
        return mSp.getInt(key, defaultValue);
    }

    private long getLong(String key, long defaultValue) {
        return mSp.getLong(key, defaultValue);
    }

    private float getFloat(String key, float defaultValue) {
        return mSp.getFloat(key, defaultValue);
    }

    private String getString(String key, String defaultValue) {
        return mSp.getString(key, defaultValue);
    }
}
