/*
 * Base type of every push message here, and the entry point that turns a raw JSON string into one.
 * build reads the type field, hands the object to the matching subclass parser, fills chatId for
 * the conversation where the type has one, and then sets sl. The static readers getString, getInt,
 * getLong and getSl are shared by all parsers; when a key is absent or unreadable they return an
 * empty string or 0 instead of throwing, so parsers mostly see defaults rather than errors.
 */
package com.calvodor.chat.entity;

import android.text.TextUtils;

import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChatPushMsg {
	private static final String TAG = ChatPushMsg.class.getSimpleName();

	/**
	 * 会话标识
	 * <OL>
	 * <li>对于点对点，对方的userId</li>
	 * <li>对于群，groupId</li>
	 * </OL>
	 * 仅限于客户端使用
	 */
	public String chatId;

	/**
	 * 消息时间戳
	 */
	public long sl = 0; 
	
	/**
	 * Each subclass returns its own TYPE constant, the same string that build compares with the
	 * type field.
	 */
	public abstract String getType();

	/**
	 * 按json中的type字段解析推送消息，未知类型或解析失败时返回null
	 */
	public static ChatPushMsg build(String data) {
		if (TextUtils.isEmpty(data)) {
			return null;
		}

		// ret stays null for an unknown type, and also when anything in the try throws (a missing
		// type key, or a group parser rejecting an empty group id), because the catch below only
		// logs.
		ChatPushMsg ret = null;
		try {
			final JSONObject jsonObj = new JSONObject(data);
			final String type = jsonObj.getString("type");
			
			if (MMS.TYPE.equals(type)) {
				ret = MMS.parseNotifyMsg(jsonObj);
				
				// For a one-to-one message the chat is the other party: if the sender name equals
				// the current user name, the message is the user's own, so the receiver dest is
				// used. E.g. srcname alice, current user alice, dest bob gives chatId bob; srcname
				// carol gives carol.
				if(getString(jsonObj, "srcname").equals(RKCloud.getUserName())) {
					ret.chatId = getString(jsonObj, "dest");  //dest即userId	
				}else {
					ret.chatId = getString(jsonObj, "srcname"); 
				}
				
			} else if (GMG.TYPE.equals(type)) {
				ret = GMG.parseNotifyMsg(jsonObj);
				ret.chatId = getString(jsonObj, "group"); // 群消息，chatId是groupId
			} else if(JMG.TYPE.equals(type)) {
				ret = JMG.parseNotifyMsg(jsonObj);
				ret.chatId = getString(jsonObj, "group");
			} else if(LMG.TYPE.equals(type)) {
				ret = LMG.parseNotifyMsg(jsonObj);
				ret.chatId = getString(jsonObj, "group");
			} else if(GUP.TYPE.equals(type)) {
				ret = GUP.parseNotifyMsg(jsonObj);
				ret.chatId = getString(jsonObj, "group");
			} else if (RevokeMessage.TYPE.equals(type)) {
				ret = RevokeMessage.parseNotifyMsg(jsonObj);
			} else if (CMG.TYPE.equals(type)) {
				ret = CMG.parseNotifyMsg(jsonObj);
			} else if(MRV.TYPE.equals(type)) {
				ret = MRV.parseNotifyMsg(jsonObj);
			} else if (MRD.TYPE.equals(type)) {
				ret = MRD.parseNotifyMsg(jsonObj);
			} else if (MCS.TYPE.equals(type)) {
				ret = MCS.parseNotifyMsg(jsonObj);
			} else if (TRG.TYPE.equals(type)) {
				ret = TRG.parseNotifyMsg(jsonObj);
				// TRG carries its group id under gid, not group.
				ret.chatId = getString(jsonObj, "gid");
			} else if (ODR.TYPE.equals(type)) {
				// ODR declares its own chatId field, so its parser fills that one and the
				// inherited chatId read through a ChatPushMsg reference stays null.
				ret = ODR.parseNotifyMsg(jsonObj);
			}

			// 赋值时间戳
			if (ret != null) {
				// Parsers already set sl from the same key; this assignment repeats it for every
				// type that parsed.
				ret.sl = getSl(jsonObj);
			}
		} catch (Exception e) {
            RKCloudLog.w(TAG, "build -- error info=" + e.getMessage());
		}
		return ret;
	}

	/**
	 * Returns "" when the key is absent or its value can't be read as a string, so callers can
	 * call String methods on the result without a null check.
	 */
	static String getString(JSONObject jsonObj, String key) {
		String ret = "";
		try {
			if (jsonObj.has(key)) {
				ret = jsonObj.getString(key);
			}
		} catch (JSONException e) {
            RKCloudLog.w(TAG, "getString -- not find key =" + key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns 0 when the key is absent or its value can't be converted to an int.
	 */
	static int getInt(JSONObject jsonObj, String key) {
		int ret = 0;
		try {
			if (jsonObj.has(key)) {
				ret = jsonObj.getInt(key);
			}
		} catch (JSONException e) {
            RKCloudLog.w(TAG, "getInt -- not find key =" + key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * optString returns null instead of throwing when sl is missing; null or "" gives 0, and a
	 * non-numeric string makes parseLong throw, which the catch turns into the initial 0. E.g.
	 * "1234" gives 1234, "abc" gives 0.
	 */
	static long getSl(JSONObject jsonObj) {
		long ret = 0;
		try {
			String slStr = jsonObj.optString("sl", null);
			if (TextUtils.isEmpty(slStr)) {
				ret = 0;
			} else {
				ret = Long.parseLong(slStr);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Returns 0 when the key is absent or its value can't be converted to a long.
	 */
	static long getLong(JSONObject jsonObj, String key) {
		long ret = 0;
		try {
			if (jsonObj.has(key)) {
				ret = jsonObj.getLong(key);
			}
		} catch (JSONException e) {
            RKCloudLog.w(TAG, "getLong -- not find key =" + key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}
}
