/*
 * Opens the SQLite database that holds the meeting attendee table. When the database file does not
 * exist yet, the normal SQLiteOpenHelper path creates it and runs onCreate. Later opens go
 * straight to the file and compare the stored schema version with 1 by hand. Only on a mismatch
 * does it create the table or run the empty upgrade step, and then turn on write-ahead logging.
 */
package com.calvodor.multiVoice.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.calvodor.sdkbase.RKCloudLog;

import java.io.File;

class MeetingDBHelper extends SQLiteOpenHelper {
    private static final String TAG = MeetingDBHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "rkcloud_mutlimeeting_users";
    private static final int DATABASE_VERSION = 1;
    
    private File dbFile;

    MeetingDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        
        dbFile = context.getDatabasePath(DATABASE_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table creation and the version number are set in one transaction, so both are
        // committed together or neither is. Exceptions are logged and not rethrown.
        db.beginTransaction();
        try {
            // create table
            db.execSQL(MeetingUserColumns.SQL_TABLE_CREATE);

            db.setVersion(DATABASE_VERSION);

            RKCloudLog.i(TAG, "onCreate()--create table success.");

            db.setTransactionSuccessful();
        } catch (Exception e) {
            RKCloudLog.w(TAG, "onCreate()--create table error, info=" + e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
    	
        SQLiteDatabase db;
        
    	// A missing file means the database has never been created, so the base helper makes it
    	// and invokes onCreate.
    	if(!dbFile.exists())
    	{
    		db = super.getWritableDatabase();
    	}
    	else
    	{
    		// An existing file is opened directly, which skips the base helper's own version
    		// handling; that is why the version checks below are repeated here.
    		// NO_LOCALIZED_COLLATORS opens it without the locale collator setup.
    		db = SQLiteDatabase.openDatabase(dbFile.toString(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);

            int oldVersion = db.getVersion();
            int newVersion = DATABASE_VERSION;

            if (oldVersion != newVersion) {
            	RKCloudLog.i(TAG, String.format("getWritableDatabase() -- oldVersion: %d, newVersion: %d", oldVersion, newVersion));
            	
            	// A stored version of 0 means the file exists but no schema version was ever
            	// committed, so the table is created now; IF NOT EXISTS keeps this harmless if the
            	// table is already there.
            	if(oldVersion == 0)
            	{
            		onCreate(db);
            	}
            	else if(oldVersion <= 1)
            	{
            		onUpgrade(db, oldVersion, newVersion);
            	}
            	
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    db.enableWriteAheadLogging();
                }
            }
        }

        return db;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // no need  to upgrade
    }
}
