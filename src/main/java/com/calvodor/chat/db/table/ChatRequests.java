/*
 * Defines the name, column names and create and drop SQL of a SQLite table whose rows describe
 * HTTP-style requests: method, URL, header, parameter, a request count and a creation time.
 * Callers use the column constants as keys, and TABLE_CREATE spells out every column with its type
 * and default.
 */
package com.calvodor.chat.db.table;

/**
 * @Description: 请求
 */
public interface ChatRequests {

    String TABLE_NAME = "rkcloud_chat_http";

    /**
     * Declared INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns increasing ids and does not
     * reuse the ids of deleted rows.
     */
    String _ID = "_id";

    /**
     * 请求方法，默认POST
     */
    String METHOD = "method";

    /**
     * 请求类型
     */
    String REQUEST_TYPE = "request_type";

    /**
     * 参数
     */
    String PARAMETER = "parameter";

    /**
     * parameter类型
     */
    String PARAMETER_TYPE = "parameter_type";

    /**
     * URL
     */
    String URL = "url";

    /**
     * 创建时间
     */
    String CREATE_TIME = "create_time";

    /**
     * 头
     */
    String HEADER = "header";

    /**
     * 请求次数
     */
    String REQUEST_COUNT = "request_count";

    String TYPE = "type";

    /**
     * Stored as TEXT with default '' and no UNIQUE constraint, so two rows may hold the same
     * request id.
     */
    String REQUEST_ID = "request_id";

    String EXCOL_1 = "excol_1";

    String EXCOL_2 = "excol_2";

    String EXCOL_3 = "excol_3";

    String EXCOL_4 = "excol_4";

    String EXCOL_5 = "excol_5";

    String TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + _ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT" + "," + METHOD + " TEXT DEFAULT 'POST'" + ","
            + PARAMETER + " TEXT DEFAULT ''" + "," + CREATE_TIME + " INTEGER DEFAULT 0" + "," + URL + " TEXT DEFAULT ''" + ","
            + HEADER + " TEXT DEFAULT ''" + "," + REQUEST_COUNT + " INTEGER DEFAULT 0" + "," + PARAMETER_TYPE
            + " INTEGER DEFAULT 0" + "," + TYPE
            + " INTEGER DEFAULT 0" + "," + REQUEST_ID + " TEXT DEFAULT ''" + "," + REQUEST_TYPE + " TEXT DEFAULT ''" + ","
            + EXCOL_1 + " TEXT DEFAULT ''" + "," + EXCOL_2 + " TEXT DEFAULT ''" + "," + EXCOL_3 + " TEXT DEFAULT ''" + ","
            + EXCOL_4 + " TEXT DEFAULT ''" + "," + EXCOL_5 + " TEXT DEFAULT ''" + ");";

}
