/*
 * Reads and writes the call_log table through one SQLiteDatabase handle, which openDB obtains from
 * a new AVDBHelper. Each query, add and delete method checks that handle first and returns an
 * empty list or false if openDB was not called or the database was closed. Exceptions thrown
 * inside each method's try block are caught, logged as warnings and reported the same way. closeDB
 * runs only from finalize, where it releases the handle and then the helper.
 */
package com.calvodor.av.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.calvodor.av.RKCloudAVCallLog;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is the AVCallLogDao class, it reads and writes the call log table
 */
public class AVCallLogDao 
{
	private static final String TAG = AVCallLogDao.class.getSimpleName();
	
	private Context mContext;
	
	private AVDBHelper mDbHelper;
	
	private SQLiteDatabase mDb;
	
	private static AVCallLogDao mInstance;
	
	public AVCallLogDao(Context context) 
	{
		mContext = context;
	}

	@Override
	protected void finalize() throws Throwable 
	{
		RKCloudLog.d(TAG, "-----------------start finalize---------------------------");
		
		closeDB(); // 处理调用者忘记close的情况
		
		super.finalize();
		
		RKCloudLog.d(TAG, "-----------------end finalize---------------------------");
	}
	
	private void closeDB()
	{
		if (mDb != null)
		{
			mDb.close();
			mDb = null;
		}
		
		if (mDbHelper != null)
		{
			mDbHelper.close();
			mDbHelper = null;
		}
	}
	
    public void openDB(String dbName)
    {
        mDbHelper = new AVDBHelper(mContext, dbName);
        // Goes through AVDBHelper's own getWritableDatabase, which creates the tables when the
        // file or its version is new.
        mDb = mDbHelper.getWritableDatabase();
    }
	
