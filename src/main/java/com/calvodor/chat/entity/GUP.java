/*
 * Carries a group upgrade push that holds only the group id. parseNotifyMsg throws
 * IllegalArgumentException for an absent or empty group before reading sl; build catches that and
 * returns null, and otherwise sets chatId to the same group value.
 */
package com.calvodor.chat.entity;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 群升级
 */
public class GUP extends ChatPushMsg {
    public static final String TYPE = "GUP";
    // 群id
    public String groupId;

    public static GUP parseNotifyMsg(JSONObject jsonObject) {
        GUP notifyMsg = new GUP();

        notifyMsg.groupId = getString(jsonObject, "group");

        if (TextUtils.isEmpty(notifyMsg.groupId)) {
            throw new IllegalArgumentException("group id was null.");
        }

        notifyMsg.sl = getSl(jsonObject);

        return notifyMsg;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(TYPE).append("[");

        // groupId is the only field printed.
        buffer.append("groupId=").append(groupId);

        return buffer.append("]").toString();
    }
}
