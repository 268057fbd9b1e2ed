/*
 * Opens and closes the shared database through DatabaseManager; each openDB must be paired with
 * closeDB.
 */
package com.calvilia.vehicle.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

class BaseDao {

	public SQLiteDatabase openDB(Context context) {
		DatabaseManager.initializeInstance(new DatabaseHelper(context));
		return DatabaseManager.getInstance().openDatabase();
	}

	public void closeDB() {
		DatabaseManager.getInstance().closeDatabase();
	}
}
