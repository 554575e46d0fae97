/*
 * Base class for the call-signalling push messages. build reads the "type" field of a JSON string
 * and hands the object to the matching subclass parser: NCR, RJC, RMC or ASR. The package-private
 * getters read fields with defaults instead of throwing. Subclasses supply getType and getJson for
 * the opposite direction.
 */
package com.calvodor.av.entity;

import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AVPushMsg {
    private static final String TAG = AVPushMsg.class.getSimpleName();

    public abstract String getType();

    public abstract String getJson();

    public static AVPushMsg build(String msgContent) {
        // Null or empty content returns null before any JSON parsing.
        if (TextUtils.isEmpty(msgContent)) {
            return null;
        }

        AVPushMsg avMsg = null;
        try {
            JSONObject jo = new JSONObject(msgContent);
            // A missing "type" key makes getString throw, which lands in the catch and yields
            // null. An unknown type also leaves avMsg null.
            String type = jo.getString("type");
            if (NCR.TYPE.equals(type)) {
                avMsg = NCR.parseNotifyMsg(jo);
            } else if (RJC.TYPE.equals(type)) {
                avMsg = RJC.parseNotifyMsg(jo);
            } else if (RMC.TYPE.equals(type)) {
                avMsg = RMC.parseNotifyMsg(jo);
            } else if (ASR.TYPE.equals(type)) {
                avMsg = ASR.parseNotifyMsg(jo);
            }
        } catch (Exception e) {
            RKCloudLog.e(TAG, "build -- error info=" + e.getMessage(), e);
            avMsg = null;
        }

        return avMsg;
    }

    static String getString(JSONObject jo, String key) {
        try {
            // An absent key gives an empty string. The JSONException branch covers values that
            // getString cannot return.
            return jo.has(key) ? jo.getString(key) : "";
        } catch (JSONException e) {
            RKCloudLog.w(TAG, "getString -- not find key =" + key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    static int getInt(JSONObject jo, String key) {
        try {
            // A value that cannot be read as an int, such as "abc", throws and falls through to 0,
            // just like a missing key.
            return jo.has(key) ? jo.getInt(key) : 0;
        } catch (JSONException e) {
            RKCloudLog.w(TAG, "getInt -- not find key =" + key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    static long getLong(JSONObject jo, String key) {
        try {
            // Same default rule as getInt: a missing or unreadable value gives 0.
            return jo.has(key) ? jo.getLong(key) : 0;
        } catch (JSONException e) {
            RKCloudLog.w(TAG, "getLong -- not find key =" + key);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

}
