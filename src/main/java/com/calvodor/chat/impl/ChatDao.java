/*
 * Stores chats, messages, drafts and group members in SQLite and turns rows back into the SDK's
 * chat and message objects. openDB must run first to fill mDb; most public methods return 0, null
 * or an empty collection while it is null. Message rows are flagged in the _delete column instead
 * of being removed, and most message reads keep only rows where it is 0. Message writes keep the
 * chat row in step: they create it with INSERT OR IGNORE, raise unread_count, then call
 * updateChatLastMsgInfo to recompute the last-message fields. Reads map each row to a subclass
 * through getChatColumnIndexs/buildChatObj or getMsgColumnIndexs/buildMsgObj, chosen by the stored
 * type string.
 */
package com.calvodor.chat.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calvodor.chat.AudioMessage;
import com.calvodor.chat.CustomMessage;
import com.calvodor.chat.FileMessage;
import com.calvodor.chat.GroupChat;
import com.calvodor.chat.ImageMessage;
import com.calvodor.chat.LocalMessage;
import com.calvodor.chat.RKCloudChatBaseChat;
import com.calvodor.chat.RKCloudChatBaseMessage;
import com.calvodor.chat.RKCloudChatBaseMessage.MSG_DIRECTION;
import com.calvodor.chat.RKCloudChatBaseMessage.MSG_STATUS;
import com.calvodor.chat.SingleChat;
import com.calvodor.chat.TextMessage;
import com.calvodor.chat.TipMessage;
import com.calvodor.chat.VideoMessage;
import com.calvodor.chat.db.DBHelper;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Only batchAddGroups and syncGroupUsers are synchronized; the other methods take no lock of their
 * own. Failures are mostly caught, logged through RKCloudLog and reported as -1 or as an empty
 * result.
 */
public class ChatDao {
	private static final String TAG = ChatDao.class.getSimpleName();
	private static ChatDao mInstance;

	// 表名
	private static final String TBL_NAME_CHAT = "rkcloud_chat";
	private static final String TBL_NAME_CHAT_MSG = "rkcloud_chat_msgs";
	private static final String TBL_NAME_CHAT_DRAFT = "rkcloud_chat_drafts";
	private static final String TBL_NAME_CHAT_USER = "rkcloud_chat_users";

	// 会话类型取值
	private static final String TBL_VAL_TYPE_SINGLE = "SINGLE";
	/**
	 * These strings are what the chat table's type column holds. buildChatObj and queryAllChats
	 * map SINGLE to SingleChat and GROUP to GroupChat, and skip a row whose type is anything else.
	 */
	private static final String TBL_VAL_TYPE_GROUP = "GROUP";

	// 消息类型取值
	private static final String TBL_VAL_MSG_TYPE_TEXT = "TEXT";
	/**
	 * Each string selects one message subclass in buildMsgObj and queryAllChats. A row with any
	 * other type builds no object and is left out of the lists. queryAllMsgsByType upper-cases its
	 * argument before matching against these values.
	 */
	private static final String TBL_VAL_MSG_TYPE_IMAGE = "IMAGE";
	private static final String TBL_VAL_MSG_TYPE_AUDIO = "AUDIO";
	private static final String TBL_VAL_MSG_TYPE_VIDEO = "VIDEO";
	private static final String TBL_VAL_MSG_TYPE_FILE = "FILE";
	private static final String TBL_VAL_MSG_TYPE_CUSTOM = "CUSTOM";
	private static final String TBL_VAL_MSG_TYPE_LOCAL = "LOCAL_TEXT";
	private static final String TBL_VAL_MSG_TYPE_TIP = "TIP";

	// 会话表字段
	private static final String CHAT_FIELD_CHATID = "chat_id";
	private static final String CHAT_FIELD_TYPE = "type";
	private static final String CHAT_FIELD_CHAT_NAME = "name";
	private static final String CHAT_FIELD_DESCRIPTION = "remark";
	private static final String CHAT_FIELD_CREATER = "creater";
	private static final String CHAT_FIELD_CREATEDTIME = "created_time";
	/**
	 * last_msg_id and last_msg_createdtime are recomputed by updateChatLastMsgInfo and set to 0
	 * when a chat's messages are cleared. A last_msg_createdtime above 0 is what lets a chat
	 * appear in queryAllChats and count in queryAllUnReadCount.
	 */
	private static final String CHAT_FIELD_LAST_MSG_ID = "last_msg_id";
	private static final String CHAT_FIELD_LAST_MSG_CREATEDTIME = "last_msg_createdtime";
	private static final String CHAT_FIELD_REMIND_STATUS = "remind_status";
	private static final String CHAT_FIELD_BGIMG_PATH = "bgimg_path";
	private static final String CHAT_FIELD_INVITE_AUTHORITY = "invite_authority";
	private static final String CHAT_FIELD_INFO_LAST_SYNCTIME = "info_last_synctime";
	private static final String CHAT_FIELD_USERS_LAST_SYNCTIME = "users_last_synctime";
	private static final String CHAT_FIELD_TOTAL_USERS_COUNT = "total_users_count";
	/**
	 * addChatMsg and batchAddChatMsgsByChatId raise this with SQL arithmetic, and the read and
	 * clear paths set it back to 0. buildChatObj parses it through getString and Integer.valueOf,
	 * so the column must hold a number.
	 */
	private static final String CHAT_FILED_UNREAD_COUNT = "unread_count";
	private static final String CHAT_FIELD_IS_TOP = "is_top";
	/**
	 * Here it is only read into the column map and used as the first sort key of queryAllChats.
	 * convertToCV never writes it.
	 */
	private static final String CHAT_FIELD_SET_TOP_TIME = "set_top_time";

	// 消息表字段
	private static final String MSG_FIELD_ID = "_id";
	/**
	 * msg_serialnum is the key for updateChatMsg, updateDownMsgContent and deleteChatMsg(s). _id
	 * is the row key used by queryChatMsg(long) and stored in the chat's last_msg_id.
	 */
	private static final String MSG_FIELD_MSG_SERIAL = "msg_serialnum";
	private static final String MSG_FIELD_CHATID = "chat_id";
	private static final String MSG_FIELD_DIRECTION = "direction";
	private static final String MSG_FIELD_SENDER = "sender";
	private static final String MSG_FIELD_TYPE = "type";
	private static final String MSG_FIELD_STATUS = "status";
	private static final String MSG_FIELD_MSG_TIME = "msg_time";
	private static final String MSG_FIELD_CREATEDTIME = "created_time";
	private static final String MSG_FILED_EXTENSION = "extension";
	private static final String MSG_FIELD_CONTENT = "content";
	private static final String MSG_FIELD_FILE_ID = "file_id";
	private static final String MSG_FIELD_FILE_NAME = "file_name";
	private static final String MSG_FIELD_FILE_PATH = "file_path";
	private static final String MSG_FIELD_FILE_SIZE = "file_size";
	private static final String MSG_FIELD_THUMB_PATH = "thumb_path";
	private static final String MSG_FIELD_DURATION = "duration";
	/**
	 * The generic column excol_1 holds the message summary. convertToCV writes it only when the
	 * summary is non-empty.
	 */
	private static final String MSG_FIELD_MSG_SUMMARY = "excol_1";
	private static final String MSG_FIELD_CUSTOM_RECEIPT = "custom_receipt";
	/**
	 * syn_sl is the second sort key after msg_time in both orderings below. queryChatMsgBySl looks
	 * a message up by it, and convertToCV writes it only when it is above 0.
	 */
	private static final String MSG_FIELD_SYNC_SL = "syn_sl";
	private static final String MSG_FILED_AT_USER = "at_user";
	private static final String MSG_FIELD_IS_HISTORY = "is_history";
	/**
	 * Image width and height go in the generic columns excol_2 and excol_3 as text. buildMsgObj
	 * parses them back into ints, but only for IMAGE rows.
	 */
	private static final String MSG_FIELD_IMAGE_WIDTH = "excol_2";
	private static final String MSG_FIELD_IMAGE_HEIGHT = "excol_3";
	/**
	 * getDeleteCV sets this to 1 to mark a message deleted; the row and its paths stay in the
	 * table.
	 */
	private static final String MSG_FIELD_DELETE = "_delete";

	// 草稿表字段
	private static final String CHAT_DRAFT_FIELD_CHATID = "chat_id";
	private static final String CHAT_DRAFT_FIELD_CONTENT = "content";
	private static final String CHAT_DRAFT_FIELD_EXTENSION = "extension";
	private static final String CHAT_DRAFT_FIELD_CREATEDTIME = "created_time";

	// 群成员表字段
	private static final String CHAT_USERS_FIELD_CHATID = "chat_id";
	private static final String CHAT_USERS_FIELD_USERACC = "user_account";

	// 消息排序方式
	private static final String CHAT_MSG_ORDER_BY = "msg_time DESC, syn_sl DESC, _id DESC";
	/**
	 * Both orderings break msg_time ties by syn_sl and then _id, so messages with the same time
	 * still get a fixed order. The DESC form combined with LIMIT picks the newest rows, and the
	 * ASC form reads forward from an anchor.
	 */
	private static final String CHAT_MSG_ORDER_BY_ASC = "msg_time ASC, syn_sl ASC, _id ASC";

	/**
	 * Stays null until openDB runs and returns to null in closeDB. The early returns on a null mDb
	 * depend on this.
	 */
	private SQLiteDatabase mDb;
	private Context mContext;
	private DBHelper mDbHelper;
	
	/**
	 * Only keeps the context; no database is opened until openDB is called.
	 */
	public ChatDao(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * Closes the database and then its helper, setting each to null so a second call does nothing.
	 * finalize is its only caller.
	 */
	private void closeDB() {
		if (mDb != null) {
			mDb.close();
			mDb = null;
		}
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}
	
	/**
	 * Builds a DBHelper for the named database and keeps its writable SQLiteDatabase in mDb. Every
	 * method that reads or writes depends on this having run.
	 */
	public void openDB(String dbName) {
		mDbHelper = new DBHelper(mContext, dbName);
		mDb = mDbHelper.getWritableDatabase();
	}
	
	/**
	 * Hands out the shared handle, which is still null before openDB.
	 */
	public SQLiteDatabase getSQLiteDatabase(){
		return mDb;
	}

	/********************************************会话操作****************************************************/

	public long clearChatsDataOfUser() {
		// Runs as one transaction: removes every draft, flags every message deleted, deletes
		// single-chat rows, and keeps group rows but sets their last-message fields and unread
		// count to 0. Returns 1 on commit, -1 if any step throws (all steps roll back), and 0 with
		// no database.
		if (mDb == null){
			return 0L;
		}
		long result = 0;
		mDb.beginTransaction();
		try {
			// 删除 所有
			mDb.delete(TBL_NAME_CHAT_DRAFT, null, null);
			// Messages are only flagged, so the paths they store can still be collected later.
			mDb.update(TBL_NAME_CHAT_MSG, getDeleteCV(), null, null);
			mDb.delete(TBL_NAME_CHAT, String.format("%s=?", CHAT_FIELD_TYPE), new String[]{TBL_VAL_TYPE_SINGLE});
			
			// 所有群聊的未读和最后一条消息更新为无
			ContentValues cv = new ContentValues();
			cv.put(CHAT_FIELD_LAST_MSG_ID, 0); 
			cv.put(CHAT_FIELD_LAST_MSG_CREATEDTIME, 0);
			cv.put(CHAT_FILED_UNREAD_COUNT, 0);
			// Group rows survive so group names and members remain. With last_msg_createdtime at 0
			// they drop out of queryAllChats until a new message arrives.
			mDb.update(TBL_NAME_CHAT, cv, String.format("%s!=?", CHAT_FIELD_TYPE), new String[]{TBL_VAL_TYPE_SINGLE});
			mDb.setTransactionSuccessful();
			result = 1;
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "clearAllChatDatas -- execute error, info=" + ex.getMessage());
			result = -1;
		} finally {
			mDb.endTransaction();
		}
		return result;
	}

