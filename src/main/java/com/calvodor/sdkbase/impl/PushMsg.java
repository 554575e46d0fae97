/*
 * Base type for push messages, plus the factory that turns a JSON string into one. build()
 * dispatches on the "type" field to a subclass parser. The static helpers let those parsers read
 * optional fields with default values instead of exceptions.
 */
package com.calvodor.sdkbase.impl;

import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONObject;

public abstract class PushMsg {
    private static final String TAG = PushMsg.class.getSimpleName();

    public abstract String getType();

    public abstract String getJson();

    /**
     * Returns null for an empty string, for JSON that fails to parse or has no "type" (both caught
     * below), and for an unknown type; "PPM" and "PPMC" both produce a PPM.
     */
    public static PushMsg build(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }

        try {
            JSONObject obj = new JSONObject(jsonStr);
            String type = obj.getString("type");

            if (PPM.TYPE.equals(type)) {
                return PPM.parseNotifyMsg(obj);
            } else if ("PPMC".equals(type)) {
                return PPM.parseNotifyMsg(obj);
            } else {
                RKCloudLog.w(TAG, "unKnow message = " + jsonStr);
            }
        } catch (Exception e) {
            RKCloudLog.e(TAG, "build -- error info=" + e.getMessage(), e);
        }

        return null;
    }

    /**
     * A missing key gives "" here, and 0 or 0L in the helpers below; a key that is present but
     * unreadable also gives the default and is logged.
     */
    static String getString(JSONObject obj, String key) {
        String ret = "";
        try {
            if (obj.has(key)) {
                ret = obj.getString(key);
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "getString -- not find key =" + key);
        }
        return ret;
    }

    static int getInt(JSONObject obj, String key) {
        int ret = 0;
        try {
            if (obj.has(key)) {
                ret = obj.getInt(key);
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "getInt -- not find key =" + key);
        }
        return ret;
    }

    static long getLong(JSONObject obj, String key) {
        long ret = 0L;
        try {
            if (obj.has(key)) {
                ret = obj.getLong(key);
            }
        } catch (Exception e) {
            RKCloudLog.w(TAG, "getLong -- not find key =" + key);
        }
        return ret;
    }

}
