/*
 * Models the NCR push message that the TYPE comment calls dialing a call. parseNotifyMsg fills in
 * the incoming call's relay host and ports, ICE server and credentials, SDP, video flag and
 * destination. getJson writes only type, srcname, src, rs, id, isvideo and time, so the ports,
 * sdp, auth fields, ice and dest do not survive a round trip through JSON.
 */
package com.calvodor.av.entity;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

public class NCR extends AVPushMsg {
    public static final String TYPE = "NCR"; // 拨打通话

    public String destname = null;
    public String srcname = null;
    public String src = null;
    public String rs = null;
    public String callId = null;
    public String rsTcpPort;
    public String rsTlsPort;
    public String rsWssPort;
    public String sdp;
    public String authName;
    public String authPwd;
    public String iceServer;

    public boolean isVideoCall = false;
    public long time = 0l;

    @Override
    public String getJson() {
        try {
            JSONObject object = new JSONObject();
            object.put("type", TYPE);
            object.put("srcname", srcname);
            object.put("src", src);
            object.put("rs", rs);
            object.put("id", callId);
            // isvideo travels as 1 or 0, matching the equals-1 test in parseNotifyMsg.
            object.put("isvideo", isVideoCall == true ? 1 : 0);
            object.put("time", time);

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
        NCR ncrMsg = new NCR();
        ncrMsg.srcname = getString(jo, "srcname");
        ncrMsg.src = getString(jo, "src");
        ncrMsg.rs = getString(jo, "rs");
        ncrMsg.callId = getString(jo, "id");
        ncrMsg.authName = getString(jo, "authnm");
        ncrMsg.iceServer = getString(jo, "ice");
        ncrMsg.authPwd = getString(jo, "authpwd");
        // Only the value 1 marks a video call. A missing key reads as 0, and any other number,
        // such as 2, is treated as audio.
        ncrMsg.isVideoCall = getInt(jo, "isvideo") == 1;
        ncrMsg.time = getLong(jo, "time");

        // The relay ports stay strings, taken under the short keys tcp, tls and wss. A missing one
        // becomes an empty string.
        ncrMsg.rsTcpPort = getString(jo, "tcp");
        ncrMsg.rsTlsPort = getString(jo, "tls");
        ncrMsg.rsWssPort = getString(jo, "wss");
        ncrMsg.sdp = getString(jo, "sdp");
        ncrMsg.destname = getString(jo, "dest");
        return ncrMsg;
    }
}
