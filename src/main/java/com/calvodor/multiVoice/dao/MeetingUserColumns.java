/*
 * Names the attendee table and its columns and holds the SQL to create and drop it. The create
 * statement makes account a case-insensitive text primary key, so "Bob" and "bob" are the same key
 * and inserting both fails the second time. It gives audio_state and video_state a default of 2
 * and role a default of 0. It adds four spare text columns, excol_2 to excol_5, which MeetingDao
 * does not read or write. IF NOT EXISTS lets the statement run again without error when the table
 * already exists.
 */
package com.calvodor.multiVoice.dao;

/**
 * 音视频会议成员的表字段集
 */
public interface MeetingUserColumns {
	/**
     * The table used to store multiVoice Meeting
     */
    public static final String TABLE_NAME = "mutlimeeting_users";

    //帐号
    public static final String ACCOUNT = "account";
    
    // 音频状态
    public static final String AUDIO_STATE = "audio_state";
    
    //0: 体验者; 1: 创建者
    public static final String ROLE = "role";
    
    // 视频状态
    public static final String VIDEO_STATE = "video_state";
    
    // 扩展字段2
    public static final String EXCOL_2 = "excol_2";
    
    // 扩展字段3
    public static final String EXCOL_3 = "excol_3";
    
    // 扩展字段4
    public static final String EXCOL_4 = "excol_4";
    
    // 扩展字段5
    public static final String EXCOL_5 = "excol_5";
    
    /**
     * Built with String.format, so it reads DROP TABLE IF EXISTS mutlimeeting_users; and succeeds
     * whether or not the table exists.
     */
    public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);
    
    /**
     * The SQL code that creates a Table for storing multiVoice Meeting.
     */
    public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                                                        + ACCOUNT                 		// account
                                                        + " TEXT COLLATE NOCASE PRIMARY KEY"
                                                        
                                                        + "," + AUDIO_STATE   			// audio state
                                                        + " INTEGER DEFAULT 2"
                                                        // RKCloudMeetingRole
                                                        + "," + ROLE          			// role
                                                        + " INTEGER DEFAULT 0"
                                                        
                                                        + "," + VIDEO_STATE   			// video state
                                                        + " INTEGER DEFAULT 2"
                                                       
                                                        + "," + EXCOL_2
                                                        + " TEXT"				// 扩展字段2
                                                        + "," + EXCOL_3 
                                                        + " TEXT"				// 扩展字段3
                                                        + "," + EXCOL_4 
                                                        + " TEXT"				// 扩展字段4
                                                        + "," + EXCOL_5 
                                                        + " TEXT" 				// 扩展字段5
                                                        + ");";
}
