package com.calvodor.chat.impl;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.calvodor.chat.AudioMessage;
import com.calvodor.chat.CustomMessage;
import com.calvodor.chat.FileMessage;
import com.calvodor.chat.GroupChat;
import com.calvodor.chat.ImageMessage;
import com.calvodor.chat.LocalMessage;
import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;
import com.calvodor.chat.RKCloudChatBaseMessage.MSG_STATUS;
import com.calvodor.chat.RKCloudChatMessageManager;
import com.calvodor.chat.SingleChat;
import com.calvodor.chat.TextMessage;
import com.calvodor.chat.TipMessage;
import com.calvodor.chat.VideoMessage;
import com.calvodor.chat.entity.GMG;
import com.calvodor.chat.entity.MMS;
import com.calvodor.chat.interfaces.RKCloudChatContactCallBack;
import com.calvodor.chat.interfaces.RKCloudChatGroupCallBack;
import com.calvodor.chat.interfaces.RKCloudChatReceivedMsgCallBack;
import com.calvodor.chat.interfaces.RKCloudChatRequestCallBack;
import com.calvodor.chat.interfaces.RKCloudChatResult;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudErrorCode;
import com.calvodor.sdkbase.RKCloudLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chat manager. On first use by a logged-in account it opens the account's database, takes
 * the chat pushes (MessageReceiverProcess) and starts the offline request queue (HttpCacheSend).
 */
public class RKCloudChatMessageManagerImpl extends RKCloudChatMessageManager {
	private static final String TAG = RKCloudChatMessageManagerImpl.class.getSimpleName();
	/** 文本消息的最大长度 */
	private static final int TEXT_MAX_LENGTH = 1024;
	/** 扩展信息的最大长度 */
	private static final int EXTENSION_MAX_LENGTH = 1024;

	private static RKCloudChatMessageManagerImpl mInstance;
	/** Groups whose information is to be synchronised after a batch of pushes. */
	static List<String> mRecordGroupIds = new CopyOnWriteArrayList<String>();

	RKCloudChatReceivedMsgCallBack mReceivedMsgListener;
	RKCloudChatGroupCallBack mGroupListener;
	RKCloudChatContactCallBack mContactListener;
	/** Messages whose thumbnail is being fetched, by serial. */
	final Map<String, RKCloudChatBaseMessage> mDownThumbMsgs = new ConcurrentHashMap<String, RKCloudChatBaseMessage>();

	private final Context mContext;
	private final String mAccount;
	private final ChatDao mChatDao;
	private final HttpCacheSend mHttpCacheSend = new HttpCacheSend();

	private RKCloudChatMessageManagerImpl(Context context, String account) {
		mContext = context;
		mAccount = account;
		mChatDao = new ChatDao(context);
		mChatDao.openDB(String.format(Locale.US, "rkcloud_chat_%s.db", account));
		RKCloud.setMessageCallBack(1, new MessageReceiverProcess(this, mChatDao));
		mHttpCacheSend.start(mChatDao.getSQLiteDatabase());
	}

	/** The manager of the logged-in account, made anew when another account logs in. */
	public static synchronized RKCloudChatMessageManagerImpl getInstance() {
		String account = RKCloud.getUserName();
		if (mInstance == null || (!TextUtils.isEmpty(account) && !account.equalsIgnoreCase(mInstance.mAccount))) {
			if (mInstance != null) {
				mInstance.unInit();
			}
			mInstance = new RKCloudChatMessageManagerImpl(RKCloud.getContext(), account);
		}
		return mInstance;
	}

	/** Stops the request queue and the pushes; the next getInstance opens the database again. */
	public static synchronized void release() {
		if (mInstance != null) {
			mInstance.unInit();
			mInstance = null;
		}
	}

	private void unInit() {
		mHttpCacheSend.stop();
		RKCloud.setMessageCallBack(1, null);
		mRecordGroupIds.clear();
	}

