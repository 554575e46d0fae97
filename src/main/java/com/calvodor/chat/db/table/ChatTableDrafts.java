/*
 * Defines a SQLite table that keeps one draft per chat.
 */
package com.calvodor.chat.db.table;

/**
 * @Description: 草稿表
 */
public interface ChatTableDrafts {

	public static final String TABLE_NAME = "rkcloud_chat_drafts";
	/**
	 * 草稿所属会话
	 */
	public static final String CHAT_ID = "chat_id";

	/**
	 * 草稿内容
	 */
	public static final String CONTENT = "content";
	/**
	 * 草稿扩展字符
	 */
	public static final String EXTENSION = "extension";

	/**
	 * 草稿创建时间
	 */
	public static final String CREATED_TIME = "created_time";

	public static final String SQL_TABLE_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";

	/**
	 * chat_id is the NOCASE primary key, so saving a second draft for the same chat, in any letter
	 * case, must update or replace the row rather than insert.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + CHAT_ID
			+ " TEXT COLLATE NOCASE PRIMARY KEY" + "," + CONTENT + " TEXT DEFAULT ''" + ","
			+ EXTENSION + " TEXT DEFAULT ''" + ","
			+ CREATED_TIME + " INTEGER DEFAULT 0" + ");";
}
