/*
 * Opens an SQLite database under the given name at version 1. When the database is first created,
 * it builds the six chat tables in one transaction. onUpgrade does nothing, so the tables are
 * created only when the file is new.
 */
package com.calvodor.chat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvodor.chat.db.table.ChatRequests;
import com.calvodor.chat.db.table.ChatTableChatUsers;
import com.calvodor.chat.db.table.ChatTableChats;
import com.calvodor.chat.db.table.ChatTableChatsProperty;
import com.calvodor.chat.db.table.ChatTableDrafts;
import com.calvodor.chat.db.table.ChatTableMsgs;
import com.calvodor.sdkbase.RKCloudLog;

/** The chat database of one account: chats, members, messages, drafts, properties, cached requests. */
public class DBHelper extends SQLiteOpenHelper {
	private static final String TAG = DBHelper.class.getSimpleName();
	/**
	 * SQLiteOpenHelper calls onCreate for a database with no version yet and onUpgrade only when
	 * this number is above the stored one.
	 */
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context, String dbName) {
		super(context, dbName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The tables and the version are committed together.
		db.beginTransaction();
		try {
			db.execSQL(ChatTableChats.TABLE_CREATE);
			db.execSQL(ChatTableChatUsers.TABLE_CREATE);
			db.execSQL(ChatTableMsgs.TABLE_CREATE);
			db.execSQL(ChatTableDrafts.TABLE_CREATE);
			db.execSQL(ChatTableChatsProperty.TABLE_CREATE);
			db.execSQL(ChatRequests.TABLE_CREATE);
			// If an execSQL throws, this line is skipped and endTransaction rolls back every table
			// created so far.
			db.setTransactionSuccessful();
			RKCloudLog.i(TAG, "onCreate()--create table success.");
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// no need to upgrade
	}
}
