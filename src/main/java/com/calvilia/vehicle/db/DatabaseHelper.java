/*
 * Creates the local SQLite schema: a recent-vehicle history table and a VIN lookup table. The DAOs
 * open it through BaseDao and DatabaseManager.
 */
package com.calvilia.vehicle.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库帮助类
 *
 */
public class DatabaseHelper extends SQLiteOpenHelper{
	private static final String DATABASENAME = "vehicle_db";
	private static final int DATABASEVERSION = 2; //数据库版本
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public DatabaseHelper(Context context) {
		super(context, DATABASENAME, null, DATABASEVERSION );
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//创建历史记录表
		StringBuffer sql = new StringBuffer();
		// The column order matters, because HistoryDao.getHistory reads the columns by index, from
		// 0 for id_db to 5 for icon.
		sql.append("create table t_history(")
		.append("id_db").append(" integer primary key,")
		.append("id").append(" varchar(50),")
		.append("status").append(" integer,")
		.append("vin").append(" varchar(50),")
		.append("cnum").append(" varchar(50),")
		.append("icon").append(" integer);");
		db.execSQL(sql.toString());
		// The VIN list of VinDao, which reads vin as column 1.
		db.execSQL("create table t_vin(id integer primary key, vin varchar(50));");
	}

	/**
	 * No migration runs on a version change, so existing installs keep the tables that onCreate
	 * built.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
