/*
 * Models the RJC push message that ends a call through rejection or interruption, with cause
 * telling why. parseNotifyMsg and getJson use the same keys: id, src, srcname, time, cause and
 * dest.
 */
package com.calvodor.av.entity;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

public class RJC extends AVPushMsg {
    public static final String TYPE = "RJC"; // 通话被拒绝或中断

    /**
     * The causes are strings while the cause field is an int read by getInt, so a comparison needs
     * a conversion; for example, "255" parses to 255.
     */
    public static final String CAUSE_REJECT = "1"; // 对端拒接
    public static final String CAUSE_IN_CALL = "2"; // 对端正在通话中
    public static final String CAUSE_OTHER = "255"; // 对端其它设备已经处理

    public String callId = null;
    public String srcname = null;
    public String src = null;
    public long time = 0l;
    public int cause;
    public String destname = null;

    @Override
    public String getJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("type", TYPE);
            object.put("srcname", srcname);
            object.put("src", src);
            object.put("id", callId);
            object.put("time", time);
            object.put("cause", cause);
            object.put("dest", destname);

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
        RJC rjcMsg = new RJC();
        rjcMsg.callId = getString(jo, "id");
        rjcMsg.src = getString(jo, "src");
        rjcMsg.srcname = getString(jo, "srcname");
        rjcMsg.time = getLong(jo, "time");
        // A missing cause reads as 0, which matches none of the CAUSE_ constants.
        rjcMsg.cause = getInt(jo, "cause");
        rjcMsg.destname = getString(jo, "dest");

        return rjcMsg;
    }

}
