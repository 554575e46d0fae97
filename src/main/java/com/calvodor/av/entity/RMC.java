/*
 * Models the RMC push message that the TYPE comment describes as the other side ringing. getJson
 * and parseNotifyMsg use the same keys: id, src, srcname, time and isvideo.
 */
package com.calvodor.av.entity;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

public class RMC extends AVPushMsg {
    public static final String TYPE = "RMC"; // 对方振铃

    public String callId = null;
    public String srcname = null;
    public String src = null;
    public long time = 0l;
    public boolean isVideoCall = false;

    @Override
    public String getJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("type", TYPE);
            object.put("srcname", srcname);
            object.put("src", src);
            object.put("id", callId);
            object.put("time", time);
            // The video flag is written as 1 or 0, the form parseNotifyMsg expects.
            object.put("isvideo", isVideoCall == true ? 1 : 0);

            return object.toString();
        } catch (JSONException e) {
            RKCloudLog.w(TYPE, "getJson--parse error, info=" + e.getMessage());
        }
        return "";
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public static AVPushMsg parseNotifyMsg(JSONObject jo) {
        RMC rmcMsg = new RMC();
        rmcMsg.callId = getString(jo, "id");
        rmcMsg.src = getString(jo, "src");
        rmcMsg.srcname = getString(jo, "srcname");
        rmcMsg.time = getLong(jo, "time");
        // Without an isvideo key the field keeps its default of false. Only the value 1 sets it to
        // true.
        if (jo.has("isvideo")) {
            rmcMsg.isVideoCall = getInt(jo, "isvideo") == 1;
        }

        return rmcMsg;
    }

}
