/*
 * Stores meeting attendees in one SQLite table keyed by account, through a single writable
 * connection opened in the constructor. The data methods return 0 or an empty map when the
 * connection is gone, and wrap their statements in try blocks that log or swallow exceptions
 * instead of throwing. syncAllUserInfos replaces the whole table with a server-supplied list. It
 * first reads the stored rows through queryAllUsers and copies each known attendee's mute flag and
 * role onto the incoming bean. queryAllUserBeans returns the same rows typed as the public bean
 * but leaves role unread. The connection is closed only from finalize.
 */
package com.calvodor.multiVoice.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvodor.multiVoice.RKCloudMeetingUserBean;
import com.calvodor.multiVoice.RKCloudMeetingUserState;
import com.calvodor.multiVoice.impl.RKCloudMeetingUserBeanImpl;
import com.calvodor.sdkbase.RKCloudLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 音视频会议成员数据库的dao
 */
public class MeetingDao {
	private final static String TAG = MeetingDao.class.getSimpleName();
	
	/**
	 * Kept next to the connection so closeDB can close both.
	 */
	private MeetingDBHelper mDbHelper;
	/**
	 * 数据库实例
	 */
	private SQLiteDatabase  mDb;
	
	@SuppressWarnings("unused")
	private Context mContext;
	
	/**
	 * The database is opened eagerly and this call is not wrapped, so an open failure makes
	 * construction itself throw.
	 */
	public MeetingDao(Context context)
	{
		this.mDbHelper = new MeetingDBHelper(context);
		this.mDb = mDbHelper.getWritableDatabase();
		this.mContext = context;
	}
	
	/**
	 * Both references are nulled after closing, so every later data call takes its mDb == null
	 * branch and returns 0 or an empty map instead of touching a closed connection.
	 */
	private void closeDB()
	{
		if(mDb != null)
		{
			mDb.close();
			mDb = null;
		}
		if(mDbHelper != null)
		{
			mDbHelper.close();
			mDbHelper = null;
		}
	}
	
	/***
	 * 释放数据库资源
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable
	{
		// Runs only when the garbage collector finalizes this object, so the connection stays open
		// for as long as the DAO is reachable.
		RKCloudLog.d(TAG, "-----------------start finalize---------------------------");
		
		closeDB();
		super.finalize();
		
		RKCloudLog.d(TAG, "-----------------end finalize---------------------------");
	}
	
	/**
	 * 清空数据
	 * @return 
	 */
	public long clearAllDatas()
	{
		long result=0;
		if(mDb == null)
		{
			return result;
		}
		
		try
		{
			// A null where clause deletes every row, and delete returns how many were removed; the
			// result stays 0 on an exception.
			result = mDb.delete(MeetingUserColumns.TABLE_NAME, null, null); 
		}
		catch (Exception e) 
		{
			RKCloudLog.w(TAG, "clearAllDatas--exception info:" + e.getMessage());
		}
		
		return result;
	}
	
	
	public long delUser(String account)
	{
		long result=0;
		if(mDb == null)
		{
			return result;
		}
		
		try
		{
			// Removes the row for one account, returning the count removed. Because account is a
			// NOCASE primary key, the count is normally 0 or 1, and "Bob" also matches "bob".
			result = mDb.delete(MeetingUserColumns.TABLE_NAME, String.format("%s=?", MeetingUserColumns.ACCOUNT), new String[]{account});
		}
		catch (Exception e) 
		{
			RKCloudLog.w(TAG, "clearAllDatas--exception info:" + e.getMessage());
		}
		
		return result;
	}
	
	/***
	 * 添加与会成员数据
	 * @param userBean
	 * @return
	 */
	public long addUser(RKCloudMeetingUserBeanImpl userBean)
	{
		long result=0;
		if(mDb == null)
		{
			return result;
		}
		
    	ContentValues cv = new ContentValues(); 
    	
    	cv.put(MeetingUserColumns.ACCOUNT, userBean.getAttendeeAccount()); 
    	cv.put(MeetingUserColumns.AUDIO_STATE, userBean.audioState);
    	cv.put(MeetingUserColumns.VIDEO_STATE, userBean.videoState);
    	cv.put(MeetingUserColumns.ROLE, userBean.role);
		
		try 
		{
			// insert reports failures such as an account that already exists as -1 rather than
			// throwing. An exception from anything else leaves result at 0 and is silently
			// dropped.
			result = mDb.insert(MeetingUserColumns.TABLE_NAME, null, cv); 
		} 
		catch (Exception e)
		{
		}
		
		return result;
	}
	
