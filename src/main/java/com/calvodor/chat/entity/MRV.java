/*
 * Represents a message notice holding one message id, with the same shape as MRD but type MRV.
 * parseNotifyMsg reads id and sl; getJson writes id and type, returning an empty string after
 * logging a warning if a put fails.
 */
package com.calvodor.chat.entity;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息通知
 * 
 *
 */
public class MRV extends ChatPushMsg {
    public static final String TYPE = "MRV";
	// 消息id
	public String msgSerialNum;
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	public String getJson()
	{
	    String json = "";
        try {
            JSONObject object = new JSONObject();
            // The id key matches the one parseNotifyMsg reads, so parsed and built notices share a
            // layout.
            object.put("id", msgSerialNum);
            object.put("type", TYPE);
            json = object.toString();
        } catch (JSONException e) {
            RKCloudLog.w(TYPE, "getJson--parse error, info=" + e.getMessage());
        }
        return json;
	}
	
	public static MRV parseNotifyMsg(JSONObject jsonObj) {
		MRV notifyMsg = new MRV();
		notifyMsg.msgSerialNum = getString(jsonObj, "id");
		notifyMsg.sl = getSl(jsonObj);
		
		return notifyMsg;
	}
}
