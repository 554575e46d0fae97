/*
 * Keeps per-account chat settings in a ChatConfig store held in static fields, and rebuilds the
 * singleton whenever RKCloud reports a different non-empty user name. The notification switches go
 * through two paths. setBoolean and setString only push the new value, together with the other
 * stored switches, to RKCloudChatMessageManagerImpl.setMsgRemind, while setMsgRemindBoolean and
 * setMsgRemindString write the store. The typed custom getters and setters do nothing, or return
 * zero, false or null, when there is no store or the key is empty. unInit removes the account's
 * sync time and notification keys and forgets the account.
 */
package com.calvodor.chat;

import android.content.Context;
import android.text.TextUtils;

import com.calvodor.chat.impl.RKCloudChatMessageManagerImpl;
import com.calvodor.chat.util.ChatConfig;
import com.calvodor.sdkbase.RKCloud;

/**
 * 配置管理类，当不同的用户登录时，会重新加载
 */
public class RKCloudChatConfigManager {
	private final static String SYNC_MY_GROUPS_LASTTIME = "sync.mygroups.lasttime";
	private final static String PLAY_AUDIOMMS_IN_EARPHONE = "chat.play.audiomsg.in.earphone";
	// 消息通知相关
	public final static String NEWMSG_SHOW_IN_NOTIFICATIONBAR = "chat.newmsg.notice.enable"; // 是否在状态栏显示消息
	public final static String NEWMSG_NOTICE_SOUND = "chat.newmsg.notice.sound"; // 是否有声音提醒
	public final static String NEWMSG_NOTICE_SOUND_URI = "chat.newmsg.notice.sound.uri"; // 声音uri
	public final static String NEWMSG_NOTICE_MSGCONTENT = "chat.newmsg.notice.msgcontent"; // 是否在状态栏显示聊天内容
	public final static String NEWMSG_NOTICE_VIBRATION = "chat.newmsg.notice.vibration"; // 是否震动
	public final static int NEWMSG_NOTIFY_OPEN = 1;
	public final static int NEWMSG_NOTIFY_CLOSE = 0;
	// 配置信息
	private static RKCloudChatConfigManager mInstance;
	/**
	 * Static, so unInit can reach both values without an instance; getInstance compares against
	 * mLastUserAccount to decide whether to rebuild.
	 */
	private static String mLastUserAccount;
	private static ChatConfig mConfig;
	private Context mContext;

	private RKCloudChatConfigManager(Context context) {
		mContext = context;
		// A missing user name is stored as "" so the case-insensitive comparison in getInstance
		// always has a non-null value.
		mLastUserAccount = !TextUtils.isEmpty(RKCloud.getUserName()) ? RKCloud.getUserName() : "";
		// With no logged-in user, mConfig is not replaced, so it keeps its previous static value,
		// which is null before any user has logged in.
		if (TextUtils.isEmpty(mLastUserAccount)) {
			return;
		}

		mConfig = new ChatConfig(context);
	}

	/**
	 * 返回当前账号的配置管理对象实例
	 * 
	 * @return 配置管理对象
	 */
	public static RKCloudChatConfigManager getInstance(Context context) {
		// Example: an instance built for "alice" is reused for "ALICE" because the comparison
		// ignores case, rebuilt when "bob" logs in, and reused when the user name is empty.
		if (mInstance == null) {
			mInstance = new RKCloudChatConfigManager(context);
		} else if (!TextUtils.isEmpty(RKCloud.getUserName()) && !RKCloud.getUserName().equalsIgnoreCase(mLastUserAccount)) {
			mInstance = new RKCloudChatConfigManager(context);
		}

		return mInstance;
	}