	/***
	 * 更新与会成员信息
	 * @param account
	 * @param cv
	 * @return
	 */
	public long updateUser(String account, ContentValues cv)
	{
		long result=0;
		if(mDb == null)
		{
			return result;
		}
		
		try 
		{
			// Only the columns present in cv change. The return value is the number of matched
			// rows, which is 0 when the account is not stored.
			result = mDb.update(MeetingUserColumns.TABLE_NAME, cv, String.format("%s=?", MeetingUserColumns.ACCOUNT), new String[]{account});
			RKCloudLog.d(TAG, "updateUser--result:" + result);
		} 
		catch (Exception e)
		{
			RKCloudLog.w(TAG, "updateUser--exception info:" + e.getMessage());
		}
		
		return result;
	}

	/**
	 * 同步服务器所有的多人会议用户数据到数据库
	 * @param allDatas 所有成员信息
	 * @return
	 */
	
	public long syncAllUserInfos(List<RKCloudMeetingUserBeanImpl> allDatas)
	{
		long result=0;
		if(mDb == null)
		{
			return result;
		}
		
		// Read before the transaction starts, because the delete below wipes the rows that hold
		// each attendee's stored role.
		Map<String, RKCloudMeetingUserBeanImpl> localDatas = queryAllUsers();
		
		mDb.beginTransaction();
		try 
		{
			// The delete and all reinserts share one transaction. An exception, including a null
			// allDatas, rolls the table back to its previous rows and resets result to 0.
			mDb.delete(MeetingUserColumns.TABLE_NAME, null, null);
			ContentValues cv = null;
			RKCloudMeetingUserBeanImpl localData = null;
			// Each incoming bean is changed in place, so callers see the copied values afterward.
			// For example, a stored role of 1 overrides a role of 0 arriving from the server.
			for(RKCloudMeetingUserBeanImpl data : allDatas)
			{
				localData = localDatas.get(data.getAttendeeAccount());
				if(localData !=null){ // local has used the user
					data.setMute(localData.isMute());
					data.role = localData.role;
				}
				
				cv = new ContentValues(); 
				
				cv.put(MeetingUserColumns.ACCOUNT, data.getAttendeeAccount());
				cv.put(MeetingUserColumns.AUDIO_STATE, data.audioState);
				cv.put(MeetingUserColumns.VIDEO_STATE, data.videoState);
				cv.put(MeetingUserColumns.ROLE, data.role);
						
			    // Only successful inserts are counted. An account repeated in allDatas (ignoring
			    // case) makes the second insert return -1 without aborting the transaction, so 3
			    // inputs with two sharing an account give 2.
			    if(mDb.insert(MeetingUserColumns.TABLE_NAME, null, cv) > 0)
			    {
			    	result++;
			    }
			}
			
			mDb.setTransactionSuccessful();
		} 
		catch (Exception e)
		{
			RKCloudLog.w(TAG, "sync all user infos--exception info:" + e.getMessage());
			result = 0;
		}
		finally
		{
			mDb.endTransaction();
		}
		
		RKCloudLog.d(TAG, "sync all user infos--count:" + result);
		
		return result;
	}
	
	//**** 查询Begin ****//
	
