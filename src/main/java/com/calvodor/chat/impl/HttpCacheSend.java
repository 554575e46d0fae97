/*
 * Sends chat HTTP requests through a queue stored in the SQLite table rkcloud_chat_http, so a
 * request stays there until it is sent or given up. start must run first: sendRequest passes each
 * request to the current SendThread, which stores it through RequestDao and wakes the loop; with
 * no thread the request is only logged. The loop reads the oldest row, sends it with
 * RKCloud.directChatRequest, and by result code deletes it, pauses and retries, or counts a
 * failure.
 */
package com.calvodor.chat.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calvodor.chat.db.RequestDao;
import com.calvodor.sdkbase.RKCloud;
import com.calvodor.sdkbase.RKCloudLog;
import com.calvodor.sdkbase.Request;
import com.calvodor.sdkbase.Result;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpCacheSend {

	private String TAG = getClass().getSimpleName();
	/**
	 * A row is deleted once its stored count exceeds this, so a row first read with count 0 is
	 * sent at counts 0 to 5, six tries, and dropped when read with 6.
	 */
	private static final int MAX_RETRY_COUNT = 5;
	private SendThread sendThread;

	public synchronized void start(SQLiteDatabase db) {
		if (sendThread != null) {
			sendThread.interrupt();
		}

		sendThread = new SendThread(db);
		sendThread.setName("HttpCacheSend");
		sendThread.start();
	}

	public synchronized void sendRequest(Request request) {
		if (sendThread != null) {
			sendThread.addRequest(request);
		} else {
			RKCloudLog.w(TAG, "sendRequest but sendThread was null.");
		}
	}

	public synchronized void stop() {
		if (sendThread != null) {
			sendThread.interrupt();
			sendThread = null;
		}
	}

	private class SendThread extends Thread {

		private AtomicBoolean running = new AtomicBoolean(false);
		/**
		 * Row id and retry count of the request last returned by next(); run() uses them to delete
		 * or count that same row.
		 */
		private long id;
		private int retryCnt;

		private final SQLiteDatabase db;
		private final RequestDao requestDao;

		void addRequest(Request request) {
			long id = requestDao.insertRequest(request);
			RKCloudLog.d(TAG, "insert new req id = " + id);
			// Wakes a pending rest() wait, so a new row is sent at once instead of after the 30 s
			// idle pause.
			synchronized (this) {
				notify();
			}
		}

		public SendThread(SQLiteDatabase db) {
			this.db = db;
			requestDao = new RequestDao(db);
		}

		@Override
		public synchronized void start() {
			// Set before the thread starts, so the loop in run() does not see false and exit at
			// once.
			running.set(true);
			super.start();
		}

		@Override
		public void run() {
			super.run();
			while (running.get()) {
				Request request = next();
				if (request != null) {
					RKCloudLog.d(TAG, "retry cnt = " + retryCnt + ", maxRetryCnt = " + MAX_RETRY_COUNT);

					// 若请求失败次数超过最大值，删除当前请求
					if (retryCnt > MAX_RETRY_COUNT) {
						int delId = requestDao.delRequest(id);
						RKCloudLog.w(TAG, "retry cnt timeout ,so delete  req delId = " + delId);
						continue;
					}

					// 发送请求
					Result result = RKCloud.directChatRequest(request);
					if (result != null && result.getResultCode() == 0) {
						int delId = requestDao.delRequest(id);
						RKCloudLog.d(TAG, "delete a req delId = " + delId);
						continue;
					} else if (result != null && result.getResultCode() == 9997) {
						RKCloudLog.d(TAG, "server was busy, so wait 100 ms.");
						rest(100);
						continue;
					} else if (result != null && !(result.getResultCode() == 1 || result.getResultCode() == 2)) {
						int incId = requestDao.increaseRequestCount(id);
						RKCloudLog.w(TAG, "not network error code so add retry count,, request errorCode = " + result.getResultCode() + ", increateId = " + incId);

						rest(5 * 1000);
						continue;
					} else {
						RKCloudLog.w(TAG, "request errorCode = " + (result != null ? String.valueOf(result.getResultCode()) : "null"));
						rest(5 * 1000);
						continue;
					}
				} else {
					rest(30 * 1000);
				}
			}
		}

		private void rest(long timer) {
			synchronized (this) {
				try {
					// Waits up to timer ms unless notify() wakes it early; an interrupt is
					// swallowed here, and run() still stops because interrupt() cleared running
					// first.
					wait(timer);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void interrupt() {
			running.set(false);
			super.interrupt();
		}

		public Request next() {
			// Oldest row first by create_time, ties broken by _id, limit one, giving first-in
			// first-out order.
			Cursor cursor = db.query("rkcloud_chat_http", null, null, null, null, null, "create_time ASC, _id ASC", "1");

			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						id = cursor.getLong(cursor.getColumnIndex("_id"));
						retryCnt = cursor.getInt(cursor.getColumnIndex("request_count"));
						String url = cursor.getString(cursor.getColumnIndex("url"));
						int type = cursor.getInt(cursor.getColumnIndex("type"));
						Request request = new Request(type, RKCloud.getAPIHost(), url);

						request.method = Request.Method.valueOf(cursor.getString(cursor.getColumnIndex("method")));
						request.params = new HashMap<String, String>();
						request.requestType = Request.RequestType.valueOf(cursor.getString(cursor.getColumnIndex("request_type")));
						request.requesterId = cursor.getString(cursor.getColumnIndex("request_id"));
						// Parameters are a JSON array of objects with key and value fields; a JSON
						// error returns null, which run() treats as an empty queue, resting 30 s
						// and leaving the row in place.
						String parameters = cursor.getString(cursor.getColumnIndex("parameter"));
						if (!TextUtils.isEmpty(parameters)) {
							JSONArray jsonArray = new JSONArray(parameters);
							JSONObject jsonObject;
							for (int i = 0, len = jsonArray.length(); i < len; i++) {
								jsonObject = jsonArray.getJSONObject(i);
								request.params.put(jsonObject.getString("key"), jsonObject.getString("value"));
							}
						}
						return request;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					cursor.close();
				}
			}
			return null;
		}
	}
}
