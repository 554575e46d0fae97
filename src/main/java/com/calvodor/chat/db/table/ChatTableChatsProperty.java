/*
 * Describes a SQLite key-value table that stores typed properties per chat, keyed by the pair
 * (chatid, key).
 */
package com.calvodor.chat.db.table;

public interface ChatTableChatsProperty {
    /**
     * A plain string value, not one of the columns in TABLE_CREATE.
     */
    public static final String KEY_CHAT_SL = "key_chat_sl";

    public static final String TABLE_NAME = "rkcloud_chat_property";

    /**
     * The column is named chatid, unlike chat_id in the other chat tables, and has no COLLATE
     * NOCASE, so matches on it are case sensitive.
     */
    public static final String CHAT_ID = "chatid";

    /**
     * 属性关键字
     */
    public static final String KEY = "key";

    /**
     * 属性值
     */
    public static final String VALUE = "value";

    /**
     * value类型
     */
    public static final String TYPE = "type";

    public static final String EXCOL_1 = "excol_1";

    public static final String EXCOL_2 = "excol_2";

    public static final String EXCOL_3 = "excol_3";

    public static final String EXCOL_4 = "excol_4";

    public static final String EXCOL_5 = "excol_5";


    public static final String SQL_TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

    /**
     * The composite primary key keeps one value per key per chat; value is TEXT and type is an
     * INTEGER defaulting to 0.
     */
    public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + CHAT_ID + " TEXT NOT NULL"
            + "," + KEY + " TEXT NOT NULL" + "," + VALUE + " TEXT DEFAULT ''" + "," + TYPE + " INTEGER DEFAULT 0" + ","
            + EXCOL_1 + " TEXT DEFAULT ''" + "," + EXCOL_2 + " TEXT DEFAULT ''" + "," + EXCOL_3 + " TEXT DEFAULT ''" + ","
            + EXCOL_4 + " TEXT DEFAULT ''" + "," + EXCOL_5 + " TEXT DEFAULT ''" + "," + "PRIMARY KEY(" + CHAT_ID + "," + KEY
            + ")" + ");";

}
