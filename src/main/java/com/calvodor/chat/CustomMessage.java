/*
 * Builds custom-format chat messages that carry a caller-supplied string instead of a file: an
 * outgoing one with a fresh serial number in the sending state, or an incoming one from fields
 * received elsewhere. Both return null when their checks fail.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.Locale;

/**
 * 自定义格式消息
 *
 */
public class CustomMessage extends RKCloudChatBaseMessage {

    private static final String TAG = CustomMessage.class.getSimpleName();
    /**
     * 消息类型
     */
    public static final String TYPE = "CUSTOM";

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * 创建一条待发送的自定义格式消息
     *
     * @param chatId  Chat的ID
     * @param content 待发送的自定义格式内容
     * @return
     */
    public static CustomMessage buildMsg(String chatId, String content) {
        String username = RKCloud.getUserName();
        // Outgoing content is limited to 1024 characters and chatId to 50; String.length counts
        // UTF-16 chars, not bytes.
        if (TextUtils.isEmpty(chatId) || chatId.length() > 50 || TextUtils.isEmpty(content)
                || content.length() > 1024 || TextUtils.isEmpty(username)) {
            RKCloudLog.d(TAG, "buildMsg--params are error.");
            return null;
        }

        CustomMessage msgObj = new CustomMessage();
        // The serial number comes from ChatUtils rather than the caller, unlike the received path,
        // which keeps the given one.
        msgObj.mMsgSerialNum = ChatUtils.createMsgSerialNum();
        msgObj.mChatId = chatId.toLowerCase(Locale.US);
        msgObj.mDirection = MSG_DIRECTION.SEND;
        msgObj.mSender = username;
        msgObj.mStatus = MSG_STATUS.SEND_SENDING;
        msgObj.mMsgTime = System.currentTimeMillis() / 1000;
        msgObj.mCreatedTime = System.currentTimeMillis();

        msgObj.mContent = content;

        return msgObj;
    }

    /**
     * 创建一条已接收的自定义格式消息
     *
     * @param chatId
     *            Chat的ID
     * @param sender
     *            发送者
     * @param msgSerialNum
     *            消息流水号
     * @param content
     *            已接收的自定义格式内容
     * @param msgTime
     *            消息时间
     * @return
     */
    public static CustomMessage buildReceivedMsg(String chatId, String sender, String msgSerialNum, String content, long msgTime) {
        // The received path checks only for empty strings: no length limits apply, and msgTime may
        // be zero.
        if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(sender) || TextUtils.isEmpty(msgSerialNum) || TextUtils.isEmpty(content)) {
            RKCloudLog.d(TAG, "buildReceivedMsg--params are error.");
            return null;
        }

        CustomMessage msgObj = new CustomMessage();
        msgObj.mMsgSerialNum = msgSerialNum;
        // chatId is stored exactly as given, without the lower-casing done when sending.
        msgObj.mChatId = chatId;
        msgObj.mSender = sender;
        // Own messages, matched case-insensitively against the current user name, are marked sent
        // and read; all others are marked received.
        if (sender.equalsIgnoreCase(RKCloud.getUserName())) { // 发出去的消息
            msgObj.mDirection = MSG_DIRECTION.SEND;
            msgObj.mStatus = MSG_STATUS.READED;
        } else {
            msgObj.mDirection = MSG_DIRECTION.RECEIVE;
            msgObj.mStatus = MSG_STATUS.RECEIVE_RECEIVED;
        }

        // A non-positive msgTime is replaced by the current time in seconds.
        msgObj.mMsgTime = msgTime > 0 ? msgTime : System.currentTimeMillis() / 1000;

        msgObj.mContent = content;

        return msgObj;
    }
}