	/** The account's folder for message files, ending with a separator. */
	public String getUserRootDir() {
		File dir = new File(mContext.getFilesDir(), "rkcloud/" + mAccount.toLowerCase(Locale.US));
		return dir.getAbsolutePath() + File.separator;
	}

	boolean isBaseSDKInit() {
		return RKCloud.isSDKInitSuccess();
	}

	private static void failed(RKCloudChatRequestCallBack callBack, int code) {
		if (callBack != null) {
			callBack.onFailed(code, null);
		}
	}

	// ----------------------------------------------------------------- callbacks and limits

	@Override
	public void registerRKCloudChatReceivedMsgCallBack(RKCloudChatReceivedMsgCallBack callback) {
		mReceivedMsgListener = callback;
	}

	@Override
	public void registerRKCloudChatGroupCallBack(RKCloudChatGroupCallBack callback) {
		mGroupListener = callback;
	}

	@Override
	public void registerRKCloudContactCallBack(RKCloudChatContactCallBack callback) {
		mContactListener = callback;
	}

	@Override
	public long getMediaMmsMaxSize() {
		return RKCloud.getMediaMmsMaxSize();
	}

	@Override
	public int getTextMaxLength() {
		return TEXT_MAX_LENGTH;
	}

	@Override
	public int getExtensionMaxLength() {
		return EXTENSION_MAX_LENGTH;
	}

	@Override
	public int getAudioMaxDuration() {
		return RKCloud.getAudioMmsMaxDuration();
	}

	@Override
	public int getVideoMaxDuration() {
		return RKCloud.getVideoMmsMaxDuration();
	}

	@Override
	public int getMaxNumOfCreateGroups() {
		return RKCloud.getMaxNumOfCreateGroups();
	}

	@Override
	public int getMaxNumOfGroupUsers() {
		return RKCloud.getMaxNumOfGroupUsers();
	}

	// ----------------------------------------------------------------- local chats

	/**
	 * Deletes the files of the chats' messages (all chats, or those that are not top) and then
	 * the chats.
	 */
	@Override
	public long clearChatsAndMsgs(boolean reverseTopChat) {
		if (!reverseTopChat) {
			for (RKCloudChatBaseChat chat : mChatDao.queryAllChats()) {
				deleteFiles(mChatDao.queryResFiles(chat.mChatId));
			}
			return mChatDao.clearChatsDataOfUser();
		}
		long count = 0;
		for (RKCloudChatBaseChat chat : mChatDao.queryAllChats()) {
			if (chat.mIsTop != 1) {
				count += deleteChat(chat.mChatId, true);
			}
		}
		return count;
	}

	@Override
	public int getAllUnReadMsgsCount() {
		return mChatDao.queryAllUnReadCount();
	}

	@Override
	public List<RKCloudChatBaseChat> queryAllChats() {
		return mChatDao.queryAllChats();
	}

	@Override
	public List<RKCloudChatBaseChat> queryAllGroups() {
		return mChatDao.queryAllGroupsInfo(mAccount, 0);
	}

	@Override
	public List<RKCloudChatBaseChat> queryAllMyCreatedGroups() {
		return mChatDao.queryAllGroupsInfo(mAccount, 1);
	}

	@Override
	public List<RKCloudChatBaseChat> queryAllMyAttendedGroups() {
		return mChatDao.queryAllGroupsInfo(mAccount, 2);
	}

	@Override
	public RKCloudChatBaseChat queryChat(String chatId) {
		return mChatDao.queryChatBaseInfo(chatId);
	}

	@Override
	public long setChatIsTop(String chatId, boolean istop) {
		ContentValues cv = new ContentValues();
		cv.put("is_top", istop ? 1 : 0);
		cv.put("set_top_time", istop ? System.currentTimeMillis() : 0);
		return mChatDao.updateChatInfo(chatId, cv);
	}

	@Override
	public long setRemindStatusInChat(String chatId, boolean isRemind) {
		ContentValues cv = new ContentValues();
		cv.put("remind_status", isRemind ? 1 : 0);
		return mChatDao.updateChatInfo(chatId, cv);
	}

