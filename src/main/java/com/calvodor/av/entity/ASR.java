/*
 * Models the ASR push message, which the TYPE comment describes as the other side not replying.
 * parseNotifyMsg builds it from JSON and getJson writes it back out under the same keys.
 */
package com.calvodor.av.entity;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ASR extends AVPushMsg {
    public static final String TYPE = "ASR"; // 对方未回复

    public String callId = null;
    public String srcname = null;
    public long time = 0l;
    public String destname = null;

    @Override
    public String getJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("type", TYPE);
            object.put("srcname", srcname);
            object.put("id", callId);
            object.put("time", time);
            // The keys match those read by parseNotifyMsg. JSONObject.put drops a key whose value
            // is null, and parsing reads that missing key back as an empty string.
            object.put("dest", destname);

            return object.toString();
        } catch (JSONException e) {
            RKCloudLog.w(TYPE, "getJson--parse error, info=" + e.getMessage());
        }
        // Reached only after a JSONException, so callers get an empty string rather than null.
        return "";
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Missing keys come back as "" or 0 through the AVPushMsg helpers, so this never returns null.
     */
    public static AVPushMsg parseNotifyMsg(JSONObject jo) {
        ASR asrMsg = new ASR();
        asrMsg.callId = getString(jo, "id");
        asrMsg.srcname = getString(jo, "srcname");
        asrMsg.time = getLong(jo, "time");
        asrMsg.destname = getString(jo, "dest");

        return asrMsg;
    }

}
