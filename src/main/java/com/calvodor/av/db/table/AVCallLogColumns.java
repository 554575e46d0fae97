package com.calvodor.av.db.table;

/** 音视频通话记录表 */
public interface AVCallLogColumns {
	/** 通话记录表名称 */
	public static final String TABLE_NAME = "call_log";

	/** 通话记录id,由sqlite自增长 */
	public static final String CALL_ID = "call_id";

	/** 通话id*/
	public static final String REAL_CALLID = "real_callid";
	
	/** 联系人帐号 */
	public static final String ACCOUNT = "account";

	/** 通话类型 */
	public static final String CALL_TYPE = "call_type";

	/** 是否是视频通话 */
	public static final String IS_VIDEO_CALL = "is_video_call";

	/** 通话通知时间(单位：毫秒) */
	public static final String START = "start";

	/** 实际通话时间(单位：毫秒) */
	public static final String REAL_START = "real_start";

	/** 通话时长(单位：毫秒) */
	public static final String DURATION = "duration";

	/** 预留字段1 */
	public static final String EXCOL_1 = "excol_1";
	/** 预留字段2 */
	public static final String EXCOL_2 = "excol_2";
	/** 预留字段3 */
	public static final String EXCOL_3 = "excol_3";
	/** 预留字段4 */
	public static final String EXCOL_4 = "excol_4";
	/** 预留字段5 */
	public static final String EXCOL_5 = "excol_5";

	/** 删除表的SQL语句 */
	public static final String SQL_TABLE_DROP = String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME);

	/** 创建表的SQL语句 */
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + CALL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + "," + REAL_CALLID +  " TEXT UNIQUE NOT NULL"   + "," + ACCOUNT + " TEXT NOT NULL COLLATE NOCASE" + "," + CALL_TYPE + " INTEGER NOT NULL" + "," + IS_VIDEO_CALL + " INTEGER DEFAULT 0" + "," + START + " INTEGER DEFAULT 0" + "," + REAL_START + " INTEGER DEFAULT 0" + "," + DURATION + " INTEGER DEFAULT 0" + "," + EXCOL_1 + " TEXT" + "," + EXCOL_2 + " TEXT" + "," + EXCOL_3 + " TEXT" + "," + EXCOL_4 + " TEXT" + "," + EXCOL_5 + " TEXT" + ");";

}
