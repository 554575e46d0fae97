/*
 * Represents a message-read notice holding one message id. parseNotifyMsg reads id and sl from a
 * push; getJson builds an object with id and type MRD, returning an empty string and logging a
 * warning if a put fails.
 */
package com.calvodor.chat.entity;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息已读
 * 
 *
 */
public class MRD extends ChatPushMsg {
    public static final String TYPE = "MRD";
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
	
	public static MRD parseNotifyMsg(JSONObject jsonObj) {
		MRD notifyMsg = new MRD();
		notifyMsg.msgSerialNum = getString(jsonObj, "id");
		notifyMsg.sl = getSl(jsonObj);
		return notifyMsg;
	}
}
