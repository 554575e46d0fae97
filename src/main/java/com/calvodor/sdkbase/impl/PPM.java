/*
 * A push message carrying a sender name, a timestamp and text content. parseNotifyMsg builds it
 * from JSON, and getJson writes it back out using the same keys.
 */
package com.calvodor.sdkbase.impl;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PPM extends PushMsg {
    public String sender;
    public long time;
    public String content;

    public static final String TYPE = "PPM";

    /**
     * Absent or unreadable keys give "" or 0 instead of an exception, through the PushMsg helpers.
     */
    public static PPM parseNotifyMsg(JSONObject obj) {

        PPM ppm = new PPM();
        ppm.time = getLong(obj, "time");
        ppm.sender = getString(obj, "srcname");
        ppm.content = getString(obj, "content");
        return ppm;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getJson() {
        JSONObject object = new JSONObject();
        try {
            // The type is always written as "PPM", so a message parsed from a "PPMC" payload
            // rebuilds as a PPM.
            object.put("type", TYPE);
            object.put("srcname", sender);
            object.put("time", time);
            object.put("content", content);
        } catch (JSONException e) {
            RKCloudLog.w(TYPE, "getJson--parse error, info=" + e.getMessage());
        }

        return object.toString();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(TYPE).append("[").append("sender=").append(sender)
                .append(", ").append("time=").append(time)
                .append(", ").append("content=").append(content).append("]");
        return sb.toString();
    }

}
