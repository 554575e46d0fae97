/*
 * Builds file chat messages: outgoing ones from a local file whose existence and size are checked,
 * and incoming ones from the server's file id, name and size. The two public send builders differ
 * only in the forward flag handed to the shared private builder, which passes it on to the base
 * class's renaming of the file path. Unlike the audio and image builders, no content of the file
 * is read; only its length is used. Any failed check gives null.
 */
package com.calvodor.chat;

import android.text.TextUtils;

import com.calvodor.chat.util.ChatUtils;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.io.File;
import java.util.Locale;

/**
 * 文件消息
 */
public class FileMessage extends RKCloudChatBaseMessage {

    private static final String TAG = FileMessage.class.getSimpleName();
    /**
     * 消息类型
     */
    public static final String TYPE = "FILE";

    @Override
    public String getType() {
        return TYPE;
    }

    public long getFileId() {
        return mFileId;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getFileName() {
        return mFileName;
    }

    public long getFileSize() {
        return mFileSize;
    }

    /**
     * 创建一条待发送的文件消息
     *
     * @param chatId   Chat的ID
     * @param filePath 文件在本地的路径
     * @return
     */
    public static FileMessage buildMsg(String chatId, String filePath) {
        return buildMsg(chatId, filePath, false);
    }

    /**
     * 创建一条待转发的文件消息
     *
     * @param chatId   Chat的ID
     * @param filePath 文件在本地的路径
     * @return
     */
    public static FileMessage buildForwardMsg(String chatId, String filePath) {
        return buildMsg(chatId, filePath, true);
    }

    /**
     * 创建一条已接收的文件消息
     *
     * @param chatId       Chat的ID
     * @param sender       发送者
     * @param msgSerialNum 消息流水号
     * @param fileId       文件存储到服务器后的fileid
     * @param fileName     文件名
     * @param fileSize     文件大小，单位：字节
     * @param msgTime      消息时间
     * @return
     */
    public static FileMessage buildReceivedMsg(String chatId, String sender, String msgSerialNum, long fileId, String fileName,
                                               long fileSize, long msgTime) {

        // Received messages need a non-empty chatId, sender, serial number and file name; fileId
        // and fileSize are taken as they are, even zero or negative.
        if (TextUtils.isEmpty(chatId) || TextUtils.isEmpty(sender) || TextUtils.isEmpty(msgSerialNum) || TextUtils.isEmpty(fileName)) {
            RKCloudLog.d(TAG, "buildReceivedMsg--params are error.");
            return null;
        }

        FileMessage msgObj = new FileMessage();
        msgObj.mMsgSerialNum = msgSerialNum;
        // chatId is kept as received, not lower-cased.
        msgObj.mChatId = chatId;
        msgObj.mSender = sender;
        // A case-insensitive match against the current user name marks the message as sent and
        // read; a null user name never matches.
        if (sender.equalsIgnoreCase(RKCloud.getUserName())) { // 发出去的消息
            msgObj.mDirection = MSG_DIRECTION.SEND;
            msgObj.mStatus = MSG_STATUS.READED;
        } else {
            msgObj.mDirection = MSG_DIRECTION.RECEIVE;
            msgObj.mStatus = MSG_STATUS.RECEIVE_RECEIVED;
        }

        // Falls back to now, in seconds, when msgTime is zero or negative.
        msgObj.mMsgTime = msgTime > 0 ? msgTime : System.currentTimeMillis() / 1000;
        msgObj.mFileId = fileId;
        msgObj.mFileName = fileName;
        msgObj.mFileSize = fileSize;

        return msgObj;
    }

    private static FileMessage buildMsg(String chatId, String filePath, boolean isForward) {
        String username = RKCloud.getUserName();
        // chatId is limited to 50 characters; the user name becomes the sender, so it must not be
        // empty.
        if (TextUtils.isEmpty(chatId) || chatId.length() > 50 || TextUtils.isEmpty(filePath)
                || TextUtils.isEmpty(username)) {
            RKCloudLog.d(TAG, "buildMsg--params are error.");
            return null;
        }

        // 处理文件
        File file = new File(filePath);
        // A missing path, a directory or a zero-length file is rejected.
        if (!file.exists() || !file.isFile() || 0 == file.length()) {
            RKCloudLog.d(TAG, "buildMsg--media file is null or not exist, or not real file. ");
            return null;
        }

        // The limit is the same media size cap used by the audio and image builders.
        if (file.length() > RKCloud.getMediaMmsMaxSize()) {
            RKCloudLog.d(TAG, "buildMsg--media file's length beyond maximum value. ");
            return null;
        }

        FileMessage msgObj = new FileMessage();
        msgObj.mMsgSerialNum = ChatUtils.createMsgSerialNum();
        msgObj.mChatId = chatId.toLowerCase(Locale.US);
        msgObj.mDirection = MSG_DIRECTION.SEND;
        msgObj.mSender = username;
        msgObj.mStatus = MSG_STATUS.SEND_SENDING;
        msgObj.mMsgTime = System.currentTimeMillis() / 1000;
        msgObj.mCreatedTime = System.currentTimeMillis();
        // The size in bytes is read from the file at build time and recorded for sending.
        msgObj.mFileSize = file.length();

        msgObj.mFileName = ChatUtils.getFileName(filePath);
        // The serial number must exist before this call, because it is passed to the renaming
        // along with the forward flag and "files".
        msgObj.mFilePath = reNameSendMMSFileName(file, msgObj.mMsgSerialNum, isForward, "files");

        return msgObj;
    }
}
