/*
 * Represents a message receipt carrying a message id and a receipt value. parseNotifyMsg reads
 * them from id and value, and getJson writes them back under the same keys together with type MCS,
 * so a parsed receipt can be serialized with the same layout.
 */
package com.calvodor.chat.entity;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息回执
 * 
 *
 */
public class MCS extends ChatPushMsg {
    public static final String TYPE = "MCS";
	// 消息id
	public String msgSerialNum;
	// 回执值
	public String receiptValue ;
	
	@Override
	public String getType() {
		return TYPE;
	}
	
	public String getJson(){
        String json = "";
	    try {
	        JSONObject object = new JSONObject();
            object.put("id", msgSerialNum);
            object.put("type", TYPE);
            object.put("value", receiptValue);
            json = object.toString();
        } catch (JSONException e) {
            RKCloudLog.w(TYPE, "getJson--parse error, info=" + e.getMessage());
        }
        return json;
	}
	
	public static MCS parseNotifyMsg(JSONObject jsonObj) {
		MCS notifyMsg = new MCS();
		notifyMsg.msgSerialNum = getString(jsonObj, "id");
		notifyMsg.receiptValue = getString(jsonObj, "value");
		notifyMsg.sl = getSl(jsonObj);
		
		return notifyMsg;
	}
}