    /**
     * 查询所有通话记录，按callid从大到小排列
     */
    public List<RKCloudAVCallLog> queryAllCallLog()
    {
        
		if (mDb == null)
		{
			return new ArrayList<RKCloudAVCallLog>();
		}
		
		List<RKCloudAVCallLog> resultList = null;
		Cursor cursor = null;
		try
		{
			// Null columns and filters read every column of every row, sorted by call_id
			// descending; the returned list keeps this order.
			cursor = mDb.query("call_log", null, null, null, null, null, "call_id desc");
			if (cursor != null && cursor.getCount() > 0)
			{
				resultList = new ArrayList<RKCloudAVCallLog>(cursor.getCount());
				RKCloudAVCallLog log = null;
				boolean firstCheck = true;
				Map<String, Integer> colIndexMap = new HashMap<String, Integer>();
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
				{
					if (firstCheck) // 优化，只在第一次循环时去获取属性值对应的column index
					{
						firstCheck = false;
						
						colIndexMap.put("call_id", cursor.getColumnIndex("call_id"));
						colIndexMap.put("real_callid", cursor.getColumnIndex("real_callid"));
						colIndexMap.put("account", cursor.getColumnIndex("account"));
						colIndexMap.put("call_type", cursor.getColumnIndex("call_type"));
						colIndexMap.put("is_video_call", cursor.getColumnIndex("is_video_call"));
						colIndexMap.put("start", cursor.getColumnIndex("start"));
						colIndexMap.put("real_start", cursor.getColumnIndex("real_start"));
						colIndexMap.put("duration", cursor.getColumnIndex("duration"));
					}
					
					log = new RKCloudAVCallLog();
					log.calllogId = cursor.getLong(colIndexMap.get("call_id"));
					log.realCallId = cursor.getString(colIndexMap.get("real_callid"));
					log.number = cursor.getString(colIndexMap.get("account"));
					log.callType = cursor.getInt(colIndexMap.get("call_type"));
					// Only a stored 1 maps to true, matching addCallLog, which writes 1 or 0.
					log.isVideoCall = (1 == cursor.getInt(colIndexMap.get("is_video_call")));
					log.start = cursor.getLong(colIndexMap.get("start"));
					log.realStart = cursor.getLong(colIndexMap.get("real_start"));
					log.duration = cursor.getInt(colIndexMap.get("duration"));
					
					resultList.add(log);
				}
			}
		}
		catch (Exception e)
		{
			// An exception ends the loop, but rows read before it stay in resultList and are still
			// returned.
			RKCloudLog.w(TAG, "queryAllCallLog -- db execute error, info=" + e.getMessage());
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		// resultList is still null when the table is empty or the query failed before the first
		// row, so callers always get a list, never null.
		if (resultList == null)
		{
			resultList = new ArrayList<RKCloudAVCallLog>();
		}
		
		return resultList;
    }
    
    /**
     * 添加通话记录
     */
    public boolean addCallLog(RKCloudAVCallLog log)
    {
		boolean result = false;
		// The record needs a non-empty account, a positive callType and start, and a non-negative
		// duration; for example, a missed call with duration 0 passes, while one with duration -1
		// returns false without a write.
		if (mDb != null && log != null && !TextUtils.isEmpty(log.number) && log.callType > 0 && log.start > 0 && log.duration >= 0)
		{
			ContentValues cv = new ContentValues();
			cv.put("account", log.number);
			// Optional columns go into the insert only when set: a non-empty realCallId, a
			// positive realStart, a positive duration. A duration of 0 is therefore left out of
			// the insert.
			if (!TextUtils.isEmpty(log.realCallId))
			{
				cv.put("real_callid", log.realCallId);
			}
			cv.put("call_type", log.callType);
			cv.put("is_video_call", (log.isVideoCall ? 1 : 0));
			cv.put("start", log.start);
			if (log.realStart > 0)
			{
				cv.put("real_start", log.realStart);
			}
			if (log.duration > 0)
			{
				cv.put("duration", log.duration);
			}
			
			try
			{
				long id = mDb.insert("call_log", null, cv);
				// SQLiteDatabase.insert returns the new row id or -1 on error, so only a positive
				// id counts as success.
				if (id > 0)
				{
					result = true;
				}
			}
			catch (Exception e)
			{
				RKCloudLog.w(TAG, "addCallLog -- db execute error, info=" + e.getMessage());
			}
		}
		
		return result;
    }
    
    /**
     * 根据id删除
     */
    public boolean deleteCallLog(long callId)
    {
		boolean result = false;
		// Ids of zero or below return false without touching the database.
		if (mDb != null && callId > 0)
		{
			String where = String.format("%s=?", "call_id");
			String[] whereArgs = {String.valueOf(callId)};
			try
			{
				int count = mDb.delete("call_log", where, whereArgs);
				// True only if at least one row matched, so deleting an id that does not exist
				// returns false.
				if (count > 0)
				{
					result = true;
				}
			}
			catch (Exception e)
			{
				RKCloudLog.w(TAG, "deleteCallLog -- db execute error, info=" + e.getMessage());
			}
		}
		
		return result;
    }
    
    /**
     * 根据号码删除
     */
    public boolean deleteCallLog(String account)
    {
		boolean result = false;
		// Removes every log row for that account; an empty or null account returns false.
		if (mDb != null && !TextUtils.isEmpty(account))
		{
			String where = String.format("%s=?", "account");
			String[] whereArgs = {account};
			
			try
			{
				int count = mDb.delete("call_log", where, whereArgs);
				if (count > 0)
				{
					result = true;
				}
			}
			catch (Exception e)
			{
				RKCloudLog.w(TAG, "deleteCallLog -- db execute error, info=" + e.getMessage());
			}
		}
		
		return result;
    }
    
    /**
     * 删除所有通话
     * 
     * @return 根据返回值来判定是否删除成功
     */
    public boolean deleteAllCallLog()
    {
		boolean result = false;
		if (mDb == null)
		{
			return result;
		}
		
		// The row delete and the sequence reset share one transaction: if either throws,
		// setTransactionSuccessful is skipped, endTransaction rolls both back, and result stays
		// false.
		mDb.beginTransaction();
		try
		{
			mDb.delete("call_log", null, null);
			
			StringBuffer sb = new StringBuffer();
			// If call_log uses AUTOINCREMENT, setting its sqlite_sequence row to 0 makes the next
			// inserted call_id 1; without such a row, the UPDATE changes nothing.
			sb.append("UPDATE sqlite_sequence SET seq=0 WHERE name='").append("call_log").append("';");
			String sql = sb.toString();
			mDb.execSQL(sql);
			
			mDb.setTransactionSuccessful();
			result = true;
		}
		catch (Exception e)
		{
			RKCloudLog.w(TAG, "deleteAllCallLog -- db execute error, info=" + e.getMessage());
		}
		finally
		{
			mDb.endTransaction();
		}
		
		return result;
    }
}
