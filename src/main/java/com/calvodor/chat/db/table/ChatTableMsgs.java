/*
 * Defines the SQLite schema for chat messages: column names, the default sort orders and the
 * create and drop statements. Several fixed names map onto the excol_ columns, so MSG_SUMMARY,
 * WIDTH and HEIGHT are the columns excol_1 to excol_3.
 */
package com.calvodor.chat.db.table;

import android.provider.BaseColumns;

/**
 * Extending BaseColumns brings in _ID, used here as the AUTOINCREMENT key.
 */
public interface ChatTableMsgs extends BaseColumns {
    /**
     * Newest first: rows sort by msg_time, then syn_sl, then _id, all descending; with two
     * messages at msg_time 1000 and syn_sl 5 and 7, the one with 7 comes first.
     */
    String DEFAULT_ORDER_BY = "msg_time DESC, syn_sl DESC, _id DESC";

    /**
     * The same keys ascending, giving the oldest message first.
     */
    String DEFAULT_REVERSE_ORDER_BY = "msg_time ASC, syn_sl ASC, _id ASC";

    String TABLE_NAME = "rkcloud_chat_msgs";

    /**
     * Declared UNIQUE NOT NULL, so inserting a message whose serial number already exists fails.
     */
    String MSG_SERIALNUM = "msg_serialnum";

    String MSG_ID_INSERVER = "msg_id_inserver";

    String CHAT_ID = "chat_id";

    String DIRECTION = "direction";

    String SENDER = "sender";

    String TYPE = "type";

    String STATUS = "status";

    String MSG_TIME = "msg_time";

    String CREATED_TIME = "created_time";

    String EXTENSION = "extension";

    String CONTENT = "content";

    //----------- 文件内容 ---------
    String FILE_ID = "file_id";

    String FILE_PATH = "file_path";

    String FILE_NAME = "file_name";

    String FILE_SIZE = "file_size";

    String THUMB_PATH = "thumb_path";

    String DURATION = "duration";

    //----------- 更多内容 ----------

    String CUSTOM_RECEIPT = "custom_receipt";

    String AT_USER = "at_user";

    String SYN_SL = "syn_sl";

    /**
     * The stored column name is _delete, not the SQL keyword DELETE.
     */
    String DELETE = "_delete";

    String IS_HISTORY = "is_history";

    // ---- excol备用字段 ---- 特别注意excol_1为msgsummary避免混淆

    /**
     * excol_1 用来存放消息摘要
     */
    String MSG_SUMMARY = "excol_1";


    /**
     * WIDTH and HEIGHT are TEXT columns, so values read back come out as text.
     */
    String WIDTH = "excol_2";

    String HEIGHT = "excol_3";

    String EXCOL_4 = "excol_4";

    String EXCOL_5 = "excol_5";

    //----------------创建删除表语句

    String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + _ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT" + "," + MSG_SERIALNUM + " TEXT UNIQUE NOT NULL" + "," + MSG_ID_INSERVER
            + " TEXT DEFAULT ''" + "," + CHAT_ID + " TEXT NOT NULL COLLATE NOCASE" + "," + DIRECTION + " TEXT NOT NULL" + ","
            + SENDER + " TEXT NOT NULL COLLATE NOCASE" + "," + TYPE + " TEXT NOT NULL" + "," + STATUS + " TEXT NOT NULL"
            + "," + MSG_TIME + " INTEGER NOT NULL" + "," + CREATED_TIME + " INTEGER NOT NULL" + "," + EXTENSION + " TEXT DEFAULT ''"
            + "," + CONTENT + " TEXT DEFAULT ''" + "," + FILE_ID + " INTEGER DEFAULT 0" + "," + FILE_PATH + " TEXT DEFAULT ''"
            + "," + FILE_NAME + " TEXT DEFAULT ''" + "," + FILE_SIZE + " INTEGER DEFAULT 0" + "," + THUMB_PATH + " TEXT DEFAULT ''"
            + "," + DURATION + " INTEGER DEFAULT 0" + "," + MSG_SUMMARY + " TEXT DEFAULT ''" + "," + CUSTOM_RECEIPT
            + " TEXT DEFAULT ''" + "," + AT_USER + " TEXT DEFAULT ''" + "," + SYN_SL + " INTEGER DEFAULT 0" + ","
            + DELETE + " INTEGER DEFAULT 0" + "," + IS_HISTORY + " INTEGER DEFAULT 0" + ","
            + WIDTH + " TEXT DEFAULT ''" + "," + HEIGHT + " TEXT DEFAULT ''" + "," + EXCOL_4 + " TEXT DEFAULT ''" + "," + EXCOL_5
            + " TEXT DEFAULT ''" + ");";
}