	@Override
	public long modifyGroupName(String chatId, String groupName) {
		ContentValues cv = new ContentValues();
		cv.put("name", groupName);
		return mChatDao.updateChatInfo(chatId, cv);
	}

	@Override
	public long modifyGroupDescription(String chatID, String desc) {
		ContentValues cv = new ContentValues();
		cv.put("remark", desc);
		return mChatDao.updateChatInfo(chatID, cv);
	}

	@Override
	public long updateBackgroundImageInChat(String chatId, String imgSavePath) {
		ContentValues cv = new ContentValues();
		cv.put("bgimg_path", imgSavePath);
		return mChatDao.updateChatInfo(chatId, cv);
	}

	private static void deleteFiles(List<String> paths) {
		for (String path : paths) {
			if (!TextUtils.isEmpty(path)) {
				new File(path).delete();
			}
		}
	}

	@Override
	public long deleteChat(String chatId, boolean deleteMessageFile) {
		if (deleteMessageFile) {
			deleteFiles(mChatDao.queryResFiles(chatId));
		}
		return mChatDao.deleteChat(chatId);
	}

	@Override
	public List<String> queryGroupUsers(String chatId) {
		return mChatDao.queryChatUsers(chatId);
	}

	@Override
	public String getDraft(String chatId) {
		return mChatDao.getDraftContent(chatId);
	}

	@Override
	public long saveDraft(String chatId, String draftContent) {
		return mChatDao.saveDraftContent(chatId, draftContent);
	}

	@Override
	public long updateMsgsReadedInChat(String chatId) {
		return mChatDao.updateMsgsReadedInChat(chatId);
	}

	@Override
	public long getLeastMsgIdOfUnreadMsgs(String chatId, int beforehandToRead) {
		RKCloudChatBaseChat chat = mChatDao.queryChatBaseInfo(chatId);
		return chat == null ? 0 : mChatDao.getLeastMsgIdOfUnreadMsgs(chatId, chat.mUnReadMsgCnt + beforehandToRead);
	}

	// ----------------------------------------------------------------- local messages

