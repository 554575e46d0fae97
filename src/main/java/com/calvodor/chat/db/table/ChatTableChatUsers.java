/*
 * Describes a SQLite table that links chat ids to member accounts with an optional nickname, as
 * column names plus drop and create SQL.
 */
package com.calvodor.chat.db.table;

public interface ChatTableChatUsers {

    public static final String TABLE_NAME = "rkcloud_chat_users";

    /**
     * 讨论组ID NOT NULL
     */
    public static final String CHAT_ID = "chat_id";

    /**
     * 用户账号 NOT NULL
     */
    public static final String USER_ACCOUNT = "user_account";

    /**
     * 用户昵称
     */
    public static final String USER_NICKNAME = "user_nickname";

    public static final String EXCOL_1 = "excol_1";

    public static final String EXCOL_2 = "excol_2";

    public static final String EXCOL_3 = "excol_3";

    public static final String SQL_TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    /**
     * PRIMARY KEY(chat_id, user_account) with COLLATE NOCASE on both columns allows one row per
     * member per chat, so inserting 'Bob' when 'bob' is already in that chat conflicts.
     */
    public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + CHAT_ID + " TEXT NOT NULL COLLATE NOCASE"
            + "," + USER_ACCOUNT + " TEXT NOT NULL COLLATE NOCASE" + "," + USER_NICKNAME + " TEXT DEFAULT ''" + "," + EXCOL_1
            + " TEXT DEFAULT ''" + "," + EXCOL_2 + " TEXT DEFAULT ''" + "," + EXCOL_3 + " TEXT DEFAULT ''" + "," + "PRIMARY KEY("
            + CHAT_ID + "," + USER_ACCOUNT + ")" + ");";

}
