/*
 * Implements the chat manager for one account. The instance is bound to the logged-in user name:
 * it opens that account's database through ChatDao, registers a MessageReceiverProcess for chat
 * pushes and starts an HttpCacheSend queue on the same database. Local queries and edits go
 * straight to ChatDao. Server work is built as Requests whose HTTP-thread callbacks update
 * ChatDao, then notify the registered listeners or the caller's callback. Group syncs run one at a
 * time on a single-thread executor, and unInit stops the queue and the executor and drops the push
 * callback.
 */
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
import com.calvodor.chat.RKCloudChatConfigManager;
import com.calvodor.chat.RKCloudChatErrorCode;
import com.calvodor.chat.TipMessage;
import com.calvodor.chat.VideoMessage;
import com.calvodor.chat.entity.ChatPushMsg;
import com.calvodor.chat.entity.GMG;
import com.calvodor.chat.entity.MCS;
import com.calvodor.chat.entity.MMS;
import com.calvodor.chat.entity.MRD;
import com.calvodor.chat.entity.MRV;
import com.calvodor.chat.entity.ODR;
import com.calvodor.chat.interfaces.RKCloudChatContactCallBack;
import com.calvodor.chat.interfaces.RKCloudChatGroupCallBack;
import com.calvodor.chat.interfaces.RKCloudChatReceivedMsgCallBack;
import com.calvodor.chat.interfaces.RKCloudChatRequestCallBack;
import com.calvodor.chat.interfaces.RKCloudChatResult;
import com.calvodor.sdkbase.HttpCallback;
import com.calvodor.sdkbase.Progress;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudErrorCode;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.RKCloudModelType;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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

	/**
	 * Replaced whenever getInstance sees a different non-empty user name; read and written only
	 * under the class lock.
	 */
	private static RKCloudChatMessageManagerImpl mInstance;
	/** Groups whose information is to be synchronised after a batch of pushes. */
	static List<String> mRecordGroupIds = new CopyOnWriteArrayList<String>();

	/**
	 * The listeners are plain fields set by the register methods; the latest registration wins,
	 * and null turns that kind of notice off.
	 */
	RKCloudChatReceivedMsgCallBack mReceivedMsgListener;
	RKCloudChatGroupCallBack mGroupListener;
	RKCloudChatContactCallBack mContactListener;
	/** Messages whose thumbnail is being fetched, by serial. */
	final Map<String, RKCloudChatBaseMessage> mDownThumbMsgs = new ConcurrentHashMap<String, RKCloudChatBaseMessage>();

	private final Context mContext;
	private final String mAccount;
	private final ChatDao mChatDao;
	/**
	 * Each instance has its own queue, started in the constructor once the database is open and
	 * stopped in unInit.
	 */
	private final HttpCacheSend mHttpCacheSend = new HttpCacheSend();

	/**
	 * The order matters: the database is opened before the push receiver and the request queue are
	 * handed ChatDao or its SQLiteDatabase.
	 */
	private RKCloudChatMessageManagerImpl(Context context, String account) {
		mContext = context;
		mAccount = account;
		mChatDao = new ChatDao(context);
		// The file is rkcloud_chat_<account>.db with the account lowercased, e.g. account Bob uses
		// rkcloud_chat_bob.db.
		mChatDao.openDB(String.format(Locale.US, "rkcloud_chat_%s.db", String.valueOf(account).toLowerCase(Locale.US)));
		RKCloud.setMessageCallBack(RKCloudModelType.CHAT, new MessageReceiverProcess(this, mChatDao));
		mHttpCacheSend.start(mChatDao.getSQLiteDatabase());
	}

	/** The manager of the logged-in account, made anew when another account logs in. */
	public static synchronized RKCloudChatMessageManagerImpl getInstance() {
		String account = RKCloud.getUserName();
		// An empty user name keeps the current instance; only a different non-empty name, compared
		// ignoring case, replaces it. For example, a switch from alice to Bob unInits alice's
		// manager and opens bob's database.
		if (mInstance == null || (!TextUtils.isEmpty(account) && !account.equalsIgnoreCase(mInstance.mAccount))) {
			if (mInstance != null) {
				// The old instance unregisters its push callback before the new constructor
				// registers its own, so the old instance's null cannot overwrite the new receiver.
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
		// After shutdown the executor lets queued syncs finish but takes no new tasks.
		mSyncExecutor.shutdown();
		RKCloud.setMessageCallBack(RKCloudModelType.CHAT, null);
		// mRecordGroupIds is static and shared by all instances, so it is emptied here rather than
		// carried over to the next account.
		mRecordGroupIds.clear();
	}

	/** The account's folder for message files, ending with a separator. */
	public String getUserRootDir() {
		// E.g. <filesDir>/rkcloud/bob/ for account Bob; downloadPath and reNameSendMMSFileName add
		// a type subfolder under it.
		File dir = new File(mContext.getFilesDir(), "rkcloud/" + mAccount.toLowerCase(Locale.US));
		return dir.getAbsolutePath() + File.separator;
	}

	boolean isBaseSDKInit() {
		return RKCloud.isSDKInitSuccess();
	}

	/**
	 * Null-safe failure report shared by every request method; the second argument of onFailed is
	 * null in every call made from here.
	 */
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

	/**
	 * The limits come from RKCloud, except the text and extension lengths, which are fixed at 1024
	 * in this class.
	 */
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
		// Without reverseTopChat, every chat's files are deleted and a single ChatDao call then
		// clears the user's chat data and returns its count. With it, chats whose mIsTop is 1 are
		// kept and the others go through deleteChat, whose counts are summed.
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
		// The second argument selects the list: 0 every group, 1 those this account created, 2
		// those it attended, as the three query methods use it.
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
		// is_top and set_top_time change together; un-topping resets the time to 0.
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
		// Empty paths are skipped, and the result of delete is ignored, so a file that is already
		// gone is not an error.
		for (String path : paths) {
			if (!TextUtils.isEmpty(path)) {
				new File(path).delete();
			}
		}
	}

	@Override
	public long deleteChat(String chatId, boolean deleteMessageFile) {
		// The file paths are looked up before the chat is deleted, because queryResFiles reads
		// them from the chat's stored rows.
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
		// Asks for the chat's unread count plus the extra to read back, e.g. 5 unread and
		// beforehandToRead 10 asks ChatDao with 15. An unknown chat gives 0.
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
		// Any class other than GroupChat, null included, makes the message a single-chat message.
		String chatType = GroupChat.class.equals(clazz) ? GroupChat.CHAT_TYPE : SingleChat.CHAT_TYPE;
		msg.mChatType = chatType;
		return mChatDao.addChatMsg(chatType, msg);
	}

	@Override
	public long updateMsgStatusHasReaded(String msgId) {
		// Marks the message read without notifying the received-message listener.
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
			// A single serial is wrapped in a list to use the list form of queryResFiles.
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
		// The listener hears only when a row actually changed, so an unknown serial stays silent
		// even with notify.
		if (notify && ret > 0 && mReceivedMsgListener != null) {
			mReceivedMsgListener.onMsgHasChanged(msgSerialNum);
		}
		return ret;
	}

	void updateChatUnReadCount(String chatId) {
		RKCloudChatBaseChat chat = mChatDao.queryChatBaseInfo(chatId);
		if (chat != null && chat.mUnReadMsgCnt > 0) {
			// Lowers the unread count by one and never below zero; a chat at 0 or an unknown chat
			// is left alone.
			mChatDao.updateUnReadCountInChat(chatId, chat.mUnReadMsgCnt - 1);
		}
	}

	// ----------------------------------------------------------------- received messages

	/** A one-to-one push as a message of its mime type; null for an unknown type. */
	RKCloudChatBaseMessage buildReceivedMMS(MMS mms) {
		// Both push kinds share buildReceived; this wrapper adds the single chat type, the
		// extension and sl, while the group form also passes atUser.
		RKCloudChatBaseMessage msg = buildReceived(mms.chatId, mms.sender, mms.msgSerialNum, mms.msgType,
				mms.content, mms.fileId, mms.thumbFileId, mms.fileName, mms.fileSize, mms.duration, mms.imgWidth,
				mms.imgHeight, mms.time, null);
		if (msg != null) {
			msg.mChatType = SingleChat.CHAT_TYPE;
			msg.mExtension = mms.extension;
			// A video's mMsgSummary already holds its thumbnail file id from buildReceived, so the
			// push's summary must not overwrite it.
			if (!(msg instanceof VideoMessage)) {
				msg.mMsgSummary = mms.msgSummary;
			}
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
			if (!(msg instanceof VideoMessage)) {
				msg.mMsgSummary = gmg.msgSummary;
			}
			msg.sl = gmg.sl;
		}
		return msg;
	}

	private RKCloudChatBaseMessage buildReceived(String chatId, String sender, String serial, String mime,
			String content, long fileId, long thumbFileId, String fileName, long fileSize, int duration, int width,
			int height, long time, String atUser) {
		RKCloudChatBaseMessage msg;
		// The mime string picks the builder; an unknown mime is logged and returns before
		// mCreatedTime is set.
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
			// A VideoMessage is made only when AudioMessage.buildReceivedMsg returns non-null for
			// the same values. That result is then discarded, and the video's fields are filled by
			// fill and the lines below.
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
			// The local creation time is now, in milliseconds, while mMsgTime follows the time in
			// the push.
			msg.mCreatedTime = System.currentTimeMillis();
		}
		return msg;
	}

	private static void fill(RKCloudChatBaseMessage msg, String chatId, String sender, String serial, long time) {
		msg.mMsgSerialNum = serial;
		msg.mChatId = chatId.toLowerCase(Locale.US);
		msg.mSender = sender;
		// A push whose sender is this account, compared ignoring case, is stored as sent and
		// already read; any other sender gives a received, unread message.
		boolean own = sender.equalsIgnoreCase(RKCloud.getUserName());
		msg.mDirection = own ? RKCloudChatBaseMessage.MSG_DIRECTION.SEND : RKCloudChatBaseMessage.MSG_DIRECTION.RECEIVE;
		msg.mStatus = own ? MSG_STATUS.READED : MSG_STATUS.RECEIVE_RECEIVED;
		// A time of 0 or less falls back to now, in seconds.
		msg.mMsgTime = time > 0 ? time : System.currentTimeMillis() / 1000;
	}

	/** The tip shown in a group when members join: "<inviter> invited <invitees>". */
	RKCloudChatBaseMessage createJoinEventMsg(String groupId, String inviter, List<String> invitees, long time) {
		// Example: inviter a with invitees b and c gives the content FLAG_JOIN_GROUP:a:b,c.
		TipMessage tip = TipMessage.buildMsg(groupId, TipMessage.FLAG_JOIN_GROUP + ":" + inviter + ":"
				+ TextUtils.join(",", invitees), time);
		if (tip != null) {
			tip.mChatType = GroupChat.CHAT_TYPE;
		}
		return tip;
	}

	/** The tip shown in a group when a member leaves (1 quit, 2 kicked). */
	RKCloudChatBaseMessage createLeaveEventMsg(int leaveType, String groupId, String leaver, long time) {
		// Any leaveType other than 2 is treated as an active quit.
		TipMessage tip = TipMessage.buildMsg(groupId, (leaveType == 2 ? TipMessage.FLAG_PASSIVE_LEAVE_GROUP
				: TipMessage.FLAG_ATIVE_LEAVE_GROUP) + ":" + leaver, time);
		if (tip != null) {
			tip.mChatType = GroupChat.CHAT_TYPE;
		}
		return tip;
	}

	// ----------------------------------------------------------------- server requests

	/** Runs the group synchronisations, one at a time, off the caller's thread. */
	private final ExecutorService mSyncExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Fetches the group's information and members (getGroupInfo.do, getGroupMemberInfo.do) and
	 * stores them; later, on the sync thread, so that the caller's lists stay as they are.
	 */
	void syncGroupInfo(final String groupId) {
		// Returns at once. doSyncGroupInfo's result code is dropped, and success shows only
		// through onGroupInfoChanged.
		mSyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				doSyncGroupInfo(groupId);
			}
		});
	}

	/**
	 * pairs alternate key and value, so the count must be even. The request runs on the calling
	 * thread, and callers read a null Result as no network.
	 */
	private static Result directRequest(int type, String url, String... pairs) {
		Request req = new Request(type, RKCloud.getAPIHost(), url);
		for (int i = 0; i < pairs.length; i += 2) {
			req.params.put(pairs[i], pairs[i + 1]);
		}
		return RKCloud.directChatRequest(req);
	}

	/** A group row from the server's group information (getGroupInfo.do, getMyGroups.do). */
	private static GroupChat groupFrom(JSONObject info) throws JSONException {
		// gid and owner are required, because getString throws without them; the other fields fall
		// back to the defaults of the opt methods.
		GroupChat group = GroupChat.buildGroupChat(info.getString("gid"));
		group.mChatName = info.optString("name");
		group.mGroupDescription = info.optString("descri");
		group.mCreater = info.getString("owner");
		group.mCreatedTime = info.optLong("created");
		group.mTotalUsersCount = info.optInt("total");
		group.mInviteAuth = info.optInt("auth");
		// The server's mask 1 means reminders off, so it maps to remind status 0; any other mask,
		// a missing one included, gives 1.
		group.mRemindStatus = info.optInt("mask") == 1 ? 0 : 1;
		// A real sync time replaces the 0 that applyGroup stores while the group is still being
		// created.
		group.mInfoLastSyncTime = System.currentTimeMillis();
		return group;
	}

	/** getGroupMemberInfo.do into the group's member rows; returns 0 or the error code. */
	private int syncGroupUsers(String groupId) throws JSONException {
		Result users = directRequest(ChatHttpType.GET_GROUP_USERS, ChatHttpApi.GET_GROUP_USERS_URL, "gid", groupId);
		if (users == null || users.getResultCode() != 0) {
			// A null Result is reported as no network; any nonzero code is returned as it is.
			return users == null ? RKCloudErrorCode.RK_NOT_NETWORK : users.getResultCode();
		}
		JSONArray list = new JSONObject(users.getJsonResult()).getJSONObject("result").getJSONArray("users");
		List<String> members = new ArrayList<String>();
		for (int i = 0; i < list.length(); i++) {
			members.add(list.getString(i));
		}
		// The whole member list is handed to ChatDao in one call.
		mChatDao.syncGroupUsers(groupId, members);
		return 0;
	}

	/** @return 0, or the error code of the failed request */
	private int doSyncGroupInfo(String groupId) {
		Result info = directRequest(ChatHttpType.GET_GROUP_INFO, ChatHttpApi.GET_GROUP_INFO_URL, "gid", groupId);
		if (info == null || info.getResultCode() != 0) {
			return info == null ? RKCloudErrorCode.RK_NOT_NETWORK : info.getResultCode();
		}
		try {
			GroupChat group = groupFrom(new JSONObject(info.getJsonResult()).getJSONObject("result"));
			// Updates a known group row or adds a new one, so the same path serves groups already
			// stored and groups first seen here.
			if (mChatDao.isExistGroupChat(groupId)) {
				mChatDao.updateChatInfo(group);
			} else {
				mChatDao.addGroupInfo(group);
			}
			// Members are fetched only after the group row is written. A member failure returns
			// its code, keeps the group row as written and skips the listener.
			int code = syncGroupUsers(groupId);
			if (code != 0) {
				return code;
			}
		} catch (JSONException e) {
			RKCloudLog.w(TAG, "syncGroupInfo--info=" + e.getMessage());
			// A malformed answer is reported with the no-network code.
			return RKCloudErrorCode.RK_NOT_NETWORK;
		}
		// The listener is told only after both the information and the members were stored.
		if (mGroupListener != null) {
			mGroupListener.onGroupInfoChanged(groupId);
		}
		return 0;
	}

	/**
	 * getMyGroups.do: the account's whole group list replaces the local one (with members), and
	 * the time of this sync is kept.
	 */
	public void syncMyGroups() {
		mSyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Result result = directRequest(ChatHttpType.GET_MY_GROUPS, ChatHttpApi.GET_MY_GROUPS_URL);
				// Any failure ends the task without a notice and leaves the last sync time as it
				// was; while that time is 0, RKCloudChat.init starts this sync again.
				if (result == null || result.getResultCode() != 0) {
					return;
				}
				try {
					JSONArray list = new JSONObject(result.getJsonResult()).getJSONObject("result").getJSONArray("groups");
					List<GroupChat> groups = new ArrayList<GroupChat>();
					for (int i = 0; i < list.length(); i++) {
						groups.add(groupFrom(list.getJSONObject(i)));
					}
					// All groups are written in one batch before any member list is fetched; the
					// result code of each group's member sync is ignored.
					mChatDao.batchAddGroups(groups);
					for (GroupChat group : groups) {
						syncGroupUsers(group.mChatId);
					}
					// Reached only when the whole list parsed; a JSONException in the loop skips
					// saving the time.
					RKCloudChatConfigManager.getInstance(mContext).setSyncMyGroupsLastTime();
				} catch (JSONException e) {
					RKCloudLog.w(TAG, "syncMyGroups--info=" + e.getMessage());
				}
			}
		});
	}

	private static void succeeded(RKCloudChatRequestCallBack callBack, Object obj) {
		if (callBack != null) {
			callBack.onSuccess(obj);
		}
	}

	/** A chat request answered on the HTTP thread: errcode 0 runs ok, anything else fails. */
	private static Request chatRequest(int type, String url, final RKCloudChatRequestCallBack callBack,
			final ResultHandler ok, final ResultHandler failed) {
		Request req = new Request(type, RKCloud.getAPIHost(), url);
		req.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result result) {
				// Runs on the HTTP thread that delivers the result. On failure the failed handler
				// runs before the callback, so the local status is already updated when onFailed
				// arrives.
				if (result.getResultCode() == 0) {
					ok.handle(result);
				} else {
					if (failed != null) {
						failed.handle(result);
					}
					failed(callBack, result.getResultCode());
				}
			}

			@Override
			public void onThreadProgress(Progress progress) {
				// Progress is forwarded only to the caller's callback; the handlers never see it.
				if (callBack != null) {
					callBack.onProgress(progress.value);
				}
			}
		};
		return req;
	}

	private interface ResultHandler {
		void handle(Result result);
	}

	/** Where a downloaded file of the message is kept. */
	private String downloadPath(RKCloudChatBaseMessage msg, boolean isThumb) {
		// Example: an image with serial 42 named a.jpg goes to <root>images/42_a.jpg and its
		// thumbnail to <root>images/42_thumb; types other than image, video and audio use files.
		String dir = ImageMessage.TYPE.equals(msg.getType()) ? "images" : VideoMessage.TYPE.equals(msg.getType())
				? "videos" : AudioMessage.TYPE.equals(msg.getType()) ? "audios" : "files";
		return getUserRootDir() + dir + File.separator + msg.mMsgSerialNum + (isThumb ? "_thumb" : "_" + msg.mFileName);
	}

	/**
	 * getMms.do: the file (or the thumbnail: the image itself, a video's ftid) is stored and the
	 * message updated; the app hears of it through the callback and onMsgHasChanged.
	 */
	void realDownMediaMMS(final RKCloudChatBaseMessage msg, final boolean isThumb, final RKCloudChatRequestCallBack callBack) {
		final String serial = msg.mMsgSerialNum;
		// A video thumbnail's file id is parsed from mMsgSummary, where buildReceived stored it.
		// An image thumbnail and every attachment use mFileId.
		long fileId = isThumb && VideoMessage.TYPE.equals(msg.getType()) ? Long.parseLong(msg.mMsgSummary) : msg.mFileId;
		if (isThumb) {
			// The message stays in mDownThumbMsgs while its thumbnail is in flight; both handlers
			// remove it, so it leaves on success and on failure alike.
			mDownThumbMsgs.put(serial, msg);
		}
		Request req = chatRequest(isThumb ? ChatHttpType.MMS_DOWN_THUMBIMG : ChatHttpType.MMS_DOWN_ATTACH,
				isThumb ? ChatHttpApi.MMS_DOWN_THUMBIMG_URL : ChatHttpApi.MMS_DOWN_ATTACH_URL, callBack, new ResultHandler() {
					@Override
					public void handle(Result result) {
						mDownThumbMsgs.remove(serial);
						// A thumbnail keeps the message's status; a downloaded attachment marks
						// the message read.
						mChatDao.updateDownMsgContent(serial, isThumb, isThumb ? msg.mStatus : MSG_STATUS.READED,
								result.file.getAbsolutePath());
						if (mReceivedMsgListener != null) {
							mReceivedMsgListener.onMsgHasChanged(serial);
						}
						succeeded(callBack, result.file.getAbsolutePath());
					}
				}, new ResultHandler() {
					@Override
					public void handle(Result result) {
						mDownThumbMsgs.remove(serial);
					}
				});
		// A FILE request downloads to filePath, and the success handler then reads the stored file
		// from result.file.
		req.requestType = Request.RequestType.FILE;
		req.filePath = downloadPath(msg, isThumb);
		// The thumb_ and attach_ prefixes give the two downloads of one message different
		// requester ids.
		req.requesterId = (isThumb ? "thumb_" : "attach_") + serial;
		req.params.put("fid", String.valueOf(fileId));
		RKCloud.chatRequest(req);
	}

	/** setMsgRemind.do; the settings are kept for the account once the server took them. */
	public void setMsgRemind(final boolean showInBar, final boolean showContent, final boolean sound,
			final boolean vibration, final String soundUri) {
		Request req = chatRequest(ChatHttpType.SET_MSG_REMIND, ChatHttpApi.SET_MSG_REMIND_URL, null, new ResultHandler() {
			@Override
			public void handle(Result result) {
				// Settings are saved locally only after errcode 0, so a failed request leaves the
				// old ones in place.
				RKCloudChatConfigManager config = RKCloudChatConfigManager.getInstance(mContext);
				config.setMsgRemindBoolean(RKCloudChatConfigManager.NEWMSG_SHOW_IN_NOTIFICATIONBAR, showInBar);
				config.setMsgRemindBoolean(RKCloudChatConfigManager.NEWMSG_NOTICE_MSGCONTENT, showContent);
				config.setMsgRemindBoolean(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND, sound);
				config.setMsgRemindBoolean(RKCloudChatConfigManager.NEWMSG_NOTICE_VIBRATION, vibration);
				config.setMsgRemindString(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND_URI, soundUri);
			}
		}, null);
		// Booleans go to the server as "1" or "0", and a null sound URI is sent as empty.
		req.params.put("show", showInBar ? "1" : "0");
		req.params.put("content", showContent ? "1" : "0");
		req.params.put("sound", sound ? "1" : "0");
		req.params.put("vibration", vibration ? "1" : "0");
		req.params.put("sounduri", soundUri == null ? "" : soundUri);
		RKCloud.chatRequest(req);
	}

	/** getMsgRemind.do: each setting that the server keeps for the account is saved, under setMsgRemind.do's names. */
	public void getMsgRemind() {
		RKCloud.chatRequest(chatRequest(ChatHttpType.GET_MSG_REMIND, ChatHttpApi.GET_MSG_REMIND_URL, null, new ResultHandler() {
			@Override
			public void handle(Result result) {
				RKCloudChatConfigManager config = RKCloudChatConfigManager.getInstance(mContext);
				String[][] names = { { "show", RKCloudChatConfigManager.NEWMSG_SHOW_IN_NOTIFICATIONBAR },
						{ "content", RKCloudChatConfigManager.NEWMSG_NOTICE_MSGCONTENT },
						{ "sound", RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND },
						{ "vibration", RKCloudChatConfigManager.NEWMSG_NOTICE_VIBRATION } };
				try {
					JSONObject remind = new JSONObject(result.getJsonResult()).getJSONObject("result");
					for (String[] name : names) {
						// Only keys present in the answer are saved, and any value other than "1"
						// means off; e.g. {"sound":"0"} turns sound off and leaves the other
						// settings as they were.
						if (remind.has(name[0])) {
							config.setMsgRemindBoolean(name[1], "1".equals(remind.getString(name[0])));
						}
					}
					if (remind.has("sounduri")) {
						config.setMsgRemindString(RKCloudChatConfigManager.NEWMSG_NOTICE_SOUND_URI, remind.getString("sounduri"));
					}
				} catch (JSONException e) {
					RKCloudLog.w(TAG, "getMsgRemind--info=" + e.getMessage());
				}
			}
		}, null));
	}

	/**
	 * Stores the message in its chat, then sends it: text and custom messages with
	 * sendMessage.do, files as a multipart sendMms.do (the group forms for a group). The status
	 * goes from sending to sent or failed.
	 */
	@Override
	public void sendChatMsg(RKCloudChatBaseMessage msg, RKCloudChatRequestCallBack callBack) {
		if (msg == null || TextUtils.isEmpty(msg.mChatId)) {
			failed(callBack, RKCloudErrorCode.RK_PARAMS_ERROR);
			return;
		}
		// Sending to this account's own name, compared ignoring case, is refused before anything
		// is stored.
		if (msg.mChatId.equalsIgnoreCase(mAccount)) {
			failed(callBack, RKCloudChatErrorCode.CHAT_MMS_CANNOT_SEND_OWN);
			return;
		}
		// The size limit is checked before the message is stored, so an oversize file leaves no
		// row.
		if (msg.mFileSize > RKCloud.getMediaMmsMaxSize()) {
			failed(callBack, RKCloudChatErrorCode.CHAT_MMS_SIZE_EXCEED_LIMIT);
			return;
		}
		// The chat type comes from whether a local group row exists; any other id is sent as a
		// single chat.
		boolean group = mChatDao.isExistGroupChat(msg.mChatId);
		msg.mChatType = group ? GroupChat.CHAT_TYPE : SingleChat.CHAT_TYPE;
		msg.mStatus = MSG_STATUS.SEND_SENDING;
		// A new serial is stored as a new row; a stored one, as on a resend, only goes back to
		// sending, without a notice.
		if (mChatDao.queryChatMsg(msg.mMsgSerialNum) == null) {
			mChatDao.addChatMsg(msg.mChatType, msg);
		} else {
			updateChatMsgStatus(msg.mMsgSerialNum, MSG_STATUS.SEND_SENDING, false);
		}
		final String serial = msg.mMsgSerialNum;
		// Every type other than text and custom is sent as a multipart file upload.
		boolean media = !TextMessage.TYPE.equals(msg.getType()) && !CustomMessage.TYPE.equals(msg.getType());
		int type = media ? (group ? ChatHttpType.SEND_GROUP_MMS : ChatHttpType.SEND_MMS)
				: (group ? ChatHttpType.SEND_GROUP_MESSAGE : ChatHttpType.SEND_MESSAGE);
		String url = media ? (group ? ChatHttpApi.SEND_GROUP_MMS_URL : ChatHttpApi.SEND_MMS_URL)
				: (group ? ChatHttpApi.SEND_GROUP_MESSAGE_URL : ChatHttpApi.SEND_MESSAGE_URL);
		Request req = chatRequest(type, url, callBack, new ResultHandler() {
			@Override
			public void handle(Result result) {
				// The sent status is stored with a notice before the caller's callback gets the
				// serial.
				updateChatMsgStatus(serial, MSG_STATUS.SEND_SENDED, true);
				succeeded(callBack, serial);
			}
		}, new ResultHandler() {
			@Override
			public void handle(Result result) {
				updateChatMsgStatus(serial, MSG_STATUS.SEND_FAILED, true);
			}
		});
		req.requesterId = "send_" + serial;
		// The recipient goes under group for a group and receiver otherwise; the local serial
		// number is sent as id.
		req.params.put(group ? "group" : "receiver", msg.mChatId);
		req.params.put("id", serial);
		req.params.put("mime", msg.getType());
		if (!TextUtils.isEmpty(msg.mExtension)) {
			req.params.put("ext", msg.mExtension);
		}
		if (media) {
			req.params.put("filename", msg.mFileName);
			req.params.put("duration", String.valueOf(msg.mDuration));
			req.params.put("width", String.valueOf(msg.mImageWidth));
			req.params.put("height", String.valueOf(msg.mImageHeight));
			req.files = new HashMap<String, File>();
			// The upload reads the file at mFilePath; a thumbnail is attached only when mThumbPath
			// is set.
			req.files.put("file", new File(msg.mFilePath));
			if (!TextUtils.isEmpty(msg.mThumbPath)) {
				req.files.put("thumb", new File(msg.mThumbPath));
			}
		} else {
			req.params.put("text", msg.mContent);
			if (msg instanceof TextMessage && !TextUtils.isEmpty(((TextMessage) msg).getAtUser())) {
				req.params.put("atuser", ((TextMessage) msg).getAtUser());
			}
		}
		RKCloud.chatRequest(req);
	}

	/** Receipts and multi-device notices go through the offline queue (pushMessage.do). */
	private void push(String dst, String type, String json) {
		// Goes through HttpCacheSend rather than RKCloud.chatRequest, so the request is kept in
		// the request table until the queue sends it.
		Request req = new Request(ChatHttpType.PUSH_MESSAGE, RKCloud.getAPIHost(), ChatHttpApi.PUSH_MESSAGE);
		req.params.put("dst", dst);
		req.params.put("type", type);
		req.params.put("msg", json);
		mHttpCacheSend.sendRequest(req);
	}

	@Override
	public void sendCustomReceipt(RKCloudChatBaseMessage baseMessage, String msgReceipt) {
		MCS mcs = new MCS();
		mcs.msgSerialNum = baseMessage.mMsgSerialNum;
		mcs.receiptValue = msgReceipt;
		// The receipt is pushed to the sender of the message it answers.
		push(baseMessage.mSender, MCS.TYPE, mcs.getJson());
	}

	/** Sends a copy of the message (its file copied too) to another chat. */
	@Override
	public void forwardChatMsg(String msgId, String chatId, RKCloudChatRequestCallBack callBack) {
		RKCloudChatBaseMessage src = mChatDao.queryChatMsg(msgId);
		// An unknown id or an unsupported type leaves copy null, and so does a copy whose build
		// fails (e.g. a file now over the size limit); all of these fail with CHAT_MMS_NOTEXIST.
		RKCloudChatBaseMessage copy = null;
		if (src instanceof TextMessage) {
			copy = TextMessage.buildMsg(chatId, src.mContent);
		} else if (src instanceof CustomMessage) {
			copy = CustomMessage.buildMsg(chatId, src.mContent);
		} else if (src instanceof ImageMessage) {
			copy = ImageMessage.buildForwardMsg(chatId, src.mFilePath);
		} else if (src instanceof AudioMessage) {
			copy = AudioMessage.buildForwardMsg(chatId, src.mFilePath);
		} else if (src instanceof FileMessage) {
			copy = FileMessage.buildForwardMsg(chatId, src.mFilePath);
		} else if (src instanceof VideoMessage) {
			copy = VideoMessage.buildForwardMsg(chatId, src.mFilePath);
		}
		if (copy == null) {
			failed(callBack, RKCloudChatErrorCode.CHAT_MMS_NOTEXIST);
			return;
		}
		copy.mExtension = src.mExtension;
		// The copy has a new serial, so sendChatMsg stores it as a new message in the target chat.
		sendChatMsg(copy, callBack);
	}

	@Override
	public void reSendChatMsg(String msgId, RKCloudChatRequestCallBack callBack) {
		RKCloudChatBaseMessage msg = mChatDao.queryChatMsg(msgId);
		// Only a message in SEND_FAILED can be resent; it keeps its serial, so sendChatMsg updates
		// its row instead of adding one.
		if (msg == null || msg.mStatus != MSG_STATUS.SEND_FAILED) {
			failed(callBack, RKCloudChatErrorCode.CHAT_MMS_NOTEXIST);
			return;
		}
		sendChatMsg(msg, callBack);
	}

	/**
	 * Only an own message that was sent within RKCloud.getRevokeMessageTimeout() seconds can be
	 * revoked (revokeMessage.do); the peer gets an MSR.
	 */
	@Override
	public void revokeMessage(String msgId, RKCloudChatRequestCallBack callBack) {
		final RKCloudChatBaseMessage msg = mChatDao.queryChatMsg(msgId);
		if (msg == null || msg.mDirection != RKCloudChatBaseMessage.MSG_DIRECTION.SEND) {
			failed(callBack, RKCloudChatErrorCode.CHAT_MMS_NOTEXIST);
			return;
		}
		// Age in seconds: a message with time 1000 and a timeout of 120 can still be revoked at
		// 1120, but not at 1121.
		if (System.currentTimeMillis() / 1000 - msg.mMsgTime > RKCloud.getRevokeMessageTimeout()) {
			failed(callBack, RKCloudChatErrorCode.CHAT_MMS_REVOKE_TIMEOUT);
			return;
		}
		Request req = chatRequest(ChatHttpType.MMS_REVOKE, ChatHttpApi.MMS_REVOKE_URL, callBack, new ResultHandler() {
			@Override
			public void handle(Result result) {
				// The row becomes MESSAGE_REVOKE with a notice only after the server accepted the
				// revoke.
				updateChatMsgStatus(msg.mMsgSerialNum, MSG_STATUS.MESSAGE_REVOKE, true);
				succeeded(callBack, msg.mMsgSerialNum);
			}
		}, null);
		req.params.put("id", msg.mMsgSerialNum);
		req.params.put(GroupChat.CHAT_TYPE.equals(msg.mChatType) ? "group" : "receiver", msg.mChatId);
		RKCloud.chatRequest(req);
	}

	@Override
	public void downThumbImage(String msgId, RKCloudChatRequestCallBack callBack) {
		RKCloudChatBaseMessage msg = mChatDao.queryChatMsg(msgId);
		// A message without a server file id (0 or less) has nothing to download.
		if (msg == null || msg.mFileId <= 0) {
			failed(callBack, RKCloudChatErrorCode.CHAT_MMS_NOTEXIST);
			return;
		}
		realDownMediaMMS(msg, true, callBack);
	}

	@Override
	public void downMediaFile(String msgId, RKCloudChatRequestCallBack callBack) {
		RKCloudChatBaseMessage msg = mChatDao.queryChatMsg(msgId);
		if (msg == null || msg.mFileId <= 0) {
			failed(callBack, RKCloudChatErrorCode.CHAT_MMS_NOTEXIST);
			return;
		}
		realDownMediaMMS(msg, false, callBack);
	}

	@Override
	public void sendReadedReceipt(RKCloudChatBaseMessage baseMessage) {
		MRD mrd = new MRD();
		mrd.msgSerialNum = baseMessage.mMsgSerialNum;
		push(baseMessage.mSender, MRD.TYPE, mrd.getJson());
	}

	@Override
	public void sendArrivedReceipt(RKCloudChatBaseMessage baseMessage) {
		MRV mrv = new MRV();
		mrv.msgSerialNum = baseMessage.mMsgSerialNum;
		push(baseMessage.mSender, MRV.TYPE, mrv.getJson());
	}

	@Override
	public void clearOtherPlatformNewMMSCounts(String chatId) {
		ODR odr = new ODR();
		odr.chatId = chatId;
		// The notice goes to this account itself, with the chat id inside the ODR.
		push(mAccount, ODR.TYPE, odr.getJson());
	}

	/**
	 * getHisMessage.do: the server's older messages of the chat (before the given one, else before
	 * the given time, or the newest), kept as history and returned through the result.
	 */
	@Override
	public void queryChatMsgs(final String chatId, String msgSerialNum, long msgTime, int pageCount,
			final RKCloudChatResult<List<RKCloudChatBaseMessage>> result) {
		// The result callback is required here; with history off or an empty chat id it gets
		// RK_PARAMS_ERROR at once and no request is sent.
		if (!RKCloud.isSupportHistoryMessage() || TextUtils.isEmpty(chatId)) {
			result.onResult(RKCloudErrorCode.RK_PARAMS_ERROR, null);
			return;
		}
		Request req = new Request(ChatHttpType.QUERY_HISTORY_MESSAGE, RKCloud.getAPIHost(), ChatHttpApi.QUERY_HISTORY_MESSAGE);
		req.params.put("chatid", chatId);
		req.params.put("id", msgSerialNum == null ? "" : msgSerialNum);
		req.params.put("time", String.valueOf(msgTime));
		req.params.put("count", String.valueOf(pageCount));
		req.mHttpCallback = new HttpCallback() {
			@Override
			public void onThreadResponse(Result res) {
				if (res.getResultCode() != 0) {
					result.onResult(res.getResultCode(), null);
					return;
				}
				List<RKCloudChatBaseMessage> msgs = new ArrayList<RKCloudChatBaseMessage>();
				try {
					JSONArray items = new JSONObject(res.getJsonResult()).getJSONObject("result").getJSONArray("msg");
					for (int i = 0; i < items.length(); i++) {
						// Each item is parsed like a push; anything other than an MMS or a GMG is
						// skipped.
						ChatPushMsg push = ChatPushMsg.build(items.getJSONObject(i).toString());
						RKCloudChatBaseMessage msg = push instanceof MMS ? buildReceivedMMS((MMS) push)
								: push instanceof GMG ? buildReceivedGMG((GMG) push) : null;
						if (msg != null) {
							msg.mIsHistory = 1;
							// A message is stored only if its serial is new, but every message
							// built is returned, so the caller gets the whole page.
							if (mChatDao.queryChatMsg(msg.mMsgSerialNum) == null) {
								mChatDao.addChatMsg(msg.mChatType, msg);
							}
							msgs.add(msg);
						}
					}
				} catch (JSONException e) {
					RKCloudLog.w(TAG, "queryChatMsgs--info=" + e.getMessage());
				}
				// A parse error stops the loop but still reports 0 with the messages built so far.
				result.onResult(0, msgs);
			}

			@Override
			public void onThreadProgress(Progress progress) {
			}
		};
		RKCloud.chatRequest(req);
	}

	@Override
	public void queryGroupInfo(final String chatId, final RKCloudChatRequestCallBack result) {
		// Runs on the sync executor after any syncs already queued; on success the callback gets
		// the chat as now stored.
		mSyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				int code = doSyncGroupInfo(chatId);
				if (code == 0) {
					succeeded(result, mChatDao.queryChatBaseInfo(chatId));
				} else {
					failed(result, code);
				}
			}
		});
	}

	/** A group request: on errcode 0 the local change runs and the callback hears of success. */
	private void groupRequest(int type, String url, RKCloudChatRequestCallBack callBack, final Runnable local,
			String... pairs) {
		Request req = chatRequest(type, url, callBack, new ResultHandler() {
			@Override
			public void handle(Result result) {
				// The local change runs before the success callback, so the rows are already
				// updated when the app hears; onSuccess gets the raw JSON answer.
				local.run();
				succeeded(callBack, result.getJsonResult());
			}
		}, null);
		for (int i = 0; i < pairs.length; i += 2) {
			req.params.put(pairs[i], pairs[i + 1]);
		}
		RKCloud.chatRequest(req);
	}

	/**
	 * createGroup.do with the members; the new group is stored once its information has been
	 * synchronised, then the callback gets its id.
	 */
	@Override
	public void applyGroup(List<String> users, String name, final RKCloudChatRequestCallBack callBack) {
		if (users == null || users.isEmpty() || TextUtils.isEmpty(name)) {
			failed(callBack, RKCloudErrorCode.RK_PARAMS_ERROR);
			return;
		}
		for (String user : users) {
			if (user.equalsIgnoreCase(mAccount)) {
				failed(callBack, RKCloudChatErrorCode.CHAT_MMS_CANNOT_INVITE_OWN);
				return;
			}
		}
		// The creator counts as a member: with a limit of 10, at most 9 others can be listed.
		if (users.size() + 1 > RKCloud.getMaxNumOfGroupUsers()) {
			failed(callBack, RKCloudChatErrorCode.CHAT_GROUP_USER_NUMBER_EXCEED_LIMIT);
			return;
		}
		// Created groups are counted from the local database.
		if (queryAllMyCreatedGroups().size() >= RKCloud.getMaxNumOfCreateGroups()) {
			failed(callBack, RKCloudChatErrorCode.CHAT_GROUP_COUNT_EXCEED_LIMIT);
			return;
		}
		Request req = chatRequest(ChatHttpType.APPLY_GROUP, ChatHttpApi.APPLY_GROUP_URL, callBack, new ResultHandler() {
			@Override
			public void handle(Result result) {
				final String gid;
				try {
					gid = new JSONObject(result.getJsonResult()).getJSONObject("result").getString("gid");
				} catch (JSONException e) {
					// An answer without a gid is reported with the no-network code.
					failed(callBack, RKCloudErrorCode.RK_NOT_NETWORK);
					return;
				}
				GroupChat group = GroupChat.buildGroupChat(gid);
				group.mCreater = mAccount;
				// The group is stored at once with sync time 0, marking it as still being created,
				// until doSyncGroupInfo fills it in.
				group.mInfoLastSyncTime = 0;
				mChatDao.addGroupInfo(group);
				// The success callback waits for the sync, which runs on the sync executor rather
				// than on the HTTP thread.
				mSyncExecutor.execute(new Runnable() {
					@Override
					public void run() {
						int code = doSyncGroupInfo(gid);
						if (code == 0) {
							succeeded(callBack, gid);
						} else {
							failed(callBack, code);
						}
					}
				});
			}
		}, null);
		req.params.put("users", TextUtils.join(",", users));
		req.params.put("name", name);
		RKCloud.chatRequest(req);
	}

	@Override
	public void modifyGroupName(final String chatId, final String name, RKCloudChatRequestCallBack result) {
		if (TextUtils.isEmpty(name)) {
			failed(result, RKCloudErrorCode.RK_PARAMS_ERROR);
			return;
		}
		groupRequest(ChatHttpType.MODIFY_GROUP_INFO, ChatHttpApi.MODIFY_GROUP_INFO_URL, result, new Runnable() {
			@Override
			public void run() {
				// Calls the local two-argument overload, which only updates the stored name.
				modifyGroupName(chatId, name);
			}
		}, "gid", chatId, "name", name);
	}

	@Override
	public void modifyGroupDescription(final String chatId, final String description, RKCloudChatRequestCallBack result) {
		groupRequest(ChatHttpType.MODIFY_GROUP_INFO, ChatHttpApi.MODIFY_GROUP_INFO_URL, result, new Runnable() {
			@Override
			public void run() {
				modifyGroupDescription(chatId, description);
			}
		}, "gid", chatId, "descri", description == null ? "" : description);
	}

	/** @param needverify true: only the owner invites; false: every member may invite */
	@Override
	public void modifyGroupInviteAuth(final String chatId, boolean needverify, RKCloudChatRequestCallBack callBack) {
		// needverify true sends auth 0 and false sends 1, the same value kept in invite_authority.
		final int auth = needverify ? 0 : 1;
		groupRequest(ChatHttpType.MODIFY_GROUP_INVITE_AUTH, ChatHttpApi.MODIFY_GROUP_INVITE_AUTH_URL, callBack,
				new Runnable() {
					@Override
					public void run() {
						ContentValues cv = new ContentValues();
						cv.put("invite_authority", auth);
						mChatDao.updateChatInfo(chatId, cv);
					}
				}, "gid", chatId, "auth", String.valueOf(auth));
	}

	@Override
	public void inviteUsers(final String chatId, final List<String> users, RKCloudChatRequestCallBack callBack) {
		if (users == null || users.isEmpty()) {
			failed(callBack, RKCloudErrorCode.RK_PARAMS_ERROR);
			return;
		}
		groupRequest(ChatHttpType.INVITE_USERS_TO_GROUP, ChatHttpApi.INVITE_USERS_TO_GROUP_URL, callBack, new Runnable() {
			@Override
			public void run() {
				mChatDao.addGroupUsers(chatId, users);
			}
		}, "gid", chatId, "users", TextUtils.join(",", users));
	}

	@Override
	public void quitGroup(final String chatId, RKCloudChatRequestCallBack result) {
		groupRequest(ChatHttpType.QUIT_GROUP, ChatHttpApi.QUIT_GROUP_URL, result, new Runnable() {
			@Override
			public void run() {
				// After a successful quit, all of the group's local chat data is cleared.
				mChatDao.clearChatAllInfos(chatId);
			}
		}, "gid", chatId);
	}

	@Override
	public void kickUser(final String chatId, final String user, RKCloudChatRequestCallBack callBack) {
		groupRequest(ChatHttpType.KICK_USER_FROM_GROUP, ChatHttpApi.KICK_USER_FROM_GROUP_URL, callBack, new Runnable() {
			@Override
			public void run() {
				mChatDao.deleteGroupUsers(chatId, user);
			}
		}, "gid", chatId, "user", user);
	}

	@Override
	public void transferGroup(final String chatId, final String user, RKCloudChatRequestCallBack callBack) {
		groupRequest(ChatHttpType.TRANSFER_GROUP, ChatHttpApi.TRANSFER_GROUP_URL, callBack, new Runnable() {
			@Override
			public void run() {
				mChatDao.updateGroupCreater(chatId, user);
			}
		}, "gid", chatId, "user", user);
	}

	@Override
	public void maskGroupMsgRemind(final String chatId, final boolean shouldRemind, RKCloudChatRequestCallBack callBack) {
		// shouldRemind true sends mask 0, the same meaning groupFrom gives the server's mask.
		groupRequest(ChatHttpType.MASK_MSG_REMIND, ChatHttpApi.MASK_MSG_REMIND_URL, callBack, new Runnable() {
			@Override
			public void run() {
				setRemindStatusInChat(chatId, shouldRemind);
			}
		}, "gid", chatId, "mask", shouldRemind ? "0" : "1");
	}
}
