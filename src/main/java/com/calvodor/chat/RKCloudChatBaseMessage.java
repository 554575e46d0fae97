package com.calvodor.chat;

import com.calvodor.chat.impl.RKCloudChatMessageManagerImpl;
import com.calvodor.chat.impl.RKinnerBaseMessage;
import com.calvodor.sdkbase.RKCloudLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 消息的基类. The fields are the columns of a message row; -1 and empty values mean "not set".
 */
public abstract class RKCloudChatBaseMessage extends RKinnerBaseMessage {
	private static final String TAG = RKCloudChatBaseMessage.class.getSimpleName();

	/** 消息状态, stored by name. */
	public enum MSG_STATUS {
		/** 发送中 */
		SEND_SENDING,
		/** 已发送 */
		SEND_SENDED,
		/** 发送失败 */
		SEND_FAILED,
		/** 已收到（未读），或对端已送达 */
		RECEIVE_RECEIVED,
		/** 已读 */
		READED,
		/** 下载中 */
		DOWNLOADING,
		/** 下载失败 */
		DOWNLOAD_FAILED,
		/** 已撤回 */
		MESSAGE_REVOKE
	}

	/** 消息方向, stored by name. */
	public enum MSG_DIRECTION {
		SEND, RECEIVE
	}

	public long mId = -1;
	public String mMsgSerialNum;
	public String mChatId;
	public String mChatType;
	public MSG_DIRECTION mDirection;
	public String mSender;
	public MSG_STATUS mStatus;
	/** 消息时间，单位秒 */
	public long mMsgTime = -1;
	/** 创建时间，单位毫秒 */
	public long mCreatedTime = -1;
	public String mContent;
	public String mExtension;
	public long mFileId;
	public String mFileName;
	public String mFilePath;
	public long mFileSize;
	public String mThumbPath;
	public int mDuration;
	public int mImageWidth;
	public int mImageHeight;
	public String mMsgSummary;
	public String mCustomReceipt;
	public String mAtUser;
	public boolean mIsDraft;
	/** 1: pulled from the server's history */
	public int mIsHistory;

	public abstract String getType();

	public String getChatId() {
		return mChatId;
	}

	public String getMsgSerialNum() {
		return mMsgSerialNum;
	}

	public long getMsgTime() {
		return mMsgTime;
	}

	public MSG_STATUS getStatus() {
		return mStatus;
	}

	public String getExtension() {
		return mExtension;
	}

	public String getmMsgSummary() {
		return mMsgSummary;
	}

	public String getCustomReceipt() {
		return mCustomReceipt;
	}

	/**
	 * Keeps the file to send under the account's folder, <root><subDir>/<serial>_<name>: a forward
	 * copies it, a new send moves it when it can and copies it otherwise. Returns the kept path.
	 */
	protected static String reNameSendMMSFileName(File file, String msgSerialNum, boolean isForward, String subDir) {
		File dir = new File(RKCloudChatMessageManagerImpl.getInstance().getUserRootDir(), subDir);
		if (!dir.exists() && !dir.mkdirs()) {
			return file.getAbsolutePath();
		}
		File target = new File(dir, msgSerialNum + "_" + file.getName());
		if (!isForward && file.renameTo(target)) {
			return target.getAbsolutePath();
		}
		try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return target.getAbsolutePath();
		} catch (IOException e) {
			RKCloudLog.w(TAG, "reNameSendMMSFileName--info=" + e.getMessage());
			return file.getAbsolutePath();
		}
	}
}