	/**
	 * Returns the chats whose ids are in the set, keyed by the id lower-cased with Locale.US, so
	 * callers must lower-case an id before looking it up. A null or empty set, a missing database
	 * or a failed query all give an empty map rather than null.
	 */
	public Map<String, RKCloudChatBaseChat> queryChatInfosByChatIds(Set<String> queryChatIds) {

		// 查询结果参数验证
		if (mDb == null || queryChatIds == null || queryChatIds.size() == 0) {
			return new HashMap<String, RKCloudChatBaseChat>();
		}

		List<String> chatIds = new ArrayList<String>();
		// The set is copied to a list so that the loop filling the placeholders and args works on
		// a fixed snapshot.
		chatIds.addAll(queryChatIds);
		if (chatIds.size() == 0) {
			return new HashMap<String, RKCloudChatBaseChat>();
		}

		Map<String, RKCloudChatBaseChat> results = null;
		String[] args = new String[chatIds.size()];
		int index = 0;
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * FROM ").append(TBL_NAME_CHAT).append(" WHERE ").append(CHAT_FIELD_CHATID).append(" IN(");
		for (String chatId : chatIds) {
			sb.append("?,");
			args[index++] = chatId;
		}
		// Drops the trailing comma: for two ids "IN(?,?," becomes "IN(?,?);" with args {id1, id2}.
		sb.deleteCharAt(sb.length() - 1).append(");");
		Cursor c = null;
		try {
			c = mDb.rawQuery(sb.toString(), args);
			if (c != null && c.getCount() > 0) {
				results = new HashMap<String, RKCloudChatBaseChat>(c.getCount());
				// Column indexes are looked up once, from the first row, and reused for every
				// later row.
				boolean getColumnIndex = false;
				Map<String, Integer> columnIndexs = null;
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					if (!getColumnIndex) {
						columnIndexs = getChatColumnIndexs(c);
						getColumnIndex = true;
					}
					RKCloudChatBaseChat obj = buildChatObj(columnIndexs, c);
					// An id that differs only in case from another maps to the same key, and the
					// row read later replaces the earlier one.
					results.put(obj.mChatId.toLowerCase(Locale.US), obj);
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG,"queryChatInfosByChatIds -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// 返回结果为空的情况
		if (results == null) {
			results = new HashMap<String, RKCloudChatBaseChat>();
		}

		return results;
	}

	/**
	 * Builds the chat list in one joined query. Each chat row is left-joined to the message whose
	 * _id equals its last_msg_id and to its draft. Pinned chats come first by set_top_time, then
	 * chats follow by last message time, last message id and creation time, newest first.
	 */
	public List<RKCloudChatBaseChat> queryAllChats() {

		if (mDb == null) {
			return new ArrayList<RKCloudChatBaseChat>();
		}

		// The filter keeps chats that have a last-message time and a non-empty creater. addChatMsg
		// and batchAddChatMsgs create group rows with creater set to '', so those groups stay
		// hidden until their info is written, for example by batchAddGroups.
		StringBuffer sb = new StringBuffer();
		// @formatter:off
		// 有效类型会话
		sb.append("SELECT a.").append(CHAT_FIELD_CHATID)
		.append(",a.").append(CHAT_FIELD_TYPE)
		.append(",a.").append(CHAT_FIELD_CHAT_NAME)
		.append(",a.").append(CHAT_FIELD_DESCRIPTION)
		.append(",a.").append(CHAT_FIELD_TOTAL_USERS_COUNT)
		.append(",a.").append(CHAT_FILED_UNREAD_COUNT)
		.append(",a.").append(CHAT_FIELD_IS_TOP)
		.append(",a.").append(CHAT_FIELD_LAST_MSG_CREATEDTIME)
		.append(",a.").append(CHAT_FIELD_LAST_MSG_ID)

		// 聊天消息属性
		.append(",b.").append(MSG_FIELD_MSG_SERIAL)
		.append(",b.").append(MSG_FIELD_TYPE)
		.append(",b.").append(MSG_FIELD_CONTENT)
		.append(",b.").append(MSG_FIELD_STATUS)
		.append(",b.").append(MSG_FIELD_DIRECTION)
		.append(",b.").append(MSG_FIELD_SENDER)
		.append(",b.").append(MSG_FILED_EXTENSION)
		.append(",b.").append(MSG_FIELD_FILE_NAME)
		.append(",b.").append(MSG_FIELD_MSG_TIME)
		.append(",b.").append(MSG_FIELD_FILE_SIZE)
		.append(",b.").append(MSG_FIELD_FILE_PATH)
		.append(",b.").append(MSG_FIELD_DURATION)
		.append(",b.").append(MSG_FIELD_THUMB_PATH)
		.append(",b.").append(MSG_FILED_AT_USER)

		// 草稿信息
		.append(",IFNULL(c.").append(CHAT_DRAFT_FIELD_CONTENT).append(",'') draftcontent")
		.append(",IFNULL(c.").append(CHAT_DRAFT_FIELD_EXTENSION).append(",'') draftext")

		// 拼接from表
		.append(" FROM ").append(TBL_NAME_CHAT).append(" a")
		.append(" LEFT OUTER JOIN ").append(TBL_NAME_CHAT_MSG).append(" b")
		.append(" ON a.").append(CHAT_FIELD_CHATID).append("=b.").append(MSG_FIELD_CHATID)
		.append(" AND a.").append(CHAT_FIELD_LAST_MSG_ID).append("=b.").append(MSG_FIELD_ID)
		.append(" LEFT OUTER JOIN ").append(TBL_NAME_CHAT_DRAFT).append(" c")
		.append(" ON a.").append(CHAT_FIELD_CHATID).append("=c.").append(CHAT_DRAFT_FIELD_CHATID)

		// 拼接条件
		.append(" WHERE a.").append(CHAT_FIELD_LAST_MSG_CREATEDTIME).append(">0")
		.append(" AND a.").append(CHAT_FIELD_CREATER).append("!=''")
		
		// 拼接排序
		.append(" ORDER BY a.").append(CHAT_FIELD_SET_TOP_TIME).append(" DESC,b.").append(MSG_FIELD_MSG_TIME).append(" DESC")
		.append(",a.").append(CHAT_FIELD_LAST_MSG_ID).append(" DESC,a.").append(CHAT_FIELD_CREATEDTIME).append(" DESC;");
		// @formatter:on

		// 遍历查询结果，创建聊天实体对象
		List<RKCloudChatBaseChat> results = null;

		// 预先定义一些下标字段，节省解析遍历游标时获取列下标时间消耗，直接用整数值
		int index_chatId = 0, index_chatType = 1, index_chatName = 2, index_remark = 3, index_userCount = 4,
				index_unreadCnt = 5, index_istop = 6, index_lastMsgCreatedTime = 7, index_lastMsgId = 8,
				index_msgSerialNum = 9, index_msgType = 10, index_content = 11, index_status = 12, index_direction = 13,
				index_sender = 14, index_extension = 15, index_fname = 16, index_lastMsgTime = 17, index_fsize = 18,
				index_fpath = 19, index_duration = 20, index_thumb = 21, index_atuser = 22, index_draftcontent = 23,
				index_draftext = 24;

		// The fixed indexes 0 to 24 follow the SELECT list above in order, so adding, removing or
		// reordering a selected column means shifting them to match.
		Cursor c = null;
		try {
			c = mDb.rawQuery(sb.toString(), null);
			if (c != null && c.getCount() > 0) {
				results = new ArrayList<RKCloudChatBaseChat>(c.getCount());
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

					// 创建聊天对象
					RKCloudChatBaseChat chatObj = null;
					String chatType = c.getString(index_chatType);
					// Rows whose type is neither SINGLE nor GROUP are skipped, so the list can be
					// shorter than the cursor.
					if (TBL_VAL_TYPE_SINGLE.equals(chatType)) {
						chatObj = new SingleChat();
					} else if (TBL_VAL_TYPE_GROUP.equals(chatType)) {
						chatObj = new GroupChat();
					}

					// 若会话对象为空，说明不是（单聊，群聊）,但是需要过滤掉无效会话
					if (null == chatObj) {
						continue;
					}

					chatObj.mChatId = c.getString(index_chatId);
					chatObj.mChatName = c.getString(index_chatName);
					chatObj.mGroupDescription = c.getString(index_remark);
					chatObj.mTotalUsersCount = c.getInt(index_userCount);
					chatObj.mUnReadMsgCnt = c.getInt(index_unreadCnt);
					chatObj.mLastMsgCreatedTime = c.getLong(index_lastMsgCreatedTime);
					chatObj.mIsTop = c.getInt(index_istop);

					// 草稿处理
					String draftContent = c.getString(index_draftcontent);
					String draftExt = c.getString(index_draftext);
					if (!TextUtils.isEmpty(draftContent)) {
						TextMessage msgObj = new TextMessage();
						msgObj.mContent = draftContent;
						msgObj.mExtension = draftExt;
						msgObj.mSender = RKCloud.getUserName();
						msgObj.mDirection = MSG_DIRECTION.SEND;
						msgObj.mStatus = MSG_STATUS.SEND_SENDING;
						msgObj.mIsDraft = true;
						chatObj.mLastMsgObj = msgObj;
					} else {

						// 解析最后一条消息对象
						long lastMsgId = c.getLong(index_lastMsgId);
						chatObj.mLastMsgId = lastMsgId;
						RKCloudChatBaseMessage msgObj = null;
						// last_msg_id 0 means the chat has no undeleted message, and mLastMsgObj
						// stays null. An unknown message type leaves it null as well.
						if (lastMsgId > 0) {
							String type = c.getString(index_msgType);
							if (TBL_VAL_MSG_TYPE_TEXT.equals(type)) {
								msgObj = new TextMessage();
							} else if (TBL_VAL_MSG_TYPE_IMAGE.equals(type)) {
								msgObj = new ImageMessage();
							} else if (TBL_VAL_MSG_TYPE_AUDIO.equals(type)) {
								msgObj = new AudioMessage();
							} else if (TBL_VAL_MSG_TYPE_VIDEO.equals(type)) {
								msgObj = new VideoMessage();
							} else if (TBL_VAL_MSG_TYPE_FILE.equals(type)) {
								msgObj = new FileMessage();
							} else if (TBL_VAL_MSG_TYPE_CUSTOM.equals(type)) {
								msgObj = new CustomMessage();
							} else if (TBL_VAL_MSG_TYPE_LOCAL.equals(type)) {
								msgObj = new LocalMessage();
							} else if (TBL_VAL_MSG_TYPE_TIP.equals(type)) {
								msgObj = new TipMessage();
							}

							// 若消息对象不为空（说明是有效消息类型），将游标中字段解析到消息对象中
							if (msgObj != null) {
								msgObj.mId = lastMsgId;
								msgObj.mChatId = c.getString(index_chatId);
								msgObj.mMsgSerialNum = c.getString(index_msgSerialNum);
								msgObj.mContent = c.getString(index_content);
								String statusStr = c.getString(index_status);
								if (!TextUtils.isEmpty(statusStr)) {
									// valueOf throws for a name that is not in the enum. The outer
									// catch then ends the scan, and the chats already added are
									// still returned.
									msgObj.mStatus = RKCloudChatBaseMessage.MSG_STATUS.valueOf(statusStr);
								}
								String directionStr = c.getString(index_direction);
								if (!TextUtils.isEmpty(directionStr)) {
									msgObj.mDirection = RKCloudChatBaseMessage.MSG_DIRECTION.valueOf(directionStr);
								}
								msgObj.mSender = c.getString(index_sender);
								msgObj.mExtension = c.getString(index_extension);
								msgObj.mFileName = c.getString(index_fname);
								msgObj.mFileSize = c.getLong(index_fsize);
								msgObj.mFilePath = c.getString(index_fpath);
								msgObj.mDuration = c.getInt(index_duration);
								msgObj.mThumbPath = c.getString(index_thumb);
								msgObj.mMsgTime = c.getLong(index_lastMsgTime);

								if (msgObj instanceof TextMessage) {
									((TextMessage) msgObj).setAtUser(c.getString(index_atuser));
								}
								// 赋值给聊天对象
								chatObj.mLastMsgObj = msgObj;
							}
						}
					}
					// Each chat with a recognised type is added once; the joins select at most one
					// message row and one draft row per chat id.
					results.add(chatObj);
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG,"queryAllChats -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// 返回结果为空的情况
		if (results == null) {
			results = new ArrayList<RKCloudChatBaseChat>();
		}

		return results;
	}

	/**
	 * Returns null for an empty id, for no matching row, or for a row whose type buildChatObj does
	 * not map. Only the first row is read.
	 */
	public RKCloudChatBaseChat queryChatBaseInfo(String chatId) {

		// 查询参数，结果参数验证
		if (mDb == null || TextUtils.isEmpty(chatId)) {
			return null;
		}

		// 构建查询参数
		String where = String.format("%s=?", CHAT_FIELD_CHATID);
		String[] args = { chatId };

		RKCloudChatBaseChat obj = null;

		// 执行查询
		Cursor c = null;
		try {
			c = mDb.query(TBL_NAME_CHAT, null, where, args, null, null, null);
			if (c != null && c.getCount() > 0) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					Map<String, Integer> columnIndexs = getChatColumnIndexs(c);
					obj = buildChatObj(columnIndexs, c);
					break;
				}
				// The cursor is closed here and set to null so the finally block does not close it
				// a second time.
				c.close();
				c = null;
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG,"queryChatBaseInfo -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return obj;
	}

	/**
	 * 会话是否已存在
	 * 
	 * @param chatId
	 *            会话id
	 * @return true-该会话已存在 false-该会话不存在
	 */
	public boolean isExistGroupChat(String chatId) {

		// 查询参数，结果参数验证
		if (mDb == null || TextUtils.isEmpty(chatId)) {
			return false;
		}

		boolean result = false;

		// Only GROUP rows count, so a single chat stored under the same id gives false.
		String where = String.format("%s=? AND %s=?", CHAT_FIELD_CHATID, CHAT_FIELD_TYPE);
		String[] args = { chatId, TBL_VAL_TYPE_GROUP };

		// 执行查询
		Cursor c = null;
		try {
			c = mDb.query(TBL_NAME_CHAT, null, where, args, null, null, null);
			if (c != null && c.getCount() > 0) {
				result = true;
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "isExistGroupChat -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	/**
	 * type selects the filter: 0 for all groups, 1 for groups created by regUser, 2 for groups
	 * regUser did not create. info_last_synctime above 0 limits it to groups whose info has been
	 * written with a sync time. Any other type leaves where and args null, so every row of the
	 * chat table is returned.
	 */
	public List<RKCloudChatBaseChat> queryAllGroupsInfo(String regUser, int type) {

		// 查询参数，结果参数验证
		if (mDb == null || TextUtils.isEmpty(regUser)) {
			return new ArrayList<RKCloudChatBaseChat>();
		}

		// 创建参数
		List<RKCloudChatBaseChat> results = null;

		Cursor c = null;

		// 构建查询参数
		String where = null;
		String[] args = null;
		// Newest groups by creation time come first.
		String order = String.format("%s DESC", CHAT_FIELD_CREATEDTIME);

		if (type == 0) { // 所有群
			where = String.format("%s>0 AND %s=?", CHAT_FIELD_INFO_LAST_SYNCTIME, CHAT_FIELD_TYPE);
			args = new String[] { TBL_VAL_TYPE_GROUP };

		} else if (1 == type) { // 我创建的
			where = String.format("%s>0 AND %s=? AND %s=?", CHAT_FIELD_INFO_LAST_SYNCTIME, CHAT_FIELD_TYPE,
					CHAT_FIELD_CREATER);
			args = new String[] { TBL_VAL_TYPE_GROUP, regUser };
		} else if (2 == type) { // 我加入的
			where = String.format("%s>0 AND %s=? AND %s!=?", CHAT_FIELD_INFO_LAST_SYNCTIME, CHAT_FIELD_TYPE,
					CHAT_FIELD_CREATER);
			args = new String[] { TBL_VAL_TYPE_GROUP, regUser };
		}

		// 执行查询
		try {
			c = mDb.query(TBL_NAME_CHAT, null, where, args, null, null, order);
			if (c != null && c.getCount() > 0) {
				results = new ArrayList<RKCloudChatBaseChat>(c.getCount());
				boolean getColumnIndex = false;
				Map<String, Integer> columnIndexs = null;
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					if (!getColumnIndex) {
						columnIndexs = getChatColumnIndexs(c);
						getColumnIndex = true;
					}
					RKCloudChatBaseChat obj = buildChatObj(columnIndexs, c);
					results.add(obj);
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG,"queryAllGroupsInfo -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		if (null == results) {
			results = new ArrayList<RKCloudChatBaseChat>();
		}

		// 返回查询结果
		return results;
	}

	/**
	 * Replaces the local group set with insertObjs. Local group ids are read first and
	 * lower-cased. Each incoming group either updates its existing row or is inserted, all in one
	 * transaction. Local groups missing from the input are then passed to deleteChat one at a
	 * time, outside that transaction. Returns how many updates and inserts changed a row.
	 */
	public synchronized long batchAddGroups(List<GroupChat> insertObjs) {

		if (mDb == null) {
			return 0;
		}

		// A null or empty insertObjs leaves objs empty, so every local group goes on to
		// deleteChat.
		List<GroupChat> objs = new ArrayList<GroupChat>();
		if (insertObjs != null && insertObjs.size() > 0) {
			objs.addAll(insertObjs);
		}

		long result = 0;

		// 查询出所有本地已经存在的群id，更新
		List<String> hasExistGroupIds = null;
		Cursor c = null;
		try {
			c = mDb.query(TBL_NAME_CHAT, new String[] { CHAT_FIELD_CHATID },
					String.format("%s=?", CHAT_FIELD_TYPE), new String[] { TBL_VAL_TYPE_GROUP }, null, null, null);
			if (c != null && c.getCount() > 0) {
				hasExistGroupIds = new ArrayList<String>(c.getCount());
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					hasExistGroupIds.add(c.getString(0).toLowerCase(Locale.US));
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG,"batchAddGroups -- get exist groups info error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		if (hasExistGroupIds == null) {
			hasExistGroupIds = new ArrayList<String>();
		}

		// The transaction is committed even when a single update or insert fails, because each
		// failure is caught and logged inside the loop.
		mDb.beginTransaction();
		for (GroupChat obj : objs) {
			// Ids are compared in lower case on both sides, but the update below matches chat_id
			// exactly as obj.mChatId has it.
			if (hasExistGroupIds.contains(obj.mChatId.toLowerCase(Locale.US))) {
				// 更新会话信息
				ContentValues cv = new ContentValues();
				cv.put(CHAT_FIELD_CHAT_NAME, obj.mChatName);
				cv.put(CHAT_FIELD_CREATER, obj.getGroupCreater());
				cv.put(CHAT_FIELD_CREATEDTIME, obj.mCreatedTime);
				cv.put(CHAT_FIELD_TOTAL_USERS_COUNT, obj.mTotalUsersCount);
				cv.put(CHAT_FIELD_INVITE_AUTHORITY, obj.mInviteAuth);
				cv.put(CHAT_FIELD_INFO_LAST_SYNCTIME, obj.mInfoLastSyncTime);
				cv.put(CHAT_FIELD_REMIND_STATUS, obj.getRemindStatus());
				
				try {
					if (mDb.update(TBL_NAME_CHAT, cv, String.format("%s=?", CHAT_FIELD_CHATID), new String[] { obj.mChatId }) > 0) {
						result += 1;
					}
				} catch (Exception ex) {
					RKCloudLog.w(TAG, "batchAddGroups--update conv error, info=" + ex.getMessage());
				}

				// 移除掉已经更新的对象id
				hasExistGroupIds.remove(obj.mChatId.toLowerCase(Locale.US));
			} else {
				try {
					// 新增群
					if (mDb.insert(TBL_NAME_CHAT, null, convertToCV(obj)) > 0) {
						result += 1;
					}
				} catch (Exception ex) {
					RKCloudLog.w(TAG, "batchAddGroups--add conv error, info=" + ex.getMessage());
				}
			}
		}
		mDb.setTransactionSuccessful();
		mDb.endTransaction();

		// 对剩余已经不属于我们会话从本地删除
		if (hasExistGroupIds.size() > 0) {
			for (String groupId : hasExistGroupIds) {
				// For a group row, deleteChat removes its draft, flags its messages and sets its
				// last-message fields to 0, but keeps the row.
				deleteChat(groupId);
			}
		}

		return result;
	}

	/**
	 * 插入单聊会话信息
	 * 
	 * @param chatId
	 *            聊天对象id
	 * @return >0 插入成功 -1 插入失败 0 不需要插入单聊信息
	 */
	public long addSingleChat(String chatId) {

		// 插入参数验证
		if (mDb == null || TextUtils.isEmpty(chatId)) {
			return 0;
		}

		long result = 0;

		// 添加会话
		StringBuffer convInsertSql = new StringBuffer();
		// INSERT OR IGNORE leaves an existing chat untouched, and the method still returns 1 in
		// that case. The new row gets the current user as creater, a users count of 2, and the
		// current time written directly into the SQL.
		convInsertSql.append("INSERT OR IGNORE INTO ").append(TBL_NAME_CHAT).append("(").append(CHAT_FIELD_CHATID)
				.append(",").append(CHAT_FIELD_CREATER).append(",").append(CHAT_FIELD_TYPE).append(",")
				.append(CHAT_FIELD_CREATEDTIME).append(",").append(CHAT_FIELD_TOTAL_USERS_COUNT).append(") ")
				.append("VALUES(?,?,?,").append(System.currentTimeMillis()).append(",2);");
		try {
			mDb.execSQL(convInsertSql.toString(), new String[] { chatId, RKCloud.getUserName(), TBL_VAL_TYPE_SINGLE });
			result = 1;
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "addSingleChat -- execute db error, info=" + ex.getMessage());
			result = -1;
		}
		return result;
	}

	/**
	 * 向本地添加群聊信息
	 * 
	 * @param obj
	 */
	public long addGroupInfo(GroupChat obj) {
		if (mDb == null || obj == null) {
			return 0;
		}

		long result = 0;
		try {
			// insert gives the new row id, or -1 when SQLite rejects the row, for example on a
			// duplicate key.
			result = mDb.insert(TBL_NAME_CHAT, null, convertToCV(obj));
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "addGroupInfo -- execute db error, info=" + ex.getMessage());
			result = -1;
		}
		return result;
	}

	/**
	 * 根据实体进行会话更新
	 * 
	 * @param obj
	 * @return 小于等于0更新失败，大于0更新成功
	 */
	public long updateChatInfo(RKCloudChatBaseChat obj) {

		if (mDb == null || obj == null) {
			return 0;
		}

		long result = 0;
		try {
			// convertToCV leaves out fields holding -1 or empty strings, so only the fields the
			// object sets are overwritten. The row is matched by mChatId.
			ContentValues cv = convertToCV(obj);
			result = mDb.update(TBL_NAME_CHAT, cv, String.format("%s=?", CHAT_FIELD_CHATID), new String[] { obj.mChatId });
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "updateChatInfo -- execute db error, info=" + ex.getMessage());
			result = -1;
		}
		return result;
	}

	/**
	 * 根据会话id，属性更新会话信息
	 * 
	 * @param chatId
	 * @param cv
	 * @return 小于等于0更新失败，大于0更新成功
	 */
	public long updateChatInfo(String chatId, ContentValues cv) {
		if (mDb == null || TextUtils.isEmpty(chatId) || cv == null) {
			return 0;
		}
		long result = 0;

		// 构造更新条件
		String where = String.format("%s=?", CHAT_FIELD_CHATID);
		String[] args = { chatId };
		try {
			// Returns the number of rows updated: 0 when no chat has this id.
			result = mDb.update(TBL_NAME_CHAT, cv, where, args);
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "updateChatInfo -- execute db error, info=" + ex.getMessage());
			result = -1;
		}
		return result;
	}

	public long updateGroupUserCount(String chatId, int count) {
		ContentValues cv = new ContentValues();
		cv.put(CHAT_FIELD_TOTAL_USERS_COUNT, count);
		return updateChatInfo(chatId, cv);
	}

	public long updateGroupCreater(String chatId, String toAccount) {
		ContentValues cv = new ContentValues();
		cv.put(CHAT_FIELD_CREATER, toAccount);
		return updateChatInfo(chatId, cv);
	}

	/**
	 * 更新会话的最后一条消息相关信息，包括（时间，id）
	 * 
	 * @param chatId
	 * @return 小于等于0更新失败，大于0更新成功
	 */
	public long updateChatLastMsgInfo(String chatId) {

		if (mDb == null || TextUtils.isEmpty(chatId)) {
			return 0;
		}

		long result = 0;

		// 更新sql语句执行
		StringBuilder sb = new StringBuilder();
		// Both subqueries pick the newest undeleted message by CHAT_MSG_ORDER_BY, that is by
		// msg_time and not by created_time. last_msg_createdtime therefore holds the created_time
		// of the message with the greatest msg_time. With no such message IFNULL sets both fields
		// to 0 and the chat leaves queryAllChats. Returns 1 even when no chat row matched.
		sb.append("UPDATE ").append(TBL_NAME_CHAT)
		.append(" SET ")
		.append(CHAT_FIELD_LAST_MSG_ID).append("=IFNULL((SELECT ").append(MSG_FIELD_ID)
		.append(" FROM ").append(TBL_NAME_CHAT_MSG)
		.append(" WHERE ").append(MSG_FIELD_CHATID).append("=? AND ").append(MSG_FIELD_DELETE).append("=?")
		.append(" ORDER BY ").append(CHAT_MSG_ORDER_BY).append(" LIMIT 0,1), 0)")
		.append(", ")
		.append(CHAT_FIELD_LAST_MSG_CREATEDTIME).append("=IFNULL((SELECT ").append(MSG_FIELD_CREATEDTIME)
		.append(" FROM ").append(TBL_NAME_CHAT_MSG)
		.append(" WHERE ").append(MSG_FIELD_CHATID).append("=? AND ").append(MSG_FIELD_DELETE).append("=?")
		.append(" ORDER BY ").append(CHAT_MSG_ORDER_BY).append(" LIMIT 0,1), 0)")
		.append(" WHERE ").append(CHAT_FIELD_CHATID).append("=?").append(";");
		
		// The same id is bound three times: once for each subquery, which takes only messages not
		// deleted, and once for the outer WHERE.
		String[] args = { chatId, "0", chatId, "0", chatId };
		try {
			mDb.execSQL(sb.toString(), args);
			result = 1;
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "updateChatLastMsgInfo -- execute db error, info=" + ex.getMessage());
			result = -1;
		}
		return result;
	}
	
	public long deleteChat(String chatId) {

		// 删除参数验证
		if (mDb == null || TextUtils.isEmpty(chatId)) {
			return 0;
		}

		long result = 0;

		// The type is read before the transaction because it decides which branch runs. A missing
		// row or an unmapped type gives null, which takes the single-chat branch.
		RKCloudChatBaseChat chatObj = queryChatBaseInfo(chatId);
		
		mDb.beginTransaction();
		try {
			// 删除会话的草稿内容
			mDb.delete(TBL_NAME_CHAT_DRAFT, String.format("%s=?", CHAT_DRAFT_FIELD_CHATID), new String[] { chatId });

			// 删除会话的聊天消息
			mDb.update(TBL_NAME_CHAT_MSG, getDeleteCV(), String.format("%s=?", MSG_FIELD_CHATID), new String[] { chatId });

			// Single chats lose their row and any member rows. Group rows are kept with the last
			// message and unread count set to 0, so group info survives and the chat simply stops
			// being listed.
			if (chatObj == null || chatObj instanceof SingleChat) {
				// 清空单聊数据
				mDb.delete(TBL_NAME_CHAT_USER, String.format("%s=?", CHAT_USERS_FIELD_CHATID), new String[] { chatId });
				mDb.delete(TBL_NAME_CHAT, String.format("%s=?", CHAT_FIELD_CHATID), new String[] { chatId });
			} else if (chatObj instanceof GroupChat) {
				// 更新群聊会话最后一条消息为无
				ContentValues cv = new ContentValues();
				cv.put(CHAT_FIELD_LAST_MSG_ID, 0);
				cv.put(CHAT_FIELD_LAST_MSG_CREATEDTIME, 0);
				cv.put(CHAT_FILED_UNREAD_COUNT, 0);
				mDb.update(TBL_NAME_CHAT, cv, String.format("%s=? AND %s=?", CHAT_FIELD_CHATID, CHAT_FIELD_TYPE), new String[] { chatId, TBL_VAL_TYPE_GROUP });
			}
			mDb.setTransactionSuccessful();
			result = 1;
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "deleteChat -- execute db error, info=" + ex.getMessage());
			result = -1;
		} finally {
			mDb.endTransaction();
		}

		return result;
	}
	
	public long clearChatAllInfos(String chatId) {
		 
		// 清空参数验证
		if (mDb == null || TextUtils.isEmpty(chatId)) {
			return 0;
		}

		long result = 0;
		
		// Unlike deleteChat this removes the chat row whatever its type, group rows included,
		// together with drafts, member rows and the message flags, in one transaction.
		mDb.beginTransaction();
		try {
			//删除会话的草稿内容
			mDb.delete(TBL_NAME_CHAT_DRAFT, String.format("%s=?", CHAT_DRAFT_FIELD_CHATID), new String[] { chatId });

			// 删除会话的聊天消息
			mDb.update(TBL_NAME_CHAT_MSG, getDeleteCV(), String.format("%s=?", MSG_FIELD_CHATID), new String[] { chatId });
			
			//清空聊天信息
			mDb.delete(TBL_NAME_CHAT_USER, String.format("%s=?", CHAT_USERS_FIELD_CHATID), new String[] { chatId });
			mDb.delete(TBL_NAME_CHAT, String.format("%s=?", CHAT_FIELD_CHATID), new String[] { chatId });
			
			mDb.setTransactionSuccessful();
			result = 1;
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "deleteChat -- execute db error, info=" + ex.getMessage());
			result = -1;
		} finally {
			mDb.endTransaction();
		}

		return result;
	}
	
	public int queryAllUnReadCount() {

		// 查询参数，结果参数验证
		if (mDb == null) {
			return 0;
		}

		int result = 0;

		StringBuffer sb = new StringBuffer();
		// Uses the same filter as queryAllChats, so only listed chats add to the total. total()
		// gives 0.0 when no row matches, and the read then yields 0.
		sb.append("SELECT total(").append(CHAT_FILED_UNREAD_COUNT).append(")")
				.append(" FROM ").append(TBL_NAME_CHAT)
				.append(" WHERE ").append(CHAT_FIELD_LAST_MSG_CREATEDTIME).append(">0")
				.append(" AND ").append(CHAT_FIELD_CREATER).append("!=''").append(";");

		Cursor c = null;
		try {
			c = mDb.rawQuery(sb.toString(), null);
			if (c != null && c.getCount() > 0) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					// total()返回浮点值，直接按整数读取
					result = c.getInt(0);
					break;
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "queryAllUnReadCount --  execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return result;
	}

	/********************************************群聊成员操作****************************************************/

	/**
	 * 查询群成员集合
	 * 
	 * @param chatId
	 * @return
	 */
	public List<String> queryChatUsers(String chatId) {

		// 查询参数，结果参数验证
		if (mDb == null || TextUtils.isEmpty(chatId)) {
			return new ArrayList<String>();
		}

		// DISTINCT collapses repeated rows for the same account, and the accounts come back in
		// sorted order.
		String sql = new StringBuffer().append("SELECT DISTINCT ").append(CHAT_USERS_FIELD_USERACC).append(" FROM ")
				.append(TBL_NAME_CHAT_USER).append(" WHERE ").append(CHAT_USERS_FIELD_CHATID).append("=?")
				.append(" ORDER BY ").append(CHAT_USERS_FIELD_USERACC).append(";").toString();
		String[] args = { chatId };

		List<String> users = null;
		Cursor c = null;
		try {
			c = mDb.rawQuery(sql, args);
			if (c != null && c.getCount() > 0) {
				users = new ArrayList<String>(c.getCount());
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					users.add(c.getString(0));
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "queryChatUsers -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return users == null ? new ArrayList<String>() : users;
	}

	/**
	 * 同步群成员
	 * 
	 * @param chatId
	 * @param syncUsers
	 */
	public synchronized long syncGroupUsers(String chatId, List<String> syncUsers) {

		// 同步参数验证
		if (mDb == null || TextUtils.isEmpty(chatId) || syncUsers == null || syncUsers.size() == 0) {
			return 0;
		}

		// The early return means an empty list never clears the members; only a non-empty list
		// replaces them.
		List<String> users = new ArrayList<String>();
		users.addAll(syncUsers);
		if (users.size() == 0) {
			return 0;
		}

		long result = 0;

		// The old members are deleted and the new ones inserted in one transaction. A failed
		// delete is only logged and the inserts still go ahead. Returns the number of rows
		// inserted.
		mDb.beginTransaction();

		// 清除群所有已有成员
		try {
			mDb.delete(TBL_NAME_CHAT_USER, String.format("%s=?", CHAT_USERS_FIELD_CHATID), new String[] { chatId });
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "syncGroupUsers -- deleter all users error, info=" + ex.getMessage());
		}

		// 迭代插入新的群成员
		for (String user : users) {
			try {
				ContentValues cv = new ContentValues();
				cv.put(CHAT_USERS_FIELD_CHATID, chatId);
				cv.put(CHAT_USERS_FIELD_USERACC, user);
				if (mDb.insert(TBL_NAME_CHAT_USER, null, cv) > 0) {
					result += 1;
				}
			} catch (Exception ex) {
				RKCloudLog.w(TAG, "syncGroupUsers -- insert user error, info=" + ex.getMessage());
			}
		}
		mDb.setTransactionSuccessful();
		mDb.endTransaction();

		return result;
	}

	/**
	 * 增加群成员
	 * 
	 * @param chatId
	 * @param syncUsers
	 */
	public long addGroupUsers(String chatId, List<String> syncUsers) {

		// 同步参数验证
		if (mDb == null || TextUtils.isEmpty(chatId) || syncUsers == null || syncUsers.size() == 0) {
			return 0;
		}

		List<String> users = new ArrayList<String>();
		users.addAll(syncUsers);
		if (users.size() == 0) {
			return 0;
		}

		long result = 0;

		// Existing member rows are kept. An account already present gets another row unless the
		// table rejects it, and queryChatUsers' DISTINCT hides any repeat.
		mDb.beginTransaction();

		// 迭代插入新的群成员
		for (String user : users) {
			try {
				ContentValues cv = new ContentValues();
				cv.put(CHAT_USERS_FIELD_CHATID, chatId);
				cv.put(CHAT_USERS_FIELD_USERACC, user);
				if (mDb.insert(TBL_NAME_CHAT_USER, null, cv) > 0) {
					result += 1;
				}
			} catch (Exception ex) {
				RKCloudLog.w(TAG, "addGroupUsers -- insert user error, info=" + ex.getMessage());
			}
		}
		mDb.setTransactionSuccessful();
		mDb.endTransaction();

		return result;
	}

	/**
	 * 删除群成员
	 * 
	 * @param chatId
	 * @param users
	 * @return
	 */
	public long deleteGroupUsers(String chatId, String... users) {

		// 删除参数参数验证
		if (mDb == null || TextUtils.isEmpty(chatId) || users == null || users.length == 0) {
			return 0;
		}

		// 删除sql语句生成
		StringBuffer delSql = new StringBuffer();
		// The first placeholder is the chat id and the rest are accounts. Example: users
		// ("u1","u2") give "...chat_id=? AND user_account IN(?,?);" with args {chatId,"u1","u2"}.
		// Returns 1 even when nothing matched.
		delSql.append("DELETE FROM ").append(TBL_NAME_CHAT_USER).append(" WHERE ").append(CHAT_USERS_FIELD_CHATID)
				.append("=?").append(" AND ").append(CHAT_USERS_FIELD_USERACC).append(" IN(");
		// 参数数组索引
		int index = 0;
		String[] args = new String[users.length + 1];
		args[index++] = chatId;
		// 动态拼接
		for (String content : users) {
			delSql.append("?,");
			args[index++] = content;
		}
		// sql语句拼接
		delSql.deleteCharAt(delSql.length() - 1).append(");");

		long delResult = 0;
		try {
			mDb.execSQL(delSql.toString(), args);
			delResult = 1;
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "deleteGroupUsers -- execute db error, info=" + ex.getMessage());
			delResult = -1;
		}
		return delResult;
	}

	/********************************************************************消息*****************************************************************/

	/**
	 * 查询会话消息
	 */
	public List<RKCloudChatBaseMessage> queryMsgsInChat(String chatId, int limit) {

		// 查询参数，结果参数验证
		if (mDb == null || TextUtils.isEmpty(chatId) || limit <= 0) {
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		// 创建查询语句
		StringBuffer sb = new StringBuffer();
		// Takes the newest `limit` undeleted messages in DESC order. sortMsgDatas then puts them
		// in ascending _id order, which can differ from msg_time order. Example: 50 messages and
		// limit 20 give the 20 newest, oldest first.
		sb.append("SELECT * FROM ").append(TBL_NAME_CHAT_MSG).append(" WHERE ")
		.append(MSG_FIELD_CHATID).append("=? AND ").append(MSG_FIELD_DELETE).append("=0 ")
		.append(" ORDER BY ").append(CHAT_MSG_ORDER_BY).append(" LIMIT ?;");
		String[] args = { chatId, String.valueOf(limit) };

		Cursor c = null;
		List<RKCloudChatBaseMessage> msgs = null;
		boolean getColumnIndex = false;
		Map<String, Integer> columnIndexs = null;
		try {
			c = mDb.rawQuery(sb.toString(), args);
			if (c != null && c.getCount() > 0) {
				msgs = new ArrayList<RKCloudChatBaseMessage>(c.getCount());
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					if (!getColumnIndex) {
						columnIndexs = getMsgColumnIndexs(c);
						getColumnIndex = true;
					}
					RKCloudChatBaseMessage obj = buildMsgObj(columnIndexs, c);
					if (obj != null) {
						msgs.add(obj);
					}
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "queryMsgsInChat -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (msgs != null) {
			if (msgs.size() > 0) {
				// The re-sort turns the newest-first page into ascending _id order for display.
				sortMsgDatas(msgs);
			}
		} else {
			msgs = new ArrayList<RKCloudChatBaseMessage>();
		}
		return msgs;
	}

	/**
	 * 查询会话消息
	 * 
	 * @param chatId
	 * @param minMsgId
	 * @return
	 */
	public List<RKCloudChatBaseMessage> queryMsgsInChat(String chatId, long minMsgId) {

		// 查询参数，结果参数验证
		if (mDb == null || TextUtils.isEmpty(chatId) || minMsgId <= 0) {
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		// 查询id对应的消息是否存在
		RKCloudChatBaseMessage msg = queryChatMsg(minMsgId);
		// The anchor is looked up by _id without the _delete filter, so a deleted anchor still
		// works. An unknown id gives an empty list.
		if (msg == null) {
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		// 创建查询语句
		StringBuffer sb = new StringBuffer();
		// Returns every undeleted message whose msg_time is at or after the anchor's, ascending
		// and without a limit. The anchor itself and any messages tied with it are included.
		sb.append("SELECT * FROM ").append(TBL_NAME_CHAT_MSG).append(" WHERE ").append(MSG_FIELD_CHATID).append("=?")
				.append(" AND ").append(MSG_FIELD_DELETE).append("=0 ").append(" AND ").append(MSG_FIELD_MSG_TIME)
				.append(">=? ").append(" ORDER BY ").append(CHAT_MSG_ORDER_BY_ASC).append(";");
		String[] args = { chatId, String.valueOf(msg.getMsgTime()) };

		// 查询结果解析处理
		Cursor c = null;
		List<RKCloudChatBaseMessage> msgs = null;
		boolean getColumnIndex = false;
		Map<String, Integer> columnIndexs = null;
		try {
			c = mDb.rawQuery(sb.toString(), args);
			if (c != null && c.getCount() > 0) {
				msgs = new ArrayList<RKCloudChatBaseMessage>(c.getCount());
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					if (!getColumnIndex) {
						columnIndexs = getMsgColumnIndexs(c);
						getColumnIndex = true;
					}
					RKCloudChatBaseMessage obj = buildMsgObj(columnIndexs, c);
					if (obj != null) {
						msgs.add(obj);
					}
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "queryMsgsInChat -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (msgs == null) {
			msgs = new ArrayList<RKCloudChatBaseMessage>();
		}

		return msgs;
	}

	/**
	 * 查询历史消息
	 * 
	 * @param chatId
	 * @param maxMsgId
	 * @param limit
	 * @return
	 */
	public List<RKCloudChatBaseMessage> queryHistoryMsgsInChat(String chatId, long maxMsgId, int limit) {
		// 查询参数，结果参数验证
		if (mDb == null || TextUtils.isEmpty(chatId) || maxMsgId <= 0 || limit <= 0) {
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		// 查询id对应的消息是否存在
		RKCloudChatBaseMessage msg = queryChatMsg(maxMsgId);
		if (msg == null) {
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		// 创建查询语句
		StringBuffer sb = new StringBuffer();
		// Strict "<" leaves out the anchor and every message sharing its msg_time. The newest
		// `limit` older messages are taken and then re-sorted by _id ascending.
		sb.append("SELECT * FROM ").append(TBL_NAME_CHAT_MSG)
			.append(" WHERE ").append(MSG_FIELD_CHATID).append("=?")
			.append(" AND ").append(MSG_FIELD_DELETE).append("=0 ")
			.append(" AND ").append(MSG_FIELD_MSG_TIME).append("<?")
			.append(" ORDER BY ").append(CHAT_MSG_ORDER_BY)
			.append(" LIMIT ?;");
		String[] args = null;
		args = new String[] { chatId, String.valueOf(msg.getMsgTime()), String.valueOf(limit) };
		
		// 查询结果解析处理
		Cursor c = null;
		List<RKCloudChatBaseMessage> msgs = null;
		boolean getColumnIndex = false;
		Map<String, Integer> columnIndexs = null;
		RKCloudChatBaseMessage obj = null;
		try {
			c = mDb.rawQuery(sb.toString(), args);
			if (c != null && c.getCount() > 0) {
				msgs = new ArrayList<RKCloudChatBaseMessage>(c.getCount());
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					if (!getColumnIndex) {
						columnIndexs = getMsgColumnIndexs(c);
						getColumnIndex = true;
					}
					obj = buildMsgObj(columnIndexs, c);
					if (obj != null) {
						msgs.add(obj);
					}
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "queryHistoryMsgsInChat -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// 消息集合排序处理
		if (msgs != null && msgs.size() > 0) {
			sortMsgDatas(msgs);
		}

		if (msgs == null) {
			msgs = new ArrayList<RKCloudChatBaseMessage>();
		}

		return msgs;
	}

	/**
	 * 查询某一消息类型的所有消息（按消息时间正排序）
	 * 
	 * @param chatId
	 * @param type
	 * @return
	 */
	public List<RKCloudChatBaseMessage> queryAllMsgsByType(String chatId, String type) {

		// 查询参数，结果参数验证
		if (mDb == null || TextUtils.isEmpty(chatId) || TextUtils.isEmpty(type)) {
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		// 创建查询语句
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * FROM ").append(TBL_NAME_CHAT_MSG)
		.append(" WHERE ").append(MSG_FIELD_CHATID).append("=?")
		.append(" AND ").append(MSG_FIELD_TYPE).append("=?")
		.append(" AND ").append(MSG_FIELD_DELETE).append("=?")
		.append(" ORDER BY ").append(CHAT_MSG_ORDER_BY_ASC).append(";");
		// The type is upper-cased so "image" matches the stored "IMAGE". Results come back oldest
		// first.
		String[] args = { chatId, type.toUpperCase(Locale.US), "0" };

		Cursor c = null;
		List<RKCloudChatBaseMessage> msgs = null;
		boolean getColumnIndex = false;
		Map<String, Integer> columnIndexs = null;
		try {
			c = mDb.rawQuery(sb.toString(), args);
			if (c != null && c.getCount() > 0) {
				msgs = new ArrayList<RKCloudChatBaseMessage>(c.getCount());
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					if (!getColumnIndex) {
						columnIndexs = getMsgColumnIndexs(c);
						getColumnIndex = true;
					}
					RKCloudChatBaseMessage obj = buildMsgObj(columnIndexs, c);
					if (obj != null) {
						msgs.add(obj);
					}
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "queryAllMsgsByType -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (msgs == null) {
			msgs = new ArrayList<RKCloudChatBaseMessage>();
		}

		return msgs;
	}

	/**
	 * 消息排序（根据消息id从小到大排序）
	 * 
	 * @param msgs
	 */
	private void sortMsgDatas(List<RKCloudChatBaseMessage> msgs) {
		// Orders by mId only, ascending. Collections.sort is stable, so messages with equal ids
		// keep their order.
		Collections.sort(msgs, new Comparator<RKCloudChatBaseMessage>() {
			@Override
			public int compare(RKCloudChatBaseMessage object1, RKCloudChatBaseMessage object2) {
				if (object1.mId > object2.mId) {
					return 1;
				} else if (object1.mId < object2.mId) {
					return -1;
				} else {
					return 0;
				}
			}
		});
	}

	/**
	 * 获取未读消息数集合中的最小消息id
	 * 
	 * @param chatId
	 */
	public long getLeastMsgIdOfUnreadMsgs(String chatId, int unreadcnt) {

		// 数据库对象判断，查询参数验证
		if (mDb == null || TextUtils.isEmpty(chatId) || unreadcnt <= 0) {
			return 0;
		}

		// 查询sql语句拼接
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ").append(MSG_FIELD_ID).append(" FROM ").append(TBL_NAME_CHAT_MSG).append(" WHERE ")
				.append(MSG_FIELD_CHATID).append("=?").append(" AND ").append(MSG_FIELD_DELETE).append("=0 ")
				.append(" AND ").append(MSG_FIELD_DIRECTION).append("=?").append(" ORDER BY ")
				.append(CHAT_MSG_ORDER_BY).append(" ").append(" LIMIT 0,?;");

		// 条件字段拼接
		String[] args = { chatId, MSG_DIRECTION.RECEIVE.name(), String.valueOf(unreadcnt) };

		// 条件查询处理
		Cursor c = null;
		long msgId = 0;
		try {
			c = mDb.rawQuery(sb.toString(), args);
			if (c != null && c.getCount() > 0) {
				// 获取最小消息id
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					// Rows arrive newest first, so the last one read is the oldest of the
					// `unreadcnt` newest received messages. Example: received ids 5, 8, 9, 12 in
					// time order and unreadcnt 3 read 12, 9, 8 and return 8. The rows are chosen
					// by direction only, not by status. With no received message the result is 0.
					msgId = c.getLong(0);
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG,"getLeastMsgIdOfUnreadMsgs -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return msgId;
	}

	/**
	 * 根据消息id查询消息
	 * 
	 * @param id
	 */
	public RKCloudChatBaseMessage queryChatMsg(long id) {

		// 查询参数，查询结果参数验证
		if (mDb == null) {
			return null;
		}

		// 构建查询条件
		String where = String.format("%s=?", MSG_FIELD_ID);
		// No _delete filter, so a deleted message is still returned. The paging methods depend on
		// this when they use the message as an anchor.
		String[] args = { String.valueOf(id) };

		Cursor c = null;
		RKCloudChatBaseMessage obj = null;
		try {
			c = mDb.query(TBL_NAME_CHAT_MSG, null, where, args, null, null, null);
			if (c != null && c.getCount() > 0) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					Map<String, Integer> columnIndexs = getMsgColumnIndexs(c);
					obj = buildMsgObj(columnIndexs, c);
					break;
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "queryChatMsg -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return obj;
	}

	/**
	 * 根据消息序列号查询消息
	 */
	public RKCloudChatBaseMessage queryChatMsg(String msgSerialNum) {
		// 查询参数，查询结果参数验证
		if (mDb == null || TextUtils.isEmpty(msgSerialNum)) {
			return null;
		}

		// 构建查询条件
		String where = String.format("%s=?", MSG_FIELD_MSG_SERIAL);
		// Serial lookups also ignore _delete, and when several rows share a serial only the first
		// is returned.
		String[] args = { msgSerialNum };

		Cursor c = null;
		RKCloudChatBaseMessage obj = null;
		try {
			c = mDb.query(TBL_NAME_CHAT_MSG, null, where, args, null, null, null);
			if (c != null && c.getCount() > 0) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					Map<String, Integer> columnIndexs = getMsgColumnIndexs(c);
					obj = buildMsgObj(columnIndexs, c);
					break;
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "queryChatMsg -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return obj;
	}
	
	/**
	 * 根据消息的sl值查询消息
	 */
	public RKCloudChatBaseMessage queryChatMsgBySl(long sl) {
		// 查询参数，查询结果参数验证
		if (mDb == null || sl <= 0) {
			return null;
		}

		// 构建查询条件
		String where = String.format("%s=?", MSG_FIELD_SYNC_SL);
		// Like the other single lookups this ignores _delete and returns the first matching row,
		// or null for sl at or below 0.
		String[] args = { String.valueOf(sl) };

		Cursor c = null;
		RKCloudChatBaseMessage obj = null;
		try {
			c = mDb.query(TBL_NAME_CHAT_MSG, null, where, args, null, null, null);
			if (c != null && c.getCount() > 0) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					Map<String, Integer> columnIndexs = getMsgColumnIndexs(c);
					obj = buildMsgObj(columnIndexs, c);
					break;
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "queryChatMsg -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return obj;
	}

	/**
	 * 查询聊天中所有文件资源
	 * 
	 * @param chatId
	 * @return
	 */
	public List<String> queryResFiles(String chatId) {

		// 查询参数验证
		if (mDb == null || chatId == null) {
			return new ArrayList<String>();
		}
		String[] columns = new String[] { MSG_FIELD_THUMB_PATH, MSG_FIELD_FILE_PATH };
		String where = null;
		String[] args = null;
		// "-1" means every message in the table with no filter. The loop then skips empty paths.
		// Neither branch checks _delete, so paths of deleted messages are included, and a failed
		// query returns an empty list without logging.
		if (!chatId.equals("-1")) {
			where = String.format("%s=? AND (%s!='' OR %s!='')", MSG_FIELD_CHATID, MSG_FIELD_THUMB_PATH,
					MSG_FIELD_FILE_PATH);
			args = new String[] { chatId };
		}

		List<String> results = null;
		Cursor c = null;
		try {
			c = mDb.query(TBL_NAME_CHAT_MSG, columns, where, args, null, null, null);
			if (c != null && c.getCount() > 0) {
				results = new ArrayList<String>(c.getCount());
				String thumbPath, filePath;
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					thumbPath = c.getString(0);
					filePath = c.getString(1);
					if (!TextUtils.isEmpty(thumbPath)) {
						results.add(thumbPath);
					}
					if (!TextUtils.isEmpty(filePath)) {
						results.add(filePath);
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return results == null ? new ArrayList<String>() : results;
	}

	/**
	 * 查询会话中某一批消息的所有文件资源
	 * 
	 * @param chatId
	 * @param queryMsgSerialNums
	 */
	public List<String> queryResFiles(String chatId, List<String> queryMsgSerialNums) {

		// 查询参数，条件验证
		if (mDb == null || queryMsgSerialNums == null || queryMsgSerialNums.size() == 0) {
			return new ArrayList<String>();
		}

		List<String> msgSerialNums = new ArrayList<String>();
		msgSerialNums.addAll(queryMsgSerialNums);
		if (msgSerialNums.size() == 0) {
			return new ArrayList<String>();
		}

		// sql语句拼接
		StringBuffer sb = new StringBuffer();
		// Only undeleted messages of this chat with at least one stored path are matched. Serials
		// follow the chat id in args, as in the IN list built below.
		sb.append("SELECT ").append(MSG_FIELD_THUMB_PATH).append(",").append(MSG_FIELD_FILE_PATH).append(" FROM ")
				.append(TBL_NAME_CHAT_MSG).append(" WHERE ").append(MSG_FIELD_CHATID).append("=?").append("AND ")
				.append(MSG_FIELD_DELETE).append("=0 ").append(" AND (").append(MSG_FIELD_THUMB_PATH).append("!=''")
				.append(" OR ").append(MSG_FIELD_FILE_PATH).append("!='')").append(" AND ")
				.append(MSG_FIELD_MSG_SERIAL).append(" IN(");
		String[] args = new String[msgSerialNums.size() + 1];
		int index = 0;
		args[index++] = chatId;
		for (String msgSerialNum : msgSerialNums) {
			sb.append("?,");
			args[index++] = msgSerialNum;
		}
		sb.deleteCharAt(sb.length() - 1).append(");");
		// 条件查询执行
		Cursor c = null;
		List<String> resFiles = null;
		try {
			c = mDb.rawQuery(sb.toString(), args);
			if (c != null && c.getCount() > 0) {
				// Each row can give up to two paths, thumbnail and file, so the list is sized for
				// twice the row count.
				resFiles = new ArrayList<String>(c.getCount() * 2);
				String thumbPath, filePath;
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					thumbPath = c.getString(0);
					filePath = c.getString(1);
					if (!TextUtils.isEmpty(thumbPath)) {
						resFiles.add(thumbPath);
					}
					if (!TextUtils.isEmpty(filePath)) {
						resFiles.add(filePath);
					}
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "queryResFiles -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (resFiles == null) {
			resFiles = new ArrayList<String>();
		}

		return resFiles;
	}

	/**
	 * 查询群聊中的最后一条消息，不包括已经删除的消息
	 * 
	 * @param chatId
	 * @return
	 */
	public RKCloudChatBaseMessage queryLastMsgInfoInGroup(String chatId) {

		// 查询参数，结果参数验证
		if (mDb == null || TextUtils.isEmpty(chatId)) {
			return null;
		}

		// 创建查询语句
		StringBuffer sb = new StringBuffer();
		// Picks the single newest undeleted message by CHAT_MSG_ORDER_BY. The query does not check
		// the chat type, so any chat id works.
		sb.append("SELECT * FROM ").append(TBL_NAME_CHAT_MSG).append(" WHERE ").append(MSG_FIELD_CHATID).append("=?")
				.append(" AND ").append(MSG_FIELD_DELETE).append("=0 ").append(" ORDER BY ").append(CHAT_MSG_ORDER_BY)
				.append(" LIMIT 1;");
		String[] args = { chatId };

		// 查询结果解析处理
		Cursor c = null;
		RKCloudChatBaseMessage obj = null;
		try {
			c = mDb.rawQuery(sb.toString(), args);
			if (c != null && c.getCount() > 0) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					Map<String, Integer> columnIndexs = getMsgColumnIndexs(c);
					obj = buildMsgObj(columnIndexs, c);
					break;
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "queryLastMsgInfoInChat -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return obj;
	}

	/**
	 * 添加聊天消息
	 * 
	 * @param chatType
	 *            会话类型 （单聊还是群聊）
	 * @param obj
	 *            消息实体对象
	 */
	public long addChatMsg(String chatType, RKCloudChatBaseMessage obj) {

		// 更新参数校验
		long result = 0;
		if (mDb == null || TextUtils.isEmpty(chatType) || obj == null || TextUtils.isEmpty(obj.mChatId)) {
			return result;
		}

		// 添加会话
		StringBuffer convInsertSql = new StringBuffer();
		// The chat row is created first so the unread and last-message updates below have a row to
		// change. For SINGLE the creater is the current user with 2 users; for any other type the
		// creater is '' with 0 users. chatType is written into the statement as the type value.
		convInsertSql.append("INSERT OR IGNORE INTO ").append(TBL_NAME_CHAT).append("(").append(CHAT_FIELD_CHATID)
				.append(",").append(CHAT_FIELD_CREATER).append(",").append(CHAT_FIELD_TYPE).append(",")
				.append(CHAT_FIELD_CREATEDTIME).append(",").append(CHAT_FIELD_TOTAL_USERS_COUNT).append(") ")
				.append("VALUES(?,?,'").append(chatType).append("',").append(System.currentTimeMillis()).append(",?);");
		try {
			mDb.execSQL(
					convInsertSql.toString(),
					new String[] { obj.mChatId, TBL_VAL_TYPE_SINGLE.equals(chatType) ? RKCloud.getUserName() : "",
							TBL_VAL_TYPE_SINGLE.equals(chatType) ? "2" : "0" });
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "addChatMsg -- insert conv info to db error, info=" + ex.getMessage());
		}

		// sql 插入转化
		ContentValues cv = convertToCV(obj);
		try {
			// The insert result decides everything after it: a failed insert gives -1 and leaves
			// the chat's counters alone.
			result = mDb.insert(TBL_NAME_CHAT_MSG, null, cv);
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "addChatMsg -- execute db error, info=" + ex.getMessage());
			result = -1;
		}

		if (result > 0) {
			// 重新设置未读数，会话最后一条消息时间
			int unReadCnt = 0;
			// Only a received message in RECEIVE_RECEIVED status that is not a TIP counts as
			// unread. Example: such a text message takes unread_count from 3 to 4; a sent message
			// runs the same UPDATE with +0.
			if (MSG_DIRECTION.RECEIVE == obj.mDirection && MSG_STATUS.RECEIVE_RECEIVED == obj.mStatus
					&& !TBL_VAL_MSG_TYPE_TIP.equals(obj.getType())) {
				unReadCnt = 1;
			}
			StringBuffer updateSql = new StringBuffer();
			updateSql.append("UPDATE ").append(TBL_NAME_CHAT).append(" SET ").append(CHAT_FILED_UNREAD_COUNT)
					.append("=").append(CHAT_FILED_UNREAD_COUNT).append("+").append(unReadCnt).append(" WHERE ")
					.append(CHAT_FIELD_CHATID).append("=?;");
			try {
				mDb.execSQL(updateSql.toString(), new String[] { obj.mChatId });
			} catch (Exception ex) {
				RKCloudLog.w(TAG, "addChatMsg -- update last msg info error, info=" + ex.getMessage());
				// The message row already exists at this point, yet the method reports -1 if the
				// unread update fails.
				result = -1;
			}

			// 更新最后一条消息信息
			updateChatLastMsgInfo(obj.mChatId);
		}

		return result;
	}

	/**
	 * 批量插入离线聊天消息
	 * 
	 * @param msgDatas
	 *            key chatid-value 聊天消息集合
	 * @param singleChatIds
	 *            单聊id集合
	 * @param groupIds
	 *            群聊id
	 * @return
	 */
	public long batchAddChatMsgs(Map<String, List<RKCloudChatBaseMessage>> msgDatas, List<String> singleChatIds,
			List<String> groupIds) {

		long result = 0;

		// 参数合法性验证
		if (mDb == null || msgDatas == null || msgDatas.size() == 0) {
			return result;
		}

		mDb.beginTransaction();

		Set<String> receivedChatIds = msgDatas.keySet(); // 有消息插入的会话id集合
		String chatType = null;
		for (String chatId : receivedChatIds) {
			// 会话类型判断
			chatType = null;
			// The chat type comes from which list holds the id. An id in neither list leaves
			// chatType null, and the text null is then written as the row's type, which
			// buildChatObj and queryAllChats do not map to a chat class.
			if (singleChatIds != null && singleChatIds.contains(chatId)) {
				chatType = TBL_VAL_TYPE_SINGLE;
			} else if (groupIds != null && groupIds.contains(chatId)) {
				chatType = TBL_VAL_TYPE_GROUP;
			}
			// 添加会话
			StringBuffer convInsertSql = new StringBuffer();
			convInsertSql.append("INSERT OR IGNORE INTO ").append(TBL_NAME_CHAT).append("(").append(CHAT_FIELD_CHATID)
					.append(",").append(CHAT_FIELD_CREATER).append(",").append(CHAT_FIELD_TYPE).append(",")
					.append(CHAT_FIELD_CREATEDTIME).append(",").append(CHAT_FIELD_TOTAL_USERS_COUNT).append(") ")
					.append("VALUES(?,?,'").append(chatType).append("',").append(System.currentTimeMillis())
					.append(",?);");
			try {
				mDb.execSQL(
						convInsertSql.toString(),
						new String[] { chatId, TBL_VAL_TYPE_SINGLE.equals(chatType) ? RKCloud.getUserName() : "",
								TBL_VAL_TYPE_SINGLE.equals(chatType) ? "2" : "0" });
			} catch (Exception ex) {
				RKCloudLog.w(TAG, "batchAddChatMsgs -- insert conv info to db error, info=" + ex.getMessage());
			}
			// Everything for all chats runs inside the one transaction opened above and committed
			// below, including the nested updateChatLastMsgInfo calls.
			result += batchAddChatMsgsByChatId(chatId, msgDatas.get(chatId));
		}
		mDb.setTransactionSuccessful();
		mDb.endTransaction();

		return result;
	}

	/**
	 * 向某一个会话批量插入聊天消息
	 * 
	 * @param chatId
	 * @param msgs
	 * @return
	 */
	public long batchAddChatMsgsByChatId(String chatId, List<RKCloudChatBaseMessage> msgs) {

		// 插入参数验证
		if (mDb == null || msgs == null || msgs.size() == 0) {
			return 0;
		}

		long result = 0, unReadCnt = 0;
		// Each message counts toward the result whether or not its insert succeeds, so the return
		// value is the number of messages passed in, not the number of rows stored.
		for (RKCloudChatBaseMessage msg : msgs) {
			mDb.insert(TBL_NAME_CHAT_MSG, null, convertToCV(msg));
			result += 1;
			// Unlike addChatMsg, TIP messages are counted here as well; any received message in
			// RECEIVE_RECEIVED status adds one.
			if (MSG_DIRECTION.RECEIVE == msg.mDirection && MSG_STATUS.RECEIVE_RECEIVED == msg.mStatus) {
				unReadCnt += 1;
			}
		}

		if (result > 0) {
			// 更新会话
			StringBuffer updateConvSB = new StringBuffer();
			updateConvSB.append("UPDATE ").append(TBL_NAME_CHAT).append(" SET ").append(CHAT_FILED_UNREAD_COUNT)
					.append("=").append(CHAT_FILED_UNREAD_COUNT).append("+").append(unReadCnt).append(" WHERE ")
					.append(CHAT_FIELD_CHATID).append("=?;");
			try {
				// This method does not create the chat row. Called on its own for an unknown chat,
				// the UPDATE matches nothing.
				mDb.execSQL(updateConvSB.toString(), new String[] { chatId });
			} catch (Exception ex) {
				RKCloudLog.w(TAG, "batchAddChatMsgsByChatId--update chat info error, info=" + ex.getMessage());
			}
			// 更新最后一条消息信息
			updateChatLastMsgInfo(chatId);
		}

		return result;
	}

	/**
	 * 对某一条消息进行更新
	 * 
	 * @param msgObj
	 */
	public long updateChatMsg(RKCloudChatBaseMessage msgObj) {
		long result = 0;

		// 更新参数验证
		if (mDb == null || msgObj == null) {
			return result;
		}

		// 更新条件构造
		String where = String.format("%s=?", MSG_FIELD_MSG_SERIAL);
		// The message is matched by serial number. convertToCV also writes _id whenever mId is not
		// -1, so that id must equal the stored row's id.
		String[] args = { msgObj.getMsgSerialNum() };

		// 执行更新
		try {
			result = mDb.update(TBL_NAME_CHAT_MSG, convertToCV(msgObj), where, args);
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "updateChatMsg -- execute db error, info=" + ex.getMessage());
			result = -1;
		}
		return result;
	}

	/**
	 * 对某一条消息进行更新
	 * 
	 * @param msgSerialNum
	 * @param cv
	 */
	public long updateChatMsg(String msgSerialNum, ContentValues cv) {
		long result = 0;
		// 更新参数验证
		if (mDb == null || TextUtils.isEmpty(msgSerialNum) || cv == null) {
			return result;
		}

		// 更新条件构造
		String where = String.format("%s=?", MSG_FIELD_MSG_SERIAL);
		String[] args = { msgSerialNum };

		// 执行更新
		try {
			result = mDb.update(TBL_NAME_CHAT_MSG, cv, where, args);
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "updateChatMsg -- execute db error, info=" + ex.getMessage());
			result = -1;
		}
		return result;
	}

	/**
	 * 更新消息内容路径
	 * 
	 * @param msgSerialNum
	 *            消息序列号
	 * @param isThumb
	 *            是否是缩略图（主要用于图片消息使用）
	 * @param status
	 *            消息状态
	 * @param thumbPath
	 *            生成路径 （可能为缩略图路径或者是文件下载后路径）
	 * @return
	 */
	public long updateDownMsgContent(String msgSerialNum, boolean isThumb, MSG_STATUS status, String thumbPath) {

		// 更新参数验证
		long result = 0;
		// At least one of status and path must be non-null. With status null and an empty path the
		// ContentValues stays empty, SQLiteDatabase.update throws, and the result is -1.
		if (mDb == null || TextUtils.isEmpty(msgSerialNum) || (status == null && thumbPath == null)) {
			return result;
		}

		// 更新条件设置
		String where = String.format("%s=?", MSG_FIELD_MSG_SERIAL);
		String[] args = { msgSerialNum };

		// 更新操作
		ContentValues cv = new ContentValues();
		if (status != null) {
			cv.put(MSG_FIELD_STATUS, status.name());
		}
		// isThumb chooses the column: thumb_path for a thumbnail, file_path for a downloaded file.
		if (!TextUtils.isEmpty(thumbPath)) {
			if (isThumb) { // 缩略图片设置
				cv.put(MSG_FIELD_THUMB_PATH, thumbPath);
			} else {
				cv.put(MSG_FIELD_FILE_PATH, thumbPath);
			}
		}
		try {
			result = mDb.update(TBL_NAME_CHAT_MSG, cv, where, args);
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "updateDownMsgContent -- execute db error, info=" + ex.getMessage());
			result = -1;
		}
		return result;
	}

	// 设置会话的未读数为0
	public long updateMsgsReadedInChat(String chatId) {
		long result = 0;

		// 更新参数验证
		if (mDb == null || TextUtils.isEmpty(chatId)) {
			return result;
		}

		// sql语句拼接
		StringBuffer sb = new StringBuffer();
		// Returns 1 whenever the statement runs, even if no chat had this id.
		sb.append("UPDATE ").append(TBL_NAME_CHAT).append(" SET ").append(CHAT_FILED_UNREAD_COUNT).append("=0")
				.append(" WHERE ").append(CHAT_FIELD_CHATID).append("=?;");
		try {
			mDb.execSQL(sb.toString(), new String[] { chatId });
			result = 1;
		} catch (Exception e) {
			RKCloudLog.w(TAG, "updateMsgsReadedInChat -- execute db error, info=" + e.getMessage());
			result = -1;
		}
		return result;
	}
	
	// 设置会话的未读数为指定值
	public long updateUnReadCountInChat(String chatId, int count) {
		long result = 0;

		// 更新参数验证
		if (mDb == null || TextUtils.isEmpty(chatId)) {
			return result;
		}

		// sql语句拼接
		StringBuilder sb = new StringBuilder();
		// count is an int and goes into the SQL as a literal; any value, negative included, is
		// stored as given.
		sb.append("UPDATE ").append(TBL_NAME_CHAT)
		.append(" SET ").append(CHAT_FILED_UNREAD_COUNT).append("=").append(count)
		.append(" WHERE ").append(CHAT_FIELD_CHATID).append("=?;");
		
		try {
			mDb.execSQL(sb.toString(), new String[] { chatId });
			result = 1;
		} catch (Exception e) {
			RKCloudLog.w(TAG, "updateUnReadCountInChat -- execute db error, info=" + e.getMessage());
			result = -1;
		}
		return result;
	}
	
	public long deleteAllMsgsInChat(String chatId) {

		// 更新参数验证
		long result = 0;
		if (mDb == null || TextUtils.isEmpty(chatId)) {
			return result;
		}

		// Messages are flagged, last_msg_id and unread are set to 0, and the chat's sl property
		// goes back to 0. These steps run without a transaction. last_msg_createdtime is left
		// alone, so the chat stays in queryAllChats with no last message.
		try {
			// 删除所有消息项,将删除属性设置为1
			mDb.update(TBL_NAME_CHAT_MSG, getDeleteCV(), String.format("%s=?", MSG_FIELD_CHATID), new String[] { chatId });
			ContentValues cv = new ContentValues();
			cv.put(CHAT_FIELD_LAST_MSG_ID, 0);
			cv.put(CHAT_FILED_UNREAD_COUNT, 0);
			updateChatInfo(chatId, cv);
			result = 1;
			// result is already 1 here; if updateChatSl throws, the catch changes it to -1.
			updateChatSl(chatId, 0);
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "deleteAllMsgsInChat -- execute db error, info=" + ex.getMessage());
			result = -1;
		}

		return result;
	}

	/**
	 * 删除单条聊天消息
	 * 
	 * @param chatId
	 *            会话id
	 * @param msgSerialNum
	 *            消息序列号
	 * @return
	 */
	public long deleteChatMsg(String chatId, String msgSerialNum) {

		// 删除参数校验
		long result = 0;
		if (mDb == null || TextUtils.isEmpty(chatId) || TextUtils.isEmpty(msgSerialNum)) {
			return result;
		}

		// 查询下会话中最大的两个消息id
		StringBuilder selectMaxMsgIdsSql = new StringBuilder();
		// Reads the two newest undeleted messages so that, if the deleted one is the newest, the
		// second can become the chat's last message without a full recompute.
		selectMaxMsgIdsSql.append("SELECT ").append(MSG_FIELD_ID)
				.append(",").append(MSG_FIELD_MSG_SERIAL)
				.append(" FROM ").append(TBL_NAME_CHAT_MSG).append(" WHERE ")
				.append(MSG_FIELD_CHATID).append("=? AND ").append(MSG_FIELD_DELETE).append("=?")
				.append(" ORDER BY ").append(CHAT_MSG_ORDER_BY).append(" LIMIT 0,2;");
		String maxSerialNum1 = null, maxSerialNum2 = null;
		long maxMsgId1 = 0, maxMsgId2 = 0;
		Cursor c = null;
		try {
			c = mDb.rawQuery(selectMaxMsgIdsSql.toString(), new String[] { chatId, "0" });
			if (c != null && c.getCount() > 0) {
				int index = 0;
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					if (index == 0) { // 第一条
						maxSerialNum1 = c.getString(1);
						maxMsgId1 = c.getLong(0);
					} else { // 第二条
						maxSerialNum2 = c.getString(1);
						maxMsgId2 = c.getLong(0);
					}
					index++;
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "deleteChatMsg -- query last msgids error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// 结果更新条件构造
		String where = String.format("%s=?", MSG_FIELD_MSG_SERIAL);
		String[] args = { msgSerialNum };

		try {
			result = mDb.update(TBL_NAME_CHAT_MSG, getDeleteCV(), where, args);

			// Example: newest serials s9 (id 9) and s7 (id 7); deleting s9 sets last_msg_id to 7
			// and unread to 0. With only one message left, maxMsgId2 stays 0. last_msg_createdtime
			// is not changed.
			if (msgSerialNum.equals(maxSerialNum1)) {
				ContentValues cv = new ContentValues();
				cv.put(CHAT_FIELD_LAST_MSG_ID, maxMsgId2);
				cv.put(CHAT_FILED_UNREAD_COUNT, 0);
				updateChatInfo(chatId, cv);
			}

			// result is 1 even when no row had this serial.
			result = 1;
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "deleteChatMsg -- execute db error, info=" + ex.getMessage());
			result = -1;
		}
		return result;
	}

	/**
	 * 批量删除某一会话中消息
	 * 
	 * @param chatId
	 * @param delMsgSerialNums
	 * @return
	 */
	public long deleteChatMsgs(String chatId, List<String> delMsgSerialNums) {

		// 删除参数校验
		long result = 0;
		if (mDb == null || TextUtils.isEmpty(chatId) || delMsgSerialNums == null || delMsgSerialNums.size() == 0) {
			return result;
		}

		List<String> msgSerialNums = new ArrayList<String>();
		msgSerialNums.addAll(delMsgSerialNums);
		if (msgSerialNums.size() == 0) {
			return result;
		}

		// 查询会话中最后一条消息id
		StringBuffer selectMaxMsgIdsSql = new StringBuffer();
		// The newest message is chosen by _id here, not by CHAT_MSG_ORDER_BY, so it can differ
		// from the message updateChatLastMsgInfo would pick.
		selectMaxMsgIdsSql.append("SELECT ").append(MSG_FIELD_MSG_SERIAL)
				.append(" FROM ").append(TBL_NAME_CHAT_MSG).append(" WHERE ")
				.append(MSG_FIELD_CHATID).append("=? AND ").append(MSG_FIELD_DELETE).append("=?")
				.append(" ORDER BY ").append(MSG_FIELD_ID).append(" DESC").append(" LIMIT 0,1;");
		String maxSerialNum = null;
		Cursor c = null;
		try {
			c = mDb.rawQuery(selectMaxMsgIdsSql.toString(), new String[] { chatId, "0" });
			if (c != null && c.getCount() > 0) {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					maxSerialNum = c.getString(0);
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "deleteChatMsgs -- query last msgid error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// sql语句拼接
		StringBuffer sb = new StringBuffer();
		// Builds "UPDATE ... SET _delete = 1 WHERE chat_id=? AND msg_serialnum IN(?,...);" with
		// the chat id as the first argument and one placeholder per serial.
		sb.append("UPDATE ").append(TBL_NAME_CHAT_MSG).append(" SET ").append(MSG_FIELD_DELETE).append(" = 1")
				.append(" WHERE ").append(MSG_FIELD_CHATID).append("=?").append(" AND ").append(MSG_FIELD_MSG_SERIAL)
				.append(" IN(");

		// 参数构造
		String[] args = new String[msgSerialNums.size() + 1];
		int index = 0;
		args[index++] = chatId;
		for (String msgSerialNum : msgSerialNums) {
			sb.append("?,");
			args[index++] = msgSerialNum;
		}
		sb.deleteCharAt(sb.length() - 1).append(");");

		// 条件查询执行
		try {
			mDb.execSQL(sb.toString(), args);

			// The full recompute runs only when the newest message is among those flagged;
			// unread_count is not changed.
			if (msgSerialNums.contains(maxSerialNum)) {
				// 更新最后一条消息信息
				updateChatLastMsgInfo(chatId);
			}
			result = 1;
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "deleteChatMsgs -- execute db error, info=" + ex.getMessage());
			result = -1;
		}
		return result;
	}

	/**
	 * 获取会话草稿
	 * 
	 * @param chatId
	 * @return
	 */
	public String getDraftContent(String chatId) {

		// 查询参数验证
		if (mDb == null || TextUtils.isEmpty(chatId)) {
			return null;
		}

		String draftContent = null;

		// 执行查询
		Cursor c = null;
		try {
			c = mDb.query(TBL_NAME_CHAT_DRAFT, new String[] { CHAT_DRAFT_FIELD_CONTENT }, String.format("%s=?", CHAT_DRAFT_FIELD_CHATID), new String[] { chatId }, null, null, null);
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				draftContent = c.getString(0);
				// Reading a draft removes it, so each draft is returned once. Only the content is
				// returned; the extension column is discarded with the row.
				mDb.delete(TBL_NAME_CHAT_DRAFT, String.format("%s=?", CHAT_DRAFT_FIELD_CHATID), new String[] { chatId });
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "getDraftContent -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return draftContent;
	}

	/**
	 * 获取更新标记该条记录为删除的内容
	 *
	 * @return
	 */
	private ContentValues getDeleteCV() {
		// Shared by all soft-delete paths; callers add their own where clause.
		ContentValues cv = new ContentValues();
		cv.put(MSG_FIELD_DELETE, 1);
		return cv;
	}

	/**
	 * 保存草稿
	 * 
	 * @param chatId
	 *            聊天id
	 * @param content
	 *            保持内容
	 */
	public long saveDraftContent(String chatId, String content) {

		// 添加参数验证
		if (mDb == null || TextUtils.isEmpty(chatId)) {
			return 0;
		}

		long result = 0;

		// 删除草稿内容
		try {
			// An existing draft is always removed first. With empty content that is all that
			// happens, and the return value is the number of drafts deleted.
			result = mDb.delete(TBL_NAME_CHAT_DRAFT, String.format("%s=?", CHAT_DRAFT_FIELD_CHATID), new String[] { chatId });
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "saveDraftContent -- execute db error, info=" + ex.getMessage());
		}

		// 新添加草稿
		if (!TextUtils.isEmpty(content)) {
			// 判断该会话是否还存在，若无，则添加信息
			RKCloudChatBaseChat chatObj = queryChatBaseInfo(chatId);
			// A draft for an unknown chat creates a single chat owned by the current user with 2
			// users. Its last-message time is set to now so queryAllChats lists it.
			if (chatObj == null) {
				ContentValues chatCV = new ContentValues();
				chatCV.put(CHAT_FIELD_CHATID, chatId);
				chatCV.put(CHAT_FIELD_CREATER, RKCloud.getUserName());
				chatCV.put(CHAT_FIELD_TYPE, TBL_VAL_TYPE_SINGLE);
				chatCV.put(CHAT_FIELD_CREATEDTIME, System.currentTimeMillis());
				chatCV.put(CHAT_FIELD_TOTAL_USERS_COUNT, 2);
				chatCV.put(CHAT_FIELD_LAST_MSG_CREATEDTIME, System.currentTimeMillis());
				mDb.insert(TBL_NAME_CHAT, null, chatCV);
			} else {
				// An existing chat with no last-message time gets the current time so the draft
				// shows in the chat list.
				if (chatObj.mLastMsgCreatedTime <= 0) {
					ContentValues chatCV = new ContentValues();
					chatCV.put(CHAT_FIELD_LAST_MSG_CREATEDTIME, System.currentTimeMillis());
					mDb.update(TBL_NAME_CHAT, chatCV, String.format("%s=?", CHAT_FIELD_CHATID), new String[] { chatId });
				}
			}
			ContentValues draftCV = new ContentValues();
			draftCV.put(CHAT_DRAFT_FIELD_CHATID, chatId);
			draftCV.put(CHAT_DRAFT_FIELD_CONTENT, content);
			draftCV.put(CHAT_DRAFT_FIELD_CREATEDTIME, System.currentTimeMillis());
			try {
				result = mDb.insert(TBL_NAME_CHAT_DRAFT, null, draftCV);
			} catch (Exception ex) {
				RKCloudLog.w(TAG, "saveDraftContent -- execute db error, info=" + ex.getMessage());
				result = -1;
			}
		}
		return result;
	}

	public List<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>> queryMessageKeyWord(String keyword) {

		// 查询参数，结果参数验证
		if (mDb == null || TextUtils.isEmpty(keyword)) {
			return new ArrayList<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>>();
		}

		// 创建查询语句
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * FROM ").append(TBL_NAME_CHAT_MSG).append(" WHERE ").append(MSG_FIELD_CONTENT)
				.append(" like ?").append(" AND ").append(MSG_FIELD_DELETE).append("=0")
				.append(" ORDER BY ").append(CHAT_MSG_ORDER_BY);
		// The keyword sits between % wildcards for LIKE; any % or _ inside the keyword also acts
		// as a wildcard.
		String[] args = { "%" + keyword + "%" };
		Cursor c = null;
		RKCloudChatBaseMessage obj = null;
		RKCloudChatBaseChat chatObj;
		List<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>> msgs = new ArrayList<HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>>();
		HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>> chatMap = new HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>();

		try {
			c = mDb.rawQuery(sb.toString(), args);
			if (c != null && c.getCount() > 0) {
				boolean has = false, getColumnIndex = false;
				Map<String, Integer> columnIndexs = null;
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					if (!getColumnIndex) {
						columnIndexs = getMsgColumnIndexs(c);
						getColumnIndex = true;
					}
					obj = buildMsgObj(columnIndexs, c);
					if (obj != null) {
						// The chat row is fetched once for every matching message, not once per
						// chat.
						chatObj = queryChatBaseInfo(obj.getChatId());
						// Only one chat map is open at a time. Matches arrive newest first, and
						// each run of consecutive messages from the same chat becomes one
						// single-entry map. Example: matches from chats A, A, B, A give
						// [{A:[a1,a2]}, {B:[b1]}, {A:[a3]}], so a chat can appear more than once.
						if (chatMap != null && chatMap.size() != 0) {
							has = false;
							for (RKCloudChatBaseChat chat : chatMap.keySet()) {
								if (chat.getChatId().equals(chatObj.getChatId())) {
									has = true;
									chatMap.get(chat).add(obj);
								}
							}
							if (!has) {
								if (chatMap != null && chatMap.size() != 0) {
									msgs.add(chatMap);
								}
								chatMap = new HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>();
								chatMap.put(chatObj, new ArrayList<RKCloudChatBaseMessage>());
								chatMap.get(chatObj).add(obj);
							}
						} else {
							if (chatMap != null && chatMap.size() != 0) {
								msgs.add(chatMap);
							}
							chatMap = new HashMap<RKCloudChatBaseChat, List<RKCloudChatBaseMessage>>();
							chatMap.put(chatObj, new ArrayList<RKCloudChatBaseMessage>());
							chatMap.get(chatObj).add(obj);
						}
					}
				}
				// The last open map is added here because the loop adds a map only when a new chat
				// starts.
				if (chatMap != null && chatMap.size() != 0) {
					msgs.add(chatMap);
				}

			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "queryMessageKeyWord -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return msgs;
	}

	/**
	 * 查询消息列表
	 * @param chatId 会话id
	 * @param msgId 开始消息的序列号
	 * @param onceCount 要获取的条数（为0时，返回空列表）
	 * @return
	 */
	public List<RKCloudChatBaseMessage> queryLocalChatMsgs(String chatId, String msgId, long onceCount) {

		// 查询参数，结果参数验证
		if (mDb == null || TextUtils.isEmpty(chatId) || TextUtils.isEmpty(msgId) || 0 == onceCount) {
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		// The anchor is found by serial with no _delete filter. An unknown serial gives an empty
		// list.
		RKCloudChatBaseMessage message = queryChatMsg(msgId);
		if (message == null) {
			return new ArrayList<RKCloudChatBaseMessage>();
		}
		// 创建查询语句
		StringBuffer sb1 = new StringBuffer();
		// The first part takes up to onceCount/2+1 messages at or before the anchor's time, newest
		// first, which includes the anchor when it is undeleted. The anchor's msg_time is written
		// into the SQL as a literal.
		sb1.append("SELECT * FROM ").append(TBL_NAME_CHAT_MSG).append(" WHERE ").append(MSG_FIELD_MSG_TIME)
				.append(" <= ").append(message.getMsgTime()).append(" AND ").append(MSG_FIELD_CHATID).append(" = ?")
				.append(" AND ").append(MSG_FIELD_DELETE).append(" = 0").append(" ORDER BY ")
				.append(CHAT_MSG_ORDER_BY).append(" ").append(" LIMIT ").append((onceCount / 2 + 1));

		StringBuffer sb2 = new StringBuffer();
		// The second part takes up to onceCount - onceCount/2 messages strictly after the anchor's
		// time, oldest first. Example: onceCount 10 gives up to 6 before or at the anchor plus up
		// to 5 after, 11 in all.
		sb2.append("SELECT * FROM ").append(TBL_NAME_CHAT_MSG).append(" WHERE ").append(MSG_FIELD_MSG_TIME)
				.append(" > ").append(message.getMsgTime()).append(" AND ").append(MSG_FIELD_CHATID).append(" = ?")
				.append(" AND ").append(MSG_FIELD_DELETE).append(" = 0").append(" ORDER BY ")
				.append(CHAT_MSG_ORDER_BY_ASC).append(" ").append("LIMIT ").append((onceCount - onceCount / 2));
		String[] args = { chatId };

		Cursor c1 = null;
		Cursor c2 = null;
		List<RKCloudChatBaseMessage> msgs = new ArrayList<RKCloudChatBaseMessage>();
		boolean getColumnIndex = false;
		Map<String, Integer> columnIndexs = null;
		RKCloudChatBaseMessage obj;
		try {
			c1 = mDb.rawQuery(sb1.toString(), args);
			if (c1 != null && c1.getCount() > 0) {
				for (c1.moveToFirst(); !c1.isAfterLast(); c1.moveToNext()) {
					if (!getColumnIndex) {
						columnIndexs = getMsgColumnIndexs(c1);
						getColumnIndex = true;
					}
					obj = buildMsgObj(columnIndexs, c1);
					if (obj != null) {
						// Inserting each row at index 0 reverses the newest-first rows, so the
						// whole list runs oldest to newest.
						msgs.add(0, obj);
					}
				}
			}

			c2 = mDb.rawQuery(sb2.toString(), args);
			if (c2 != null && c2.getCount() > 0) {
				for (c2.moveToFirst(); !c2.isAfterLast(); c2.moveToNext()) {
					if (!getColumnIndex) {
						columnIndexs = getMsgColumnIndexs(c2);
						getColumnIndex = true;
					}
					obj = buildMsgObj(columnIndexs, c2);
					if (obj != null) {
						msgs.add(obj);
					}
				}
			}
			// The finally block still runs after this return and closes both cursors.
			return msgs;

		} catch (Exception ex) {
			RKCloudLog.w(TAG, "queryLocalChatMsgs -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c1 != null) {
				c1.close();
			}
			if (c2 != null) {
				c2.close();
			}
		}
		return msgs;
	}

	/**
	 * 
	 * 查询某条消息之后limit数量的消息
	 * 
	 * @param chatId
	 *            会话id
	 * @param minMsgId
	 *            消息主键
	 * @param limit
	 *            条数
	 * @return
	 */
	public List<RKCloudChatBaseMessage> queryNewChatMsgs(String chatId, long minMsgId, int limit) {

		// 查询参数，结果参数验证
		if (mDb == null || TextUtils.isEmpty(chatId) || minMsgId <= 0 || limit <= 0) {
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		// 查询id对应的消息是否存在
		RKCloudChatBaseMessage msg = queryChatMsg(minMsgId);
		if (msg == null) {
			RKCloudLog.w(TAG, "queryNewChatMsgs  id = " + minMsgId + " not find message.");
			return new ArrayList<RKCloudChatBaseMessage>();
		}

		// 创建查询语句
		StringBuffer sb = new StringBuffer();
		// Takes messages strictly newer than the anchor, oldest first, up to `limit`, then sorts
		// them by _id. Messages tied with the anchor's msg_time are left out.
		sb.append("SELECT * FROM ").append(TBL_NAME_CHAT_MSG).append(" WHERE ").append(MSG_FIELD_CHATID).append("=?")
				.append(" AND ").append(MSG_FIELD_DELETE).append("=0 ").append(" AND ").append(MSG_FIELD_MSG_TIME)
				.append("> ? ").append(" ORDER BY ").append(CHAT_MSG_ORDER_BY_ASC).append(" LIMIT ?;");
		String[] args = null;
		args = new String[] { chatId, String.valueOf(msg.getMsgTime()), String.valueOf(limit) };

		Cursor c = null;
		List<RKCloudChatBaseMessage> msgs = null;
		boolean getColumnIndex = false;
		Map<String, Integer> columnIndexs = null;
		try {
			c = mDb.rawQuery(sb.toString(), args);
			if (c != null && c.getCount() > 0) {
				msgs = new ArrayList<RKCloudChatBaseMessage>(c.getCount());
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					if (!getColumnIndex) {
						columnIndexs = getMsgColumnIndexs(c);
						getColumnIndex = true;
					}
					RKCloudChatBaseMessage obj = buildMsgObj(columnIndexs, c);
					if (obj != null) {
						msgs.add(obj);
					}
				}
			}
		} catch (Exception ex) {
			RKCloudLog.w(TAG, "queryHistoryMsgsInChat -- execute db error, info=" + ex.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// 消息集合排序处理
		if (msgs != null && msgs.size() > 0) {
			sortMsgDatas(msgs);
		}
		if (msgs == null) {
			msgs = new ArrayList<RKCloudChatBaseMessage>();
		}
		return msgs;
	}
	/********************************************数据转换CV***************************************************/

	private ContentValues convertToCV(RKCloudChatBaseChat obj) {
		// -1 marks an unset numeric field and an empty string an unset text field; both are left
		// out so an update does not overwrite stored values. A 0 is written like any other value.
		ContentValues cv = new ContentValues();
		if (!TextUtils.isEmpty(obj.mChatId)) {
			cv.put(CHAT_FIELD_CHATID, obj.mChatId);
		}
		if (!TextUtils.isEmpty(obj.getChatType())) {
			cv.put(CHAT_FIELD_TYPE, obj.getChatType());
		}
		if (!TextUtils.isEmpty(obj.mChatName)) {
			cv.put(CHAT_FIELD_CHAT_NAME, obj.mChatName);
		}
		if (!TextUtils.isEmpty(obj.mGroupDescription)) {
			cv.put(CHAT_FIELD_DESCRIPTION, obj.mGroupDescription);
		}
		if (!TextUtils.isEmpty(obj.mCreater)) {
			cv.put(CHAT_FIELD_CREATER, obj.mCreater);
		}
		if (-1 != obj.mCreatedTime) {
			cv.put(CHAT_FIELD_CREATEDTIME, obj.mCreatedTime);
		}
		if (-1 != obj.mLastMsgId) {
			cv.put(CHAT_FIELD_LAST_MSG_ID, obj.mLastMsgId);
		}
		if (-1 != obj.mLastMsgCreatedTime) {
			cv.put(CHAT_FIELD_LAST_MSG_CREATEDTIME, obj.mLastMsgCreatedTime);
		}
		if (-1 != obj.mRemindStatus) {
			cv.put(CHAT_FIELD_REMIND_STATUS, obj.mRemindStatus);
		}
		if (!TextUtils.isEmpty(obj.mBgImgPath)) {
			cv.put(CHAT_FIELD_BGIMG_PATH, obj.mBgImgPath);
		}
		if (-1 != obj.mInviteAuth) {
			cv.put(CHAT_FIELD_INVITE_AUTHORITY, obj.mInviteAuth);
		}
		if (-1 != obj.mInfoLastSyncTime) {
			cv.put(CHAT_FIELD_INFO_LAST_SYNCTIME, obj.mInfoLastSyncTime);
		}
		if (-1 != obj.mUserLastSyncTime) {
			cv.put(CHAT_FIELD_USERS_LAST_SYNCTIME, obj.mUserLastSyncTime);
		}
		if (-1 != obj.mTotalUsersCount) {
			cv.put(CHAT_FIELD_TOTAL_USERS_COUNT, obj.mTotalUsersCount);
		}
		if (-1 != obj.mUnReadMsgCnt) {
			cv.put(CHAT_FILED_UNREAD_COUNT, obj.mUnReadMsgCnt);
		}
		if (-1 != obj.mIsTop) {
			cv.put(CHAT_FIELD_IS_TOP, obj.mIsTop);
		}

		return cv;
	}

	// 获取聊天字段下标集合，考虑迭代遍历游标中，获取字段下标重复耗时操作
	private Map<String, Integer> getChatColumnIndexs(Cursor c) {
		// Requires a cursor over all chat columns, as from SELECT *. A missing column is stored as
		// -1, which buildChatObj then passes to the cursor.
		Map<String, Integer> indexs = new HashMap<String, Integer>(c.getColumnCount());
		indexs.put(CHAT_FIELD_CHATID, c.getColumnIndex(CHAT_FIELD_CHATID));
		indexs.put(CHAT_FIELD_TYPE, c.getColumnIndex(CHAT_FIELD_TYPE));
		indexs.put(CHAT_FIELD_CHAT_NAME, c.getColumnIndex(CHAT_FIELD_CHAT_NAME));
		indexs.put(CHAT_FIELD_DESCRIPTION, c.getColumnIndex(CHAT_FIELD_DESCRIPTION));
		indexs.put(CHAT_FIELD_CREATER, c.getColumnIndex(CHAT_FIELD_CREATER));
		indexs.put(CHAT_FIELD_CREATEDTIME, c.getColumnIndex(CHAT_FIELD_CREATEDTIME));
		indexs.put(CHAT_FIELD_LAST_MSG_ID, c.getColumnIndex(CHAT_FIELD_LAST_MSG_ID));
		indexs.put(CHAT_FIELD_LAST_MSG_CREATEDTIME, c.getColumnIndex(CHAT_FIELD_LAST_MSG_CREATEDTIME));
		indexs.put(CHAT_FIELD_REMIND_STATUS, c.getColumnIndex(CHAT_FIELD_REMIND_STATUS));
		indexs.put(CHAT_FIELD_BGIMG_PATH, c.getColumnIndex(CHAT_FIELD_BGIMG_PATH));
		indexs.put(CHAT_FIELD_INVITE_AUTHORITY, c.getColumnIndex(CHAT_FIELD_INVITE_AUTHORITY));
		indexs.put(CHAT_FIELD_INFO_LAST_SYNCTIME, c.getColumnIndex(CHAT_FIELD_INFO_LAST_SYNCTIME));
		indexs.put(CHAT_FIELD_USERS_LAST_SYNCTIME, c.getColumnIndex(CHAT_FIELD_USERS_LAST_SYNCTIME));
		indexs.put(CHAT_FIELD_TOTAL_USERS_COUNT, c.getColumnIndex(CHAT_FIELD_TOTAL_USERS_COUNT));
		indexs.put(CHAT_FILED_UNREAD_COUNT, c.getColumnIndex(CHAT_FILED_UNREAD_COUNT));
		indexs.put(CHAT_FIELD_IS_TOP, c.getColumnIndex(CHAT_FIELD_IS_TOP));
		indexs.put(CHAT_FIELD_SET_TOP_TIME, c.getColumnIndex(CHAT_FIELD_SET_TOP_TIME));
		return indexs;
	}

	// 构建会话实体对象
	private RKCloudChatBaseChat buildChatObj(Map<String, Integer> indexs, Cursor c) {
		// 解析游标中结果，并对转换为会话实体对象
		RKCloudChatBaseChat obj = null;
		// An unknown or null type returns null before any field is read; callers such as
		// queryAllGroupsInfo add the null to their list.
		String chatType = c.getString(indexs.get(CHAT_FIELD_TYPE));
		if (TBL_VAL_TYPE_SINGLE.equals(chatType)) {
			obj = new SingleChat();
		} else if (TBL_VAL_TYPE_GROUP.equals(chatType)) {
			obj = new GroupChat();
		}

		if (obj == null) {
			return obj;
		}

		obj.mChatId = c.getString(indexs.get(CHAT_FIELD_CHATID));
		obj.mCreater = c.getString(indexs.get(CHAT_FIELD_CREATER));
		obj.mChatName = c.getString(indexs.get(CHAT_FIELD_CHAT_NAME));
		obj.mGroupDescription = c.getString(indexs.get(CHAT_FIELD_DESCRIPTION));
		obj.mCreatedTime = c.getLong(indexs.get(CHAT_FIELD_CREATEDTIME));
		obj.mLastMsgId = c.getLong(indexs.get(CHAT_FIELD_LAST_MSG_ID));
		obj.mLastMsgCreatedTime = c.getLong(indexs.get(CHAT_FIELD_LAST_MSG_CREATEDTIME));
		obj.mRemindStatus = c.getInt(indexs.get(CHAT_FIELD_REMIND_STATUS));
		obj.mBgImgPath = c.getString(indexs.get(CHAT_FIELD_BGIMG_PATH));
		obj.mInviteAuth = c.getInt(indexs.get(CHAT_FIELD_INVITE_AUTHORITY));
		obj.mInfoLastSyncTime = c.getLong(indexs.get(CHAT_FIELD_INFO_LAST_SYNCTIME));
		obj.mUserLastSyncTime = c.getLong(indexs.get(CHAT_FIELD_USERS_LAST_SYNCTIME));
		obj.mTotalUsersCount = c.getInt(indexs.get(CHAT_FIELD_TOTAL_USERS_COUNT));
		// A NULL unread_count makes Integer.valueOf throw NumberFormatException, which ends the
		// caller's scan.
		obj.mUnReadMsgCnt = Integer.valueOf(c.getString(indexs.get(CHAT_FILED_UNREAD_COUNT)));
		obj.mIsTop = c.getInt(indexs.get(CHAT_FIELD_IS_TOP));

		// 默认返回对象直接为最后一条消息为空
		return obj;
	}

	/**
	 * 对象属性转cv键值对
	 * 
	 * @param obj
	 * @return
	 */
	private ContentValues convertToCV(RKCloudChatBaseMessage obj) {
		ContentValues cv = new ContentValues();
		// mId -1 leaves _id out so SQLite picks the row id. A non-negative mId is written,
		// including on update.
		if (-1 != obj.mId) {
			cv.put(MSG_FIELD_ID, obj.mId);
		}
		if (!TextUtils.isEmpty(obj.mMsgSerialNum)) {
			cv.put(MSG_FIELD_MSG_SERIAL, obj.mMsgSerialNum);
		}
		if (!TextUtils.isEmpty(obj.mChatId)) {
			cv.put(MSG_FIELD_CHATID, obj.mChatId);
		}
		if (obj.mDirection != null) {
			cv.put(MSG_FIELD_DIRECTION, obj.mDirection.name());
		}
		if (!TextUtils.isEmpty(obj.mSender)) {
			cv.put(MSG_FIELD_SENDER, obj.mSender);
		}
		if (!TextUtils.isEmpty(obj.getType())) {
			cv.put(MSG_FIELD_TYPE, obj.getType());
		}
		if (obj.mStatus != null) {
			cv.put(MSG_FIELD_STATUS, obj.mStatus.name());
		}
		if (-1 != obj.mMsgTime) {
			cv.put(MSG_FIELD_MSG_TIME, obj.mMsgTime);
		}
		if (-1 != obj.mCreatedTime) {
			cv.put(MSG_FIELD_CREATEDTIME, obj.mCreatedTime);
		}
		if (!TextUtils.isEmpty(obj.mExtension)) {
			cv.put(MSG_FILED_EXTENSION, obj.mExtension);
		}
		if (!TextUtils.isEmpty(obj.mContent)) {
			cv.put(MSG_FIELD_CONTENT, obj.mContent);
		}
		// Zero or negative file id, size, duration and sl values are left out, so they keep
		// whatever the column holds.
		if (obj.mFileId > 0) {
			cv.put(MSG_FIELD_FILE_ID, obj.mFileId);
		}
		if (!TextUtils.isEmpty(obj.mFileName)) {
			cv.put(MSG_FIELD_FILE_NAME, obj.mFileName);
		}
		if (!TextUtils.isEmpty(obj.mFilePath)) {
			cv.put(MSG_FIELD_FILE_PATH, obj.mFilePath);
		}
		if (!TextUtils.isEmpty(obj.mThumbPath)) {
			cv.put(MSG_FIELD_THUMB_PATH, obj.mThumbPath);
		}
		if (obj.mFileSize > 0) {
			cv.put(MSG_FIELD_FILE_SIZE, obj.mFileSize);
		}
		if (obj.mDuration > 0) {
			cv.put(MSG_FIELD_DURATION, obj.mDuration);
		}
		if (!TextUtils.isEmpty(obj.getmMsgSummary())) {
			cv.put(MSG_FIELD_MSG_SUMMARY, obj.getmMsgSummary());
		}
		if (!TextUtils.isEmpty(obj.getCustomReceipt())) {
			cv.put(MSG_FIELD_CUSTOM_RECEIPT, obj.getCustomReceipt());
		}
		if (obj.sl > 0) {
			cv.put(MSG_FIELD_SYNC_SL, obj.sl);
		}
		if (obj instanceof TextMessage) {
			if (!TextUtils.isEmpty(((TextMessage) obj).getAtUser())) {
				cv.put(MSG_FILED_AT_USER, ((TextMessage) obj).getAtUser());
			}
		}
		
		// Only the value 1 is written; any other mIsHistory leaves the column as it is.
		if (1 == obj.mIsHistory) {
			cv.put(MSG_FIELD_IS_HISTORY, 1);
		}
		
		// Width and height are stored as strings, and buildMsgObj parses them back into ints for
		// IMAGE rows.
		if (obj.mImageWidth > 0) {
			cv.put(MSG_FIELD_IMAGE_WIDTH, obj.mImageWidth + "");
		}
		if (obj.mImageHeight > 0) {
			cv.put(MSG_FIELD_IMAGE_HEIGHT, obj.mImageHeight + "");
		}
		

		return cv;
	}

	// 获取字段下标集合，考虑迭代遍历游标中，获取字段下标重复耗时操作
	private Map<String, Integer> getMsgColumnIndexs(Cursor c) {
		Map<String, Integer> indexs = new HashMap<String, Integer>(c.getColumnCount());
		indexs.put(MSG_FIELD_ID, c.getColumnIndex(MSG_FIELD_ID));
		indexs.put(MSG_FIELD_MSG_SERIAL, c.getColumnIndex(MSG_FIELD_MSG_SERIAL));
		indexs.put(MSG_FIELD_CHATID, c.getColumnIndex(MSG_FIELD_CHATID));
		indexs.put(MSG_FIELD_DIRECTION, c.getColumnIndex(MSG_FIELD_DIRECTION));
		indexs.put(MSG_FIELD_SENDER, c.getColumnIndex(MSG_FIELD_SENDER));
		indexs.put(MSG_FIELD_TYPE, c.getColumnIndex(MSG_FIELD_TYPE));
		indexs.put(MSG_FIELD_STATUS, c.getColumnIndex(MSG_FIELD_STATUS));
		indexs.put(MSG_FIELD_MSG_TIME, c.getColumnIndex(MSG_FIELD_MSG_TIME));
		indexs.put(MSG_FIELD_CREATEDTIME, c.getColumnIndex(MSG_FIELD_CREATEDTIME));
		indexs.put(MSG_FILED_EXTENSION, c.getColumnIndex(MSG_FILED_EXTENSION));
		indexs.put(MSG_FIELD_CONTENT, c.getColumnIndex(MSG_FIELD_CONTENT));
		indexs.put(MSG_FIELD_FILE_ID, c.getColumnIndex(MSG_FIELD_FILE_ID));
		indexs.put(MSG_FIELD_FILE_PATH, c.getColumnIndex(MSG_FIELD_FILE_PATH));
		indexs.put(MSG_FIELD_FILE_NAME, c.getColumnIndex(MSG_FIELD_FILE_NAME));
		indexs.put(MSG_FIELD_FILE_SIZE, c.getColumnIndex(MSG_FIELD_FILE_SIZE));
		indexs.put(MSG_FIELD_THUMB_PATH, c.getColumnIndex(MSG_FIELD_THUMB_PATH));
		indexs.put(MSG_FIELD_DURATION, c.getColumnIndex(MSG_FIELD_DURATION));
		indexs.put(MSG_FIELD_MSG_SUMMARY, c.getColumnIndex(MSG_FIELD_MSG_SUMMARY));
		indexs.put(MSG_FIELD_CUSTOM_RECEIPT, c.getColumnIndex(MSG_FIELD_CUSTOM_RECEIPT));
		indexs.put(MSG_FILED_AT_USER, c.getColumnIndex(MSG_FILED_AT_USER));
		indexs.put(MSG_FIELD_SYNC_SL, c.getColumnIndex(MSG_FIELD_SYNC_SL));
		indexs.put(MSG_FIELD_IS_HISTORY, c.getColumnIndex(MSG_FIELD_IS_HISTORY));
		indexs.put(MSG_FIELD_IMAGE_WIDTH, c.getColumnIndex(MSG_FIELD_IMAGE_WIDTH));
		indexs.put(MSG_FIELD_IMAGE_HEIGHT, c.getColumnIndex(MSG_FIELD_IMAGE_HEIGHT));

		return indexs;
	}

	private RKCloudChatBaseMessage buildMsgObj(Map<String, Integer> indexs, Cursor c) {
		RKCloudChatBaseMessage obj = null;

		// The type string picks the subclass, and an unknown type gives null, which list readers
		// skip.
		String type = c.getString(indexs.get(MSG_FIELD_TYPE));

		if (TBL_VAL_MSG_TYPE_TEXT.equals(type)) {
			obj = new TextMessage();
		} else if (TBL_VAL_MSG_TYPE_IMAGE.equals(type)) {
			obj = new ImageMessage();
		} else if (TBL_VAL_MSG_TYPE_AUDIO.equals(type)) {
			obj = new AudioMessage();
		} else if (TBL_VAL_MSG_TYPE_VIDEO.equals(type)) {
			obj = new VideoMessage();
		} else if (TBL_VAL_MSG_TYPE_FILE.equals(type)) {
			obj = new FileMessage();
		} else if (TBL_VAL_MSG_TYPE_CUSTOM.equals(type)) {
			obj = new CustomMessage();
		} else if (TBL_VAL_MSG_TYPE_LOCAL.equals(type)) {
			obj = new LocalMessage();
		} else if (TBL_VAL_MSG_TYPE_TIP.equals(type)) {
			obj = new TipMessage();
		}

		if (obj == null) {
			return null;
		}

		if (obj != null) {
			obj.mChatId = c.getString(indexs.get(MSG_FIELD_CHATID));
			obj.mMsgSerialNum = c.getString(indexs.get(MSG_FIELD_MSG_SERIAL));
			String directionStr = c.getString(indexs.get(MSG_FIELD_DIRECTION));
			if (!TextUtils.isEmpty(directionStr)) {
				obj.mDirection = RKCloudChatBaseMessage.MSG_DIRECTION.valueOf(directionStr);
			}
			String statusStr = c.getString(indexs.get(MSG_FIELD_STATUS));
			if (!TextUtils.isEmpty(statusStr)) {
				obj.mStatus = RKCloudChatBaseMessage.MSG_STATUS.valueOf(statusStr);
			}
			obj.mSender = c.getString(indexs.get(MSG_FIELD_SENDER));
			obj.mId = c.getLong(indexs.get(MSG_FIELD_ID));
			obj.mMsgTime = c.getLong(indexs.get(MSG_FIELD_MSG_TIME));
			obj.mCreatedTime = c.getLong(indexs.get(MSG_FIELD_CREATEDTIME));
			obj.mExtension = c.getString(indexs.get(MSG_FILED_EXTENSION));
			obj.mContent = c.getString(indexs.get(MSG_FIELD_CONTENT));
			obj.mFileId = c.getLong(indexs.get(MSG_FIELD_FILE_ID));
			obj.mFileName = c.getString(indexs.get(MSG_FIELD_FILE_NAME));
			obj.mFilePath = c.getString(indexs.get(MSG_FIELD_FILE_PATH));
			obj.mThumbPath = c.getString(indexs.get(MSG_FIELD_THUMB_PATH));
			obj.mFileSize = c.getLong(indexs.get(MSG_FIELD_FILE_SIZE));
			obj.mDuration = c.getInt(indexs.get(MSG_FIELD_DURATION));
			obj.mMsgSummary = c.getString(indexs.get(MSG_FIELD_MSG_SUMMARY));
			obj.mCustomReceipt = c.getString(indexs.get(MSG_FIELD_CUSTOM_RECEIPT));
			obj.sl = c.getLong(indexs.get(MSG_FIELD_SYNC_SL));
			obj.mIsHistory = c.getInt(indexs.get(MSG_FIELD_IS_HISTORY));
			if (obj instanceof TextMessage) {
				((TextMessage) obj).setAtUser(c.getString(indexs.get(MSG_FILED_AT_USER)));
			}
			
			// Image size is read only for IMAGE rows; an empty value becomes 0, and non-numeric
			// text makes Integer.valueOf throw.
			if (TBL_VAL_MSG_TYPE_IMAGE.equals(type)) {
				int width = TextUtils.isEmpty(c.getString(indexs.get(MSG_FIELD_IMAGE_WIDTH))) ? 0 : Integer.valueOf(c.getString(indexs.get(MSG_FIELD_IMAGE_WIDTH)));
				int height = TextUtils.isEmpty(c.getString(indexs.get(MSG_FIELD_IMAGE_HEIGHT))) ? 0 :Integer.valueOf(c.getString(indexs.get(MSG_FIELD_IMAGE_HEIGHT)));
				obj.mImageWidth = width;
				obj.mImageHeight = height;
			}
		}

		return obj;
	}
	
	public List<RKCloudChatBaseMessage> queryChatMsgs(String chatId, long id, int limit){
		// Pages backwards from the message with row id `id`, returning up to `limit` older
		// undeleted messages, newest first. With id at or below 0 it returns the newest `limit`.
		// Ties on the anchor's msg_time make the anchor's position uncertain, so the later
		// branches find it among its ties.
		String where = null;
		String[] args = null;
		String limits = null;
		RKCloudChatBaseMessage message = null;
		if(id <= 0){
			where = MSG_FIELD_CHATID + "=? AND " + MSG_FIELD_DELETE + "=?";
			args = new String[]{chatId, "0"};
			limits = String.valueOf(limit);
		}else{
			message = queryChatMsg(id);
			if(message == null){
				return new ArrayList<RKCloudChatBaseMessage>();
			}else{
				where =  MSG_FIELD_CHATID + "=? AND " + MSG_FIELD_MSG_TIME + "<=? AND " + MSG_FIELD_DELETE + "=?";
				args = new String[]{chatId,  String.valueOf(message.getMsgTime()), "0"};
				// One extra row is asked for because the anchor itself is in the result when it is
				// undeleted and ranks first among rows at or before its time.
				limits = String.valueOf(limit + 1);
			}
		}
		
		String orderBy = MSG_FIELD_MSG_TIME + " DESC, " + MSG_FIELD_SYNC_SL + " DESC, " + MSG_FIELD_ID + " DESC";
		RKCloudLog.i(TAG, "queryChatMsgs where = " + where +  ",  args = " + Arrays.toString(args));
		RKCloudLog.i(TAG, "queryChatMsgs order by = " + orderBy);
		// This query is not wrapped in try/catch; an exception from it reaches the caller.
		Cursor cursor = mDb.query(TBL_NAME_CHAT_MSG, null, where, args, null, null, orderBy, limits);
		List<RKCloudChatBaseMessage> messages = new ArrayList<RKCloudChatBaseMessage>();
		if(cursor.moveToFirst()){
			RKCloudChatBaseMessage obj;
			Map<String, Integer> columnIndexs = getMsgColumnIndexs(cursor);
			do{
				obj = buildMsgObj(columnIndexs, cursor);
				messages.add(obj);
			}while(cursor.moveToNext());
		}
		
		cursor.close();
		
		if(messages.size() <= 0){
			return messages;
		}
		
		if(id <= 0){
			return messages;
		}
		
		// The common case: the anchor is the first row, so dropping it leaves exactly the `limit`
		// older messages.
		if(messages.get(0).mId == id){
			messages.remove(0);
			return messages;
		}
		
		// Reaching here means the anchor is not first: other messages share its msg_time and rank
		// above it, or the anchor is deleted and not in the page.
		messages.clear();
		
		where = MSG_FIELD_CHATID + "=? AND " + MSG_FIELD_MSG_TIME + "=? AND (" + MSG_FIELD_DELETE + "=? OR " + MSG_FIELD_ID + "=?)";
		args = new String[]{chatId,  String.valueOf(message.getMsgTime()), "0", String.valueOf(id)};
		// Loads every message with exactly the anchor's msg_time, in page order, so the anchor's
		// position among its ties can be found. The anchor itself is loaded even when deleted.
		Cursor cursorEqual = mDb.query(TBL_NAME_CHAT_MSG, null, where, args, null, null, orderBy);
		List<RKCloudChatBaseMessage> messageEqual = new ArrayList<RKCloudChatBaseMessage>();
		if(cursorEqual.moveToFirst()){
			RKCloudChatBaseMessage obj;
			Map<String, Integer> columnIndexs = getMsgColumnIndexs(cursorEqual);
			do{
				obj = buildMsgObj(columnIndexs, cursorEqual);
				messageEqual.add(obj);
			}while(cursorEqual.moveToNext());
		}
		
		cursorEqual.close();
		
		if(messageEqual.size() > 0){
			int index = -1;
			for(int i = 0; i < messageEqual.size(); i++){
				if(messageEqual.get(i).mId == id){
					index = i;
					break;
				}
			}
			
			if(index >= 0){
				// Example: ties in page order [anchor, a, b, c] with limit 2 leave 3 rows after
				// index 0, which is at least 2, so a and b are returned.
				if((messageEqual.size() - (index + 1)) >= limit){
					messages.clear();
					for(int i = index + 1; i < (index + 1 + limit); i++){
						messages.add(messageEqual.get(i));
					}
					return messages;
				}else{
					// Example: ties [x, anchor, y] with limit 5 leave 1 row after index 1, so
					// disparity = |1 - 5| = 4. The query then reads 3 + 4 = 7 rows: x, the anchor,
					// y and 4 older ones. The 5 after the anchor are returned.
					int disparity = Math.abs((messageEqual.size() - index - 1) - limit);
					where = MSG_FIELD_CHATID + "=? AND " + MSG_FIELD_MSG_TIME + "<=? AND (" + MSG_FIELD_DELETE + "=? OR " + MSG_FIELD_ID + "=?)";
					args = new String[]{chatId,  String.valueOf(message.getMsgTime()), "0", String.valueOf(id)};
					limits = String.valueOf(messageEqual.size() + disparity);
					Cursor cursorResult = mDb.query(TBL_NAME_CHAT_MSG, null, where, args, null, null, orderBy, limits);
					messages.clear();
					if(cursorResult.moveToFirst()){
						RKCloudChatBaseMessage obj;
						boolean addData = false;
						Map<String, Integer> columnIndexs = getMsgColumnIndexs(cursorResult);
						do{
							obj = buildMsgObj(columnIndexs, cursorResult);
							// Rows before the anchor are newer and are skipped; each row after it
							// is collected.
							if(obj.mId == id){
								addData = true;
							}else if(addData){
								messages.add(obj);
							}
						}while(cursorResult.moveToNext());
					}
					
					cursorResult.close();
					return messages;
				}
			}else{
				return queryChatMsgs(chatId, id, limit);
			}
		}else{
			return queryChatMsgs(chatId, id, limit);
		}
	}
	
	/**
	 * Upserts the chat's key_chat_sl row in rkcloud_chat_property: it updates first and inserts
	 * only when no row changed. It returns the updated row count or the new row id, which is -1 if
	 * the insert fails.
	 */
	public long updateChatSl(String chatId, long sl){
		ContentValues values = new ContentValues();
		values.put("chatid", chatId);
		values.put("key", "key_chat_sl");
		values.put("value", String.valueOf(sl));
		String where = "chatid=? AND key = ?";
		String[] args = new String[]{chatId, "key_chat_sl"};
		long ret = mDb.update("rkcloud_chat_property", values, where, args);
		if(ret < 1){
			ret = mDb.insert("rkcloud_chat_property", null, values);
		}
		return ret;
	}
	
	/**
	 * Returns 0 when the chat has no sl row. The stored text is parsed with Long.parseLong, which
	 * throws on non-numeric text.
	 */
	public long getChatSl(String chatId){
		long ret = 0;
		String where = "chatid=? AND key = ?";
		String[] args = new String[]{chatId, "key_chat_sl"};
		Cursor cursor = mDb.query("rkcloud_chat_property", null, where, args, 
				null, null, null);
		if(cursor.moveToFirst()){
			ret = Long.parseLong(cursor.getString(cursor.getColumnIndex("value")));
		}
		
		cursor.close();
		return ret;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// closeDB runs only when the garbage collector finalizes this object, so the database
		// stays open until then.
		RKCloudLog.d(TAG, "-----------------start finalize---------------------------");
		closeDB();
		super.finalize();
		RKCloudLog.d(TAG, "-----------------end finalize---------------------------");
	}

	/**
	 * Sets key_chat_sl to 0 for every chat at once and returns how many rows changed. getChatSl
	 * then reads "0" and parses it as 0.
	 */
	public int resetChatSl(){
		ContentValues values = new ContentValues();
		values.put("value", 0);
		
		return mDb.update("rkcloud_chat_property", values, 
				"key=?", new String[]{"key_chat_sl"});
	}
}