	@Override
	public List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, int beforehandRead) {
		return mChatDao.queryMsgsInChat(chatId, beforehandRead);
	}

	@Override
	public List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, long msgTime) {
		return mChatDao.queryMsgsInChat(chatId, msgTime);
	}

	@Override
	public List<RKCloudChatBaseMessage> queryLocalHistoryChatMsgs(String chatId, long msgTime, int readCount) {
		return mChatDao.queryHistoryMsgsInChat(chatId, msgTime, readCount);
	}

	@Override
	public void queryChatMsgs(String chatId, String msgSerialNum, long msgTime, int pageCount,
			RKCloudChatResult<List<RKCloudChatBaseMessage>> result) {
		result.onResult(RKCloudErrorCode.RK_NOT_NETWORK, null);
	}

	@Override
	public List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, String content, long time) {
		return mChatDao.queryLocalChatMsgs(chatId, content, time);
	}

	@Override
	public List<RKCloudChatBaseMessage> queryNewChatMsgs(String chatId, long msgId, int readCount) {
		return mChatDao.queryNewChatMsgs(chatId, msgId, readCount);
	}

	@Override
	public List<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>> queryMessageKeyWord(String key) {
		return mChatDao.queryMessageKeyWord(key);
	}

	@Override
	public List<RKCloudChatBaseMessage> queryAllMsgsByType(String chatId, String type) {
		return mChatDao.queryAllMsgsByType(chatId, type);
	}

	@Override
	public RKCloudChatBaseMessage queryChatMsg(String msgSerialNum) {
		return mChatDao.queryChatMsg(msgSerialNum);
	}

	/** Stores a local message in the chat, creating a single chat or a group row as the class says. */
	@Override
	public long addLocalMsg(LocalMessage msg, Class<? extends RKCloudChatBaseChat> clazz) {
		if (msg == null || TextUtils.isEmpty(msg.mChatId)) {
			return 0;
		}
		String chatType = GroupChat.class.equals(clazz) ? GroupChat.CHAT_TYPE : SingleChat.CHAT_TYPE;
		msg.mChatType = chatType;
		return mChatDao.addChatMsg(chatType, msg);
	}

	@Override
	public long updateMsgStatusHasReaded(String msgId) {
		return updateChatMsgStatus(msgId, MSG_STATUS.READED, false);
	}

	@Override
	public long deleteAllMsgsInChat(String chatId, boolean deleteMessageFile) {
		if (deleteMessageFile) {
			deleteFiles(mChatDao.queryResFiles(chatId));
		}
		return mChatDao.deleteAllMsgsInChat(chatId);
	}

	@Override
	public long deleteChatMsg(String chatId, String msgId, boolean deleteFile) {
		if (deleteFile) {
			List<String> ids = new ArrayList<String>();
			ids.add(msgId);
			deleteFiles(mChatDao.queryResFiles(chatId, ids));
		}
		return mChatDao.deleteChatMsg(chatId, msgId);
	}

	@Override
	public long deleteChatMsgs(String chatId, List<String> msgSerialNums, boolean deleteFile) {
		if (deleteFile) {
			deleteFiles(mChatDao.queryResFiles(chatId, msgSerialNums));
		}
		return mChatDao.deleteChatMsgs(chatId, msgSerialNums);
	}

	/** Changes the message's status; with notify the app hears of it through onMsgHasChanged. */
	long updateChatMsgStatus(String msgSerialNum, MSG_STATUS status, boolean notify) {
		ContentValues cv = new ContentValues();
		cv.put("status", status.name());
		long ret = mChatDao.updateChatMsg(msgSerialNum, cv);
		if (notify && ret > 0 && mReceivedMsgListener != null) {
			mReceivedMsgListener.onMsgHasChanged(msgSerialNum);
		}
		return ret;
	}

	void updateChatUnReadCount(String chatId) {
		RKCloudChatBaseChat chat = mChatDao.queryChatBaseInfo(chatId);
		if (chat != null && chat.mUnReadMsgCnt > 0) {
			mChatDao.updateUnReadCountInChat(chatId, chat.mUnReadMsgCnt - 1);
		}
	}

	// ----------------------------------------------------------------- received messages

	/** A one-to-one push as a message of its mime type; null for an unknown type. */
	RKCloudChatBaseMessage buildReceivedMMS(MMS mms) {
		RKCloudChatBaseMessage msg = buildReceived(mms.chatId, mms.sender, mms.msgSerialNum, mms.msgType,
				mms.content, mms.fileId, mms.thumbFileId, mms.fileName, mms.fileSize, mms.duration, mms.imgWidth,
				mms.imgHeight, mms.time, null);
		if (msg != null) {
			msg.mChatType = SingleChat.CHAT_TYPE;
			msg.mExtension = mms.extension;
			msg.mMsgSummary = mms.msgSummary;
			msg.sl = mms.sl;
		}
		return msg;
	}

	/** A group push as a message of its mime type; null for an unknown type. */
	RKCloudChatBaseMessage buildReceivedGMG(GMG gmg) {
		RKCloudChatBaseMessage msg = buildReceived(gmg.groupId, gmg.sender, gmg.msgSerialNum, gmg.msgType,
				gmg.content, gmg.fileId, gmg.thumbFileId, gmg.fileName, gmg.fileSize, gmg.duration, gmg.imgWidth,
				gmg.imgHeight, gmg.time, gmg.atUser);
		if (msg != null) {
			msg.mChatType = GroupChat.CHAT_TYPE;
			msg.mExtension = gmg.extension;
			msg.mMsgSummary = gmg.msgSummary;
			msg.sl = gmg.sl;
		}
		return msg;
	}

	private RKCloudChatBaseMessage buildReceived(String chatId, String sender, String serial, String mime,
			String content, long fileId, long thumbFileId, String fileName, long fileSize, int duration, int width,
			int height, long time, String atUser) {
		RKCloudChatBaseMessage msg;
		switch (mime) {
		case "TEXT":
			msg = TextMessage.buildReceivedMsg(chatId, sender, serial, content, atUser, time);
			break;
		case "IMAGE":
			msg = ImageMessage.buildReceivedMsg(chatId, sender, serial, fileId, fileName, fileSize, time, width, height);
			break;
		case "AUDIO":
			msg = AudioMessage.buildReceivedMsg(chatId, sender, serial, fileId, fileName, fileSize, duration, time);
			break;
		case "VIDEO":
			msg = AudioMessage.buildReceivedMsg(chatId, sender, serial, fileId, fileName, fileSize, duration, time) == null
					? null : new VideoMessage();
			if (msg != null) {
				fill(msg, chatId, sender, serial, time);
				msg.mFileId = fileId;
				msg.mFileName = fileName;
				msg.mFileSize = fileSize;
				msg.mDuration = duration;
				// The thumbnail's file id is kept where the row has room for it.
				msg.mMsgSummary = String.valueOf(thumbFileId);
			}
			break;
		case "FILE":
			msg = FileMessage.buildReceivedMsg(chatId, sender, serial, fileId, fileName, fileSize, time);
			break;
		case "CUSTOM":
			msg = CustomMessage.buildReceivedMsg(chatId, sender, serial, content, time);
			break;
		default:
			RKCloudLog.w(TAG, "buildReceived--unknown mime " + mime);
			return null;
		}
		if (msg != null) {
			msg.mCreatedTime = System.currentTimeMillis();
		}
		return msg;
	}

	private static void fill(RKCloudChatBaseMessage msg, String chatId, String sender, String serial, long time) {
		msg.mMsgSerialNum = serial;
		msg.mChatId = chatId.toLowerCase(Locale.US);
		msg.mSender = sender;
		boolean own = sender.equalsIgnoreCase(RKCloud.getUserName());
		msg.mDirection = own ? RKCloudChatBaseMessage.MSG_DIRECTION.SEND : RKCloudChatBaseMessage.MSG_DIRECTION.RECEIVE;
		msg.mStatus = own ? MSG_STATUS.READED : MSG_STATUS.RECEIVE_RECEIVED;
		msg.mMsgTime = time > 0 ? time : System.currentTimeMillis() / 1000;
	}

	/** The tip shown in a group when members join: "<inviter> invited <invitees>". */
	RKCloudChatBaseMessage createJoinEventMsg(String groupId, String inviter, List<String> invitees, long time) {
		TipMessage tip = TipMessage.buildMsg(groupId, TipMessage.FLAG_JOIN_GROUP + ":" + inviter + ":"
				+ TextUtils.join(",", invitees), time);
		if (tip != null) {
			tip.mChatType = GroupChat.CHAT_TYPE;
		}
		return tip;
	}

	/** The tip shown in a group when a member leaves (1 quit, 2 kicked). */
	RKCloudChatBaseMessage createLeaveEventMsg(int leaveType, String groupId, String leaver, long time) {
		TipMessage tip = TipMessage.buildMsg(groupId, (leaveType == 2 ? TipMessage.FLAG_PASSIVE_LEAVE_GROUP
				: TipMessage.FLAG_ATIVE_LEAVE_GROUP) + ":" + leaver, time);
		if (tip != null) {
			tip.mChatType = GroupChat.CHAT_TYPE;
		}
		return tip;
	}

	// ----------------------------------------------------------------- server requests

	void syncGroupInfo(String groupId) {
		RKCloudLog.w(TAG, "syncGroupInfo--group " + groupId + " is not synchronised from the server");
	}

	void realDownMediaMMS(RKCloudChatBaseMessage msg, boolean isThumb, RKCloudChatRequestCallBack callBack) {
		failed(callBack, RKCloudErrorCode.RK_NOT_NETWORK);
	}

	/** setMsgRemind.do; the settings are kept for the account once the server took them. */
	public void setMsgRemind(boolean showInBar, boolean showContent, boolean sound, boolean vibration, String soundUri) {
		RKCloudLog.w(TAG, "setMsgRemind--not sent to the server");
	}

	@Override
	public void sendChatMsg(RKCloudChatBaseMessage baseMessage, RKCloudChatRequestCallBack callBack) {
		failed(callBack, RKCloudErrorCode.RK_NOT_NETWORK);
	}

	@Override
	public void sendCustomReceipt(RKCloudChatBaseMessage baseMessage, String msgReceipt) {
		RKCloudLog.w(TAG, "sendCustomReceipt--not sent to the server");
	}

	@Override
	public void forwardChatMsg(String msgId, String chatId, RKCloudChatRequestCallBack callBack) {
		failed(callBack, RKCloudErrorCode.RK_NOT_NETWORK);
	}

	@Override
	public void reSendChatMsg(String msgId, RKCloudChatRequestCallBack callBack) {
		failed(callBack, RKCloudErrorCode.RK_NOT_NETWORK);
	}

	@Override
	public void revokeMessage(String msgId, RKCloudChatRequestCallBack callBack) {
		failed(callBack, RKCloudErrorCode.RK_NOT_NETWORK);
	}

	@Override
	public void downThumbImage(String msgId, RKCloudChatRequestCallBack callBack) {
		failed(callBack, RKCloudErrorCode.RK_NOT_NETWORK);
	}

	@Override
	public void downMediaFile(String msgId, RKCloudChatRequestCallBack callBack) {
		failed(callBack, RKCloudErrorCode.RK_NOT_NETWORK);
	}

	@Override
	public void sendReadedReceipt(RKCloudChatBaseMessage baseMessage) {
		RKCloudLog.w(TAG, "sendReadedReceipt--not sent to the server");
	}

	@Override
	public void sendArrivedReceipt(RKCloudChatBaseMessage baseMessage) {
		RKCloudLog.w(TAG, "sendArrivedReceipt--not sent to the server");
	}

	@Override
	public void clearOtherPlatformNewMMSCounts(String chatId) {
		RKCloudLog.w(TAG, "clearOtherPlatformNewMMSCounts--not sent to the server");
	}

	@Override
	public void queryGroupInfo(String chatId, RKCloudChatRequestCallBack result) {
		failed(result, RKCloudErrorCode.RK_NOT_NETWORK);
	}

	@Override
	public void applyGroup(List<String> users, String name, RKCloudChatRequestCallBack callBack) {
		failed(callBack, RKCloudErrorCode.RK_NOT_NETWORK);
	}

	@Override
	public void modifyGroupName(String chatId, String name, RKCloudChatRequestCallBack result) {
		failed(result, RKCloudErrorCode.RK_NOT_NETWORK);
	}

	@Override
	public void modifyGroupDescription(String chatId, String description, RKCloudChatRequestCallBack result) {
		failed(result, RKCloudErrorCode.RK_NOT_NETWORK);
	}

	@Override
	public void modifyGroupInviteAuth(String chatId, boolean needverify, RKCloudChatRequestCallBack callBack) {
		failed(callBack, RKCloudErrorCode.RK_NOT_NETWORK);
	}

	@Override
	public void inviteUsers(String chatId, List<String> users, RKCloudChatRequestCallBack callBack) {
		failed(callBack, RKCloudErrorCode.RK_NOT_NETWORK);
	}

	@Override
	public void quitGroup(String chatId, RKCloudChatRequestCallBack result) {
		failed(result, RKCloudErrorCode.RK_NOT_NETWORK);
	}

	@Override
	public void kickUser(String chatId, String user, RKCloudChatRequestCallBack callBack) {
		failed(callBack, RKCloudErrorCode.RK_NOT_NETWORK);
	}

	@Override
	public void transferGroup(String chatId, String user, RKCloudChatRequestCallBack callBack) {
		failed(callBack, RKCloudErrorCode.RK_NOT_NETWORK);
	}

	@Override
	public void maskGroupMsgRemind(String chatId, boolean shouldRemind, RKCloudChatRequestCallBack callBack) {
		failed(callBack, RKCloudErrorCode.RK_NOT_NETWORK);
	}
}
