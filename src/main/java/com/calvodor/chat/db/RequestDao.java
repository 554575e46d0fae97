/*
 * Writes and updates rows of the cached-request table on a database that the caller opens and
 * passes in. insertRequest flattens a Request into columns and stores its parameter map as a JSON
 * array. delRequest removes a row by id, and increaseRequestCount adds one to the row's try
 * counter.
 */
package com.calvodor.chat.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.calvodor.chat.db.table.ChatRequests;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The rkcloud_chat_http rows: requests kept until HttpCacheSend has sent them. */
public class RequestDao {
	private static final String TAG = RequestDao.class.getSimpleName();
	private final SQLiteDatabase mDb;

	public RequestDao(SQLiteDatabase db) {
		mDb = db;
	}

	/** Stores the request with its parameters as [{"key","value"}]; returns the row id or -1. */
	public long insertRequest(Request request) {
		// Example: parameters {gid=1} become [{"key":"gid","value":"1"}].
		JSONArray params = new JSONArray();
		try {
			for (Map.Entry<String, String> e : request.params.entrySet()) {
				params.put(new JSONObject().put("key", e.getKey()).put("value", e.getValue()));
			}
		} catch (JSONException e) {
			RKCloudLog.w(TAG, "insertRequest--info=" + e.getMessage());
			// On a JSONException nothing is inserted and -1 is returned, the same value
			// SQLiteDatabase.insert gives when an insert fails.
			return -1;
		}
		ContentValues cv = new ContentValues();
		cv.put(ChatRequests.URL, request.url);
		cv.put(ChatRequests.TYPE, request.type);
		// The method and the request type are stored by enum name.
		cv.put(ChatRequests.METHOD, request.method.name());
		cv.put(ChatRequests.REQUEST_TYPE, request.requestType.name());
		cv.put(ChatRequests.REQUEST_ID, request.requesterId);
		cv.put(ChatRequests.PARAMETER, params.toString());
		// Creation time in milliseconds.
		cv.put(ChatRequests.CREATE_TIME, System.currentTimeMillis());
		return mDb.insert(ChatRequests.TABLE_NAME, null, cv);
	}

	public int delRequest(long id) {
		// Returns the number of rows removed, 0 when no row has this id.
		return mDb.delete(ChatRequests.TABLE_NAME, ChatRequests._ID + "=?", new String[] { String.valueOf(id) });
	}

	/** One more failed try for the request. */
	public int increaseRequestCount(long id) {
		// The counter is raised inside SQL, so the old value never has to be read first.
		SQLiteStatement statement = mDb.compileStatement("UPDATE " + ChatRequests.TABLE_NAME + " SET "
				+ ChatRequests.REQUEST_COUNT + "=" + ChatRequests.REQUEST_COUNT + "+1 WHERE " + ChatRequests._ID + "=?");
		try {
			statement.bindLong(1, id);
			// Returns the number of rows changed, 0 for an unknown id.
			return statement.executeUpdateDelete();
		} finally {
			// The compiled statement is closed even when the update throws.
			statement.close();
		}
	}
}
