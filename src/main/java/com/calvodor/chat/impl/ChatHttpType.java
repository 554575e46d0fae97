/*
 * Assigns each chat HTTP operation an int type code, one per URL in ChatHttpApi, each taken from
 * the base counter inherited from Type when this class is initialized.
 */
package com.calvodor.chat.impl;

import com.calvodor.sdkbase.Type;

class ChatHttpType extends Type {
	/**
	 * Each getAndIncrement call hands out the next value, so the codes follow declaration order;
	 * adding, removing or reordering a line shifts the code of every constant after it.
	 */
	static final int SEND_MMS = base.getAndIncrement();
	static final int SEND_MESSAGE = base.getAndIncrement();
	static final int SEND_GROUP_MMS = base.getAndIncrement();
	static final int SEND_GROUP_MESSAGE = base.getAndIncrement();
	static final int MMS_DOWN_THUMBIMG = base.getAndIncrement();
	static final int MMS_DOWN_ATTACH = base.getAndIncrement();
	static final int MMS_REVOKE = base.getAndIncrement();

	/**
	 * Group operations continue the same sequence, directly after MMS_REVOKE.
	 */
	static final int GET_ALL_GROUPS_INFO = base.getAndIncrement();
	static final int GET_MY_GROUPS = base.getAndIncrement();
	static final int GET_GROUP_INFO = base.getAndIncrement();
	static final int GET_GROUP_USERS = base.getAndIncrement();
	static final int APPLY_GROUP = base.getAndIncrement();
	static final int MODIFY_GROUP_INFO = base.getAndIncrement();
	static final int MODIFY_GROUP_INVITE_AUTH = base.getAndIncrement();
	static final int INVITE_USERS_TO_GROUP = base.getAndIncrement();
	static final int QUIT_GROUP = base.getAndIncrement();
	static final int KICK_USER_FROM_GROUP = base.getAndIncrement();
	static final int TRANSFER_GROUP = base.getAndIncrement();
	static final int MASK_MSG_REMIND = base.getAndIncrement();
	static final int SET_MSG_REMIND = base.getAndIncrement();
	static final int GET_MSG_REMIND = base.getAndIncrement();
	static final int PUSH_MESSAGE = base.getAndIncrement();
	static final int QUERY_HISTORY_MESSAGE = base.getAndIncrement();
}