	/**
	 * 释放资源
	 */
	static void unInit() {
		// 此处只清除用户相关的配置
		if (mConfig != null) {
			// Only user-specific keys are cleared; the earphone play mode and any custom keys stay
			// in the store.
			mConfig.remove(SYNC_MY_GROUPS_LASTTIME);

			mConfig.remove(NEWMSG_SHOW_IN_NOTIFICATIONBAR);
			mConfig.remove(NEWMSG_NOTICE_SOUND);
			mConfig.remove(NEWMSG_NOTICE_SOUND_URI);
			mConfig.remove(NEWMSG_NOTICE_VIBRATION);
			mConfig.remove(NEWMSG_NOTICE_MSGCONTENT);
		}

		// With the account forgotten, the next getInstance call under any non-empty user name
		// builds a fresh instance.
		mLastUserAccount = "";
	}

	/**
	 * 获取配置信息
	 * @param key - 配置名称
	 * @return 配置值，默认为空字符串
	 */
	public String getString(String key) {
		// Unlike the custom getters, this does not check for a null store; a missing key reads as
		// "".
		return mConfig.getString(key, "");
	}

	/**
	 * 获取配置信息
	 * @param key - 配置名称
	 * @return 配置值，默认为true
	 */
	public boolean getBoolean(String key) {
		// A missing key reads as true, so every notification switch counts as on until it is
		// stored as off.
		return mConfig.getBoolean(key, true);
	}

	/**
	 * 更新消息提醒的声音uri设置
	 * @param key - 配置名称
	 * @param value - 配置值
	 */
	public void setString(String key, String value) {
		// Only the sound URI key is acted on and other keys are ignored. The value is passed to
		// the message manager but not written to the store here.
		if (NEWMSG_NOTICE_SOUND_URI.equals(key)) {
			RKCloudChatMessageManagerImpl.getInstance().setMsgRemind(getBoolean(NEWMSG_SHOW_IN_NOTIFICATIONBAR),
					getBoolean(NEWMSG_NOTICE_MSGCONTENT), getBoolean(NEWMSG_NOTICE_SOUND),
					getBoolean(NEWMSG_NOTICE_VIBRATION), value);
		}
	}

	/**
	 * 更新消息提醒的开关设置
	 * @param key - 配置名称
	 * @param value - 配置值
	 */
	public void setBoolean(String key, boolean value) {
		// Each branch replaces one of the four switches with the new value and reads the other
		// three, plus the sound URI, from the store. A key matching no branch does nothing.
		if (NEWMSG_SHOW_IN_NOTIFICATIONBAR.equals(key)) {
			RKCloudChatMessageManagerImpl.getInstance().setMsgRemind(value, getBoolean(NEWMSG_NOTICE_MSGCONTENT),
					getBoolean(NEWMSG_NOTICE_SOUND), getBoolean(NEWMSG_NOTICE_VIBRATION),
					getString(NEWMSG_NOTICE_SOUND_URI));
		} else if (NEWMSG_NOTICE_MSGCONTENT.equals(key)) {
			RKCloudChatMessageManagerImpl.getInstance().setMsgRemind(getBoolean(NEWMSG_SHOW_IN_NOTIFICATIONBAR), value,
					getBoolean(NEWMSG_NOTICE_SOUND), getBoolean(NEWMSG_NOTICE_VIBRATION),
					getString(NEWMSG_NOTICE_SOUND_URI));
		} else if (NEWMSG_NOTICE_SOUND.equals(key)) {
			RKCloudChatMessageManagerImpl.getInstance().setMsgRemind(getBoolean(NEWMSG_SHOW_IN_NOTIFICATIONBAR),
					getBoolean(NEWMSG_NOTICE_MSGCONTENT), value, getBoolean(NEWMSG_NOTICE_VIBRATION),
					getString(NEWMSG_NOTICE_SOUND_URI));
		} else if (NEWMSG_NOTICE_VIBRATION.equals(key)) {
			RKCloudChatMessageManagerImpl.getInstance().setMsgRemind(getBoolean(NEWMSG_SHOW_IN_NOTIFICATIONBAR),
					getBoolean(NEWMSG_NOTICE_MSGCONTENT), getBoolean(NEWMSG_NOTICE_SOUND), value,
					getString(NEWMSG_NOTICE_SOUND_URI));
		}
	}

