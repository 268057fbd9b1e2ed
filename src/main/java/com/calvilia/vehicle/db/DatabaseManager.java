package com.calvilia.vehicle.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One shared database for every DAO. Each openDatabase is paired with a closeDatabase, and the
 * database is closed when the last user closes it. The DAOs run on the UI thread and on worker
 * threads, so every method is synchronized.
 */
public class DatabaseManager {

	private static DatabaseManager instance;
	private static SQLiteOpenHelper mDatabaseHelper;

	private int mOpenCounter;
	private SQLiteDatabase mDatabase;

	/**
	 * BaseDao calls this with a new helper on every open; only the first helper is kept.
	 */
	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		if (instance == null) {
			instance = new DatabaseManager();
			mDatabaseHelper = helper;
		}
	}

	public static synchronized DatabaseManager getInstance() {
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		mOpenCounter++;
		if (mOpenCounter == 1) {
			// 第一次打开
			mDatabase = mDatabaseHelper.getWritableDatabase();
		}
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		mOpenCounter--;
		if (mOpenCounter == 0) {
			// 最后一个使用者关闭
			mDatabase.close();
		}
	}
}
