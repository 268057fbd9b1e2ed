/*
 * Stores recently viewed vehicles in t_history as a list that keeps the newest entries. add
 * removes any row with the same vehicle id and then inserts a new one, so the vehicle moves to the
 * highest id_db. getHistory returns up to 20 rows, newest first, and deleteUseless trims older
 * rows. Each method opens and closes its own database connection.
 */
package com.calvilia.vehicle.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvilia.vehicle.bean.Vehicle;

import java.util.ArrayList;
import java.util.List;

public class HistoryDao extends BaseDao{

	private Context context;
	public HistoryDao(Context context){
		this.context = context;
	}

	//添加
	public void add(Vehicle veh){
		// The existence check and the delete each open and close their own connection before the
		// insert opens another.
		if(exist(veh.getId())){
			delete(veh.getId());
		}
		SQLiteDatabase db = openDB(context);
		db.execSQL("insert into t_history "
				+ "(id,status,vin,cnum,icon) "
				+ "values (?,?,?,?,?)"
				, new Object[] {
						veh.getId(),
						veh.getStatus(),
						veh.getVin(),
						veh.getCnum(),
						veh.getIcon()
					});
		closeDB();
	}
	//更新veh，status,vin,cnum,icon
	public void update(Vehicle veh){
		SQLiteDatabase db = openDB(context);
		db.execSQL("update t_history set status = ? ,vin = ?,cnum=?,icon=? where id = ?",
				new Object[]{
					veh.getStatus(),
					veh.getVin(),
					veh.getCnum(),
					veh.getIcon(),
					veh.getId()
				});
		closeDB();
	}

	//查询
	public List<Vehicle> getHistory(){
		List<Vehicle> vehicles = new ArrayList<Vehicle>();
		SQLiteDatabase db = openDB(context);
		Cursor cursor = db.rawQuery("select * from t_history order by id_db desc limit 20", null);

		while(cursor.moveToNext()){
			// Rebuilt vehicles have no terminals, so getStatus and isNormal fall back to the
			// stored status.
			Vehicle v = new Vehicle();
			v.setId_db(cursor.getInt(0));
			v.setId(cursor.getString(1));
			v.setStatus(cursor.getInt(2));
			v.setVin(cursor.getString(3));
			v.setCnum(cursor.getString(4));
			int icon = cursor.getInt(5);
			v.setIcon(icon);
			// init is not run here, so the BaseVehicle icon is set directly.
			v.setVehicleIcon(icon);
			vehicles.add(v);
		}
		cursor.close();
		closeDB();
		return vehicles;
	}
	//判断是否存在
	private boolean exist(String id){
		Boolean result = false;
		String sql = "select * from t_history where id = ?";
		SQLiteDatabase db = openDB(context);
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
		result = cursor.moveToNext();
		cursor.close();
		closeDB();
		return result;
	}
	//删除
	public void delete(String id){
		SQLiteDatabase db = openDB(context);
		db.execSQL("delete from t_history where id = ?", new Object[]{id});
		closeDB();
	}
	//删除老的历史纪录
	public void deleteUseless() {
		SQLiteDatabase db = openDB(context);
		if (db == null) {
			return;
		}
		Cursor cursor = db
				.rawQuery("select id_db from t_history order by id_db desc limit 1",
						null);
		int id_db = 0;
		while (cursor.moveToNext()) {
			id_db = cursor.getInt(0);
			// Keeps the newest 20 ids. For example, a maximum id_db of 35 gives 16, and rows 1 to
			// 15 are deleted.
			id_db = id_db - 19;
		}
		// On an empty table id_db stays 0, so nothing is deleted.
		db.execSQL("delete from t_history where id_db < ?", new Object[] {id_db });
		cursor.close();
		closeDB();
	}
	//删除所有
	public void deleteAll(){
		SQLiteDatabase db = openDB(context);
		db.execSQL("delete from t_history");
		closeDB();
	}
}
