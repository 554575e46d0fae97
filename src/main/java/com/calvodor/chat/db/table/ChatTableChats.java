/*
 * Holds the schema of a SQLite table with one row per chat: name, remark, type, creator,
 * last-message fields, reminder and invite settings, sync times, member and unread counts, and pin
 * state. The constants name each column, and TABLE_CREATE fixes their types, defaults and
 * constraints, so code that reads or writes a row must use these names. Every member is a
 * compile-time constant, so Java inlines the values into callers, and those callers need
 * recompiling after any change.
 */
package com.calvodor.chat.db.table;

public interface ChatTableChats {

    public static final String TABLE_NAME = "rkcloud_chat";

    /**
     * 讨论组ID primary key
     */
    public static final String CHAT_ID = "chat_id";

    /**
     * 讨论组名称
     */
    public static final String NAME = "name";

    /**
     * 讨论组备注
     */
    public static final String REMARK = "remark";

    /**
     * 讨论组类型
     */
    public static final String TYPE = "type";

    /**
     * 创建者 NOT NULL
     */
    public static final String CREATER = "creater";

    /**
     * 讨论组创建时间
     */
    public static final String CREATED_TIME = "created_time";

    /**
     * 最后一条消息ID
     */
    public static final String LAST_MSG_ID = "last_msg_id";

    /**
     * 最后一条消息创建时间
     */
    public static final String LAST_MSG_CREATEDTIME = "last_msg_createdtime";

    /**
     * 是否开启消息提醒，默认1
     */
    public static final String REMIND_STATUS = "remind_status";

    /**
     * 背景图片路径
     */
    public static final String BGIMG_PATH = "bgimg_path";

    /**
     * 邀请权限，默认1
     */
    public static final String INVITE_AUTHORITY = "invite_authority";

    /**
     * 讨论组信息最后同步时间
     */
    public static final String INFO_LAST_SYNCTIME = "info_last_synctime";

    /**
     * 讨论组成员最后同步时间
     */
    public static final String USERS_LAST_SYNCTIME = "users_last_synctime";

    /**
     * 讨论组总成员数量
     */
    public static final String TOTAL_USERS_COUNT = "total_users_count";

    /**
     * 未读消息数量
     */
    public static final String UNREAD_COUNT = "unread_count";

    /**
     * 是否置顶
     */
    public static final String IS_TOP = "is_top";

    /**
     * 置顶时间
     */
    public static final String SET_TOP_TIME = "set_top_time";

    public static final String EXCOL_1 = "excol_1";

    public static final String EXCOL_2 = "excol_2";

    public static final String EXCOL_3 = "excol_3";

    public static final String EXCOL_4 = "excol_4";

    public static final String EXCOL_5 = "excol_5";

    public static final String SQL_TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    /**
     * Only type and creater are NOT NULL without a default, so an insert that omits either fails;
     * remind_status and invite_authority start at 1 and the other INTEGER columns at 0. The key
     * chat_id uses COLLATE NOCASE, so ids that differ only in letter case refer to the same row.
     * CREATE TABLE IF NOT EXISTS leaves an existing table untouched, so a column added here does
     * not reach an installed database on its own.
     */
    public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + CHAT_ID
            + " TEXT COLLATE NOCASE PRIMARY KEY" + "," + NAME + " TEXT DEFAULT ''" + "," + REMARK + " TEXT DEFAULT ''"
            + "," + TYPE + " TEXT NOT NULL" + "," + CREATER + " TEXT NOT NULL COLLATE NOCASE" + "," + CREATED_TIME + " INTEGER DEFAULT 0"
            + "," + LAST_MSG_ID + " INTEGER DEFAULT 0" + "," + LAST_MSG_CREATEDTIME + " INTEGER DEFAULT 0" + ","
            + REMIND_STATUS + " INTEGER DEFAULT 1" + "," + BGIMG_PATH + " TEXT DEFAULT ''" + ","
            + INVITE_AUTHORITY + " INTEGER DEFAULT 1" + "," + INFO_LAST_SYNCTIME + " INTEGER DEFAULT 0" + ","
            + USERS_LAST_SYNCTIME + " INTEGER DEFAULT 0" + "," + TOTAL_USERS_COUNT + " INTEGER DEFAULT 0" + ","
            + UNREAD_COUNT + " INTEGER DEFAULT 0" + "," + IS_TOP + " INTEGER DEFAULT 0" + ","
            + SET_TOP_TIME + " INTEGER DEFAULT 0" + "," + EXCOL_1 + " TEXT DEFAULT ''" + "," + EXCOL_2
            + " TEXT DEFAULT ''" + "," + EXCOL_3 + " TEXT DEFAULT ''" + "," + EXCOL_4 + " TEXT DEFAULT ''" + "," + EXCOL_5
            + " TEXT DEFAULT ''" + ");";

}