	/**
	 * 查询所有与会成员信息
	 * @return
	 */
	public Map<String, RKCloudMeetingUserBeanImpl> queryAllUsers()
	{
		if(mDb == null)
		{
			return new HashMap<String, RKCloudMeetingUserBeanImpl>();
		}
		
		Map<String, RKCloudMeetingUserBeanImpl> results = null;
		
		Cursor c = null;
		try
		{
			// Reads every column of every row, in no set order.
			c = mDb.query(MeetingUserColumns.TABLE_NAME, null, null, null, null, null, null);
			
			if(c != null && c.getCount() > 0)
			{
				results = new HashMap<String, RKCloudMeetingUserBeanImpl>(c.getCount());
				
				// Column indexes are looked up once on the first row and reused for every later
				// row.
				boolean needGetColumnIndex = true;
				Map<String, Integer> columnIndex = new HashMap<String, Integer>();
				
				RKCloudMeetingUserBeanImpl userBean = null; 
				
				for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					if(needGetColumnIndex)
					{
						columnIndex.put(MeetingUserColumns.ACCOUNT, 			c.getColumnIndex(MeetingUserColumns.ACCOUNT));
						columnIndex.put(MeetingUserColumns.AUDIO_STATE, 		c.getColumnIndex(MeetingUserColumns.AUDIO_STATE));
						columnIndex.put(MeetingUserColumns.VIDEO_STATE, 		c.getColumnIndex(MeetingUserColumns.VIDEO_STATE));
						columnIndex.put(MeetingUserColumns.ROLE, 				c.getColumnIndex(MeetingUserColumns.ROLE));

						needGetColumnIndex = false;
					}
					
					userBean = new RKCloudMeetingUserBeanImpl();
					
					userBean.setAttendeeAccount(c.getString(columnIndex.get(MeetingUserColumns.ACCOUNT)));
					
					userBean.audioState = c.getInt(columnIndex.get(MeetingUserColumns.AUDIO_STATE));
					
					userBean.videoState = c.getInt(columnIndex.get(MeetingUserColumns.VIDEO_STATE));
					
					// keep the stored role so that a later sync preserves it
					if(columnIndex.get(MeetingUserColumns.ROLE) >= 0)
					{
						// getColumnIndex returns -1 for a column that is not present, in which
						// case the bean keeps its default role.
						userBean.role = c.getInt(columnIndex.get(MeetingUserColumns.ROLE));
					}
					
					// Member state is not stored in the table, so every attendee read back is
					// marked as joined (1).
					userBean.memberState = RKCloudMeetingUserState.MEETING_USER_STATE_IN;
					
					results.put(userBean.getAttendeeAccount(), userBean);
				}
			}
		} 
		catch (Exception e)
		{
			RKCloudLog.w(TAG, "queryAllUsers--exception info:" + e.getMessage());
		} 
		finally
		{
			if (c != null)
			{
			    c.close();
			    c = null;
			}
		}
		
		// An empty table, a failed query or an exception all end here with an empty map, so
		// callers never get null.
		if(results == null)
		{
			results = new HashMap<String, RKCloudMeetingUserBeanImpl>();
		}
		
		return results;
	}
	
	/**
	 * 查询所有与会成员信息
	 * @return
	 */
	public Map<String, RKCloudMeetingUserBean> queryAllUserBeans()
	{
		if(mDb == null)
		{
			return new HashMap<String, RKCloudMeetingUserBean>();
		}
		
		Map<String, RKCloudMeetingUserBean> results = null;
		
		Cursor c = null;
		try
		{
			// The same read as queryAllUsers, but the role column is not read, so each bean keeps
			// its default role.
			c = mDb.query(MeetingUserColumns.TABLE_NAME, null, null, null, null, null, null);
			
			if(c != null && c.getCount() > 0)
			{
				results = new HashMap<String, RKCloudMeetingUserBean>(c.getCount());
				
				boolean needGetColumnIndex = true;
				Map<String, Integer> columnIndex = new HashMap<String, Integer>();
				
				RKCloudMeetingUserBeanImpl userBean = null; 
				
				for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					if(needGetColumnIndex)
					{
						columnIndex.put(MeetingUserColumns.ACCOUNT, 			c.getColumnIndex(MeetingUserColumns.ACCOUNT));
						columnIndex.put(MeetingUserColumns.AUDIO_STATE, 		c.getColumnIndex(MeetingUserColumns.AUDIO_STATE));
						columnIndex.put(MeetingUserColumns.VIDEO_STATE, 		c.getColumnIndex(MeetingUserColumns.VIDEO_STATE));

						needGetColumnIndex = false;
					}
					
					userBean = new RKCloudMeetingUserBeanImpl();
					
					userBean.setAttendeeAccount(c.getString(columnIndex.get(MeetingUserColumns.ACCOUNT)));
					
					userBean.audioState = c.getInt(columnIndex.get(MeetingUserColumns.AUDIO_STATE));
					
					userBean.videoState = c.getInt(columnIndex.get(MeetingUserColumns.VIDEO_STATE));
					
					userBean.memberState = RKCloudMeetingUserState.MEETING_USER_STATE_IN;
					
					results.put(userBean.getAttendeeAccount(), userBean);
				}
			}
		} 
		catch (Exception e)
		{
			RKCloudLog.w(TAG, "queryAllUsers--exception info:" + e.getMessage());
		} 
		finally
		{
			if (c != null)
			{
			    c.close();
			    c = null;
			}
		}
		
		// As in queryAllUsers, an empty table or an exception yields an empty map rather than
		// null.
		if(results == null)
		{
			results = new HashMap<String, RKCloudMeetingUserBean>();
		}
		
		return results;
	}
}
