package com.calvodor.av.db.table;

/** 音视频黑名单表 */
public interface AVBlacklistColumns {
	/** 通话黑名单表名 */
	public static final String TABLE_NAME = "blacklist";

	/** 联系人帐号 */
	public static final String ACCOUNT = "account";

	/** 添加时间(单位：毫秒) */
	public static final String ADD_TIME = "add_time";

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
	public static final String SQL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + ACCOUNT + " TEXT COLLATE NOCASE PRIMARY KEY" + "," + ADD_TIME + " INTEGER" + "," + EXCOL_1 + " TEXT" + "," + EXCOL_2 + " TEXT" + "," + EXCOL_3 + " TEXT" + "," + EXCOL_4 + " TEXT" + "," + EXCOL_5 + " TEXT" + ");";

}
