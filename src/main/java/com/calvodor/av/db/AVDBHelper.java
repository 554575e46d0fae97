/*
 * SQLiteOpenHelper for the AV database, which holds the blacklist and call-log tables at schema
 * version 1. For a new file, getWritableDatabase defers to the base helper, which calls onCreate.
 * For an existing file it opens the file directly and checks the stored version: at version 1 it
 * returns the handle at once, at 0 it creates the tables, and below 1 it calls the empty
 * onUpgrade.
 */
package com.calvodor.av.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.calvodor.av.db.table.AVBlacklistColumns;
import com.calvodor.av.db.table.AVCallLogColumns;
import com.calvodor.sdkbase.RKCloudLog;

import java.io.File;

class AVDBHelper extends SQLiteOpenHelper {
	
	private static final String TAG = AVDBHelper.class.getSimpleName();
	
    private static final int DATABASE_VERSION = 1;
    
    private File dbFile;
    
    AVDBHelper(Context context, String dbName)
    {
        super(context, dbName, null, DATABASE_VERSION);
        dbFile = context.getDatabasePath(dbName);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Both tables and the version are written in one transaction. A failure rolls back all
        // three and is only logged, so the caller gets a handle without the tables.
        db.beginTransaction();
        try
        {
            db.execSQL(AVBlacklistColumns.SQL_TABLE_CREATE);
            db.execSQL(AVCallLogColumns.SQL_TABLE_CREATE);
            
            db.setVersion(DATABASE_VERSION);
            
            db.setTransactionSuccessful();
            
			RKCloudLog.i(TAG, "onCreate()--create table success.");
        }
        catch (Exception e)
        {
            RKCloudLog.w(TAG, "onCreate()--create table error, info=" + e.getMessage());
        }
        finally
        {
            db.endTransaction();
        }
    }
    
    @Override
    public SQLiteDatabase getWritableDatabase()
    {
        SQLiteDatabase db = null;
        
        if (!dbFile.exists())
        {
            db = super.getWritableDatabase();
        }
        else
        {
            db = SQLiteDatabase.openDatabase(dbFile.toString(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            final int version = db.getVersion();
            // This early return means write-ahead logging is enabled only when the stored version
            // differed from DATABASE_VERSION, never on an ordinary reopen.
            if (version == DATABASE_VERSION)
            {
                return db;
            }
            
            RKCloudLog.i(TAG, String.format("getWritableDatabase() -- oldVersion: %d, newVersion: %d",
                                                    version, DATABASE_VERSION));
            
            if (version == 0)
            {// 新建数据库
                onCreate(db);
            }
            else if (version <= DATABASE_VERSION)
            {// 升级数据库
                onUpgrade(db, version, DATABASE_VERSION);
            }
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		 	{// enable write-ahead logging where supported
				db.enableWriteAheadLogging();
			}
            
        }
        
        return db;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