	/**
	 * 保存消息提醒相关的配置
	 * @param key - 设置key
	 * @param value - 设置value
	 */
	public void setMsgRemindBoolean(String key, boolean value) {
		// Writes straight to the store and does not notify the message manager.
		mConfig.put(key, value);
	}

	/**
	 * 保存消息提醒相关的配置
	 * @param key - 设置key
	 * @param value - 设置value
	 */
	public void setMsgRemindString(String key, String value) {
		mConfig.put(key, value);
	}

	/**
	 * Defaults to true, meaning earphone playback, both when there is no store and when nothing
	 * has been saved.
	 */
	public boolean getVoicePlayModel() {
		if (mConfig == null) {
			return true;
		}
		return mConfig.getBoolean(PLAY_AUDIOMMS_IN_EARPHONE, true);
	}

	public void setVoicePlayModel(boolean earphone) {
		if (mConfig == null) {
			return;
		}
		mConfig.put(PLAY_AUDIOMMS_IN_EARPHONE, earphone);
	}

	// 自定义配置，用户可以使用自己的key
	public void setCustomStringValue(String key, String value) {
		// Custom keys share the store with the built-in keys, so a custom key equal to one of the
		// constants above overwrites that setting.
		if (mConfig == null || TextUtils.isEmpty(key)) {
			return;
		}
		mConfig.put(key, value);
	}
	
	public String getCustomStringValue(String key) {
		if (mConfig == null || TextUtils.isEmpty(key)) {
			return null;
		}
		// The null default lets callers tell a missing key apart from a stored empty string.
		return mConfig.getString(key, null);
	}
	
	public void setCustomIntValue(String key, int value) {
		if (mConfig == null || TextUtils.isEmpty(key)) {
			return;
		}
		mConfig.put(key, value);
	}
	
	public int getCustomIntValue(String key) {
		if (mConfig == null || TextUtils.isEmpty(key)) {
			return 0;
		}
		return mConfig.getInt(key, 0);
	}
	
	public void setCustomFloatValue(String key, float value) {
		if (mConfig == null || TextUtils.isEmpty(key)) {
			return;
		}
		mConfig.put(key, value);
	}
	
	public float getCustomFloatValue(String key) {
		if (mConfig == null || TextUtils.isEmpty(key)) {
			return 0;
		}
		return mConfig.getFloat(key, 0f);
	}
	
	public void setCustomLongValue(String key, long value) {
		if (mConfig == null || TextUtils.isEmpty(key)) {
			return;
		}
		mConfig.put(key, value);
	}
	
	public long getCustomLongValue(String key) {
		if (mConfig == null || TextUtils.isEmpty(key)) {
			return 0;
		}
		return mConfig.getLong(key, 0);
	}
	
	public void setCustomBooleanValue(String key, boolean value) {
		if (mConfig == null || TextUtils.isEmpty(key)) {
			return;
		}
		mConfig.put(key, value);
	}
	
	public boolean getCustomBooleanValue(String key) {
		if (mConfig == null || TextUtils.isEmpty(key)) {
			return false;
		}
		return mConfig.getBoolean(key, false);
	}
	
	long getSyncMyGroupsLastTime() {
		if (mConfig == null) {
			return 0;
		}
		// Returns 0 before the first recorded sync or when there is no store.
		return mConfig.getLong(SYNC_MY_GROUPS_LASTTIME, 0);
	}

	public void setSyncMyGroupsLastTime() {
		if (mConfig == null) {
			return;
		}
		// Records the wall-clock time in milliseconds at the moment of the call, not a time
		// supplied by the server.
		mConfig.put(SYNC_MY_GROUPS_LASTTIME, System.currentTimeMillis());
	}
}
