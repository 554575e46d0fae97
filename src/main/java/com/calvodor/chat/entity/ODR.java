/*
 * Represents the push that turns burn-after-reading on or off for a conversation, carrying only a
 * chat id. parseNotifyMsg reads it from chatid, and getJson writes it back under chatid with type
 * ODR, returning an empty string after a logged warning if a put fails.
 */
package com.calvodor.chat.entity;

import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开启或关闭阅后即焚功能的消息
 */
public class ODR extends ChatPushMsg {
    public static final String TYPE = "ODR";
    // 会话id
    public String chatId;

    @Override
    public String getType() {
        return TYPE;
    }

    public String getJson() {
        String json = "";
        try {
            JSONObject object = new JSONObject();
            object.put("chatid", chatId);
            object.put("type", TYPE);
            json = object.toString();
        } catch (JSONException e) {
            RKCloudLog.w(TYPE, "getJson--parse error, info=" + e.getMessage());
        }
        return json;
    }

    public static ODR parseNotifyMsg(JSONObject jsonObj) {
        ODR notifyMsg = new ODR();
        // This assigns the chatId declared in ODR, which hides the inherited one; build sets no
        // chatId for this type.
        notifyMsg.chatId = getString(jsonObj, "chatid");
        notifyMsg.sl = getSl(jsonObj);

        return notifyMsg;
    }
}
