/*
 * Caches VIN strings in t_vin for substring lookup. add appends the values without removing
 * duplicates, getVins matches with LIKE, and deleteAll clears the table.
 */
package com.calvilia.vehicle.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;

public class VinDao extends BaseDao{

	private Context context;

	public VinDao(Context context) {
		this.context = context;
	}

	// 添加
	public void add(JsonArray vins) {
		SQLiteDatabase db = openDB(context);
			for (int i = 0, j = vins.size(); i < j; i++) {
				// Each element must be convertible with getAsString; each element is inserted as a
				// separate statement.
				db.execSQL("insert into t_vin (vin) values (?)", new Object[]{vins.get(i).getAsString()});
			}
		closeDB();
	}

	// 查询
	public List<String> getVins(String vin) {
		List<String> vins = new ArrayList<String>();
		SQLiteDatabase db = openDB(context);
		// The input is wrapped in %, so it matches anywhere in the VIN, and any % or _ inside it
		// also acts as a wildcard.
		Cursor cursor = db.rawQuery("select * from t_vin where vin like ?", new String[]{"%" + vin + "%"});

		while (cursor.moveToNext()) {
			vins.add(cursor.getString(1));
		}
		cursor.close();
		closeDB();
		return vins;
	}
	public void deleteAll() {
		SQLiteDatabase db = openDB(context);
		db.execSQL("delete from t_vin");
		closeDB();
	}

}
