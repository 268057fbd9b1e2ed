/*
 * Models a monitored vehicle: identity strings, its terminals, the latest position fix and a
 * cached map point, from which it derives online and alarm status. Position is filled either
 * directly or from an S13 record. Both setters reset the cached latitude and longitude to 0, so
 * the next getLatitude or getLongitude converts the new fix through Tools.convertLatLng and stores
 * the result. getBaseVehicle and init push the icon and the isNormal result into the BaseVehicle
 * fields before the object is used as a BaseVehicle.
 */
package com.calvilia.vehicle.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;
import com.calvilia.vehicle.utils.TimeFormatter;
import com.calvilia.vehicle.utils.Tools;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Vehicle extends BaseVehicle
		implements Serializable{

	private static final long serialVersionUID = 1L;
	private int id_db;//数据库自增ID
	private String vin = "";
	private String cnum = "";
	private String group_id;
	private ArrayList<Terminal> terminals;
	private Position position;
	private S13 s13;
	/**
	 * Location fix that is both Serializable and Parcelable; the Parcel constructor must read
	 * fields in exactly the order writeToParcel writes them, or values land in the wrong fields.
	 */
	public static class Position implements Serializable,Parcelable {
		public static final long serialVersionUID = 1L;
		public double latitude;
		public double longitude;
		public double clatitude;
		public double clongitude;
		public int altitude;// 高度
		/**
		 * 单位度 0~360，正北为0
		 */
		public int degree;
		public String address;
		public long locate_time;// 秒
		public int speed; //GPS速度
		public int locate_error; //定位误差
		public int locate_type; //定位类型

		public Position(){}

		public Position(double latitude, double longitude, double clatitude, double clongitude,
				int altitude, int degree, String address, long locate_time, int speed,
				int locate_error, int locate_type){
			super();
			this.latitude = latitude;
			this.longitude = longitude;
			this.clatitude = clatitude;
			this.clongitude = clongitude;
			this.altitude = altitude;
			this.degree = degree;
			this.address = address;
			this.locate_time = locate_time;
			this.speed = speed;
			this.locate_error = locate_error;
			this.locate_type = locate_type;
		}

		/**
		 * 前台显示的位置描述， 点击获取位置描述
		 */
		public String getOnShowAddress(boolean showType) {
			// An empty or null address is replaced in the field itself, so the placeholder
			// persists on this Position after the first call.
			if (address == null || address.length() == 0) {
				address = "点击获取位置描述";
			}
			// locate_time is in seconds, so it is scaled to milliseconds for Date.
			String time = TimeFormatter.formatYMDHMS(new Date(locate_time * 1000));
			// With showType false, the type is ignored and the time is always shown.
			if (!showType) {
				return address + "（" + time + "）";
			}
			if (locate_type == 0) {
				return address + "（基站定位，" + time + "）";
			} else if (locate_type == 1) {
				return address + "（卫星定位，" + time + "）";
			} else if (locate_type == 2) {
				return address + "（WIFI定位，" + time + "）";
			} else {
				return address + "（无效位置）";
			}
		}
		public LatLng getPoint() {
			return Tools.convertLatLng(latitude, longitude);
		}

		protected Position(Parcel in) {
			latitude = in.readDouble();
			longitude = in.readDouble();
			clatitude = in.readDouble();
			clongitude = in.readDouble();
			altitude = in.readInt();
			degree = in.readInt();
			address = in.readString();
			locate_time = in.readLong();
			speed = in.readInt();
			locate_error = in.readInt();
			locate_type = in.readInt();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeDouble(latitude);
			dest.writeDouble(longitude);
			dest.writeDouble(clatitude);
			dest.writeDouble(clongitude);
			dest.writeInt(altitude);
			dest.writeInt(degree);
			dest.writeString(address);
			dest.writeLong(locate_time);
			dest.writeInt(speed);
			dest.writeInt(locate_error);
			dest.writeInt(locate_type);
		}

		public static final Creator<Position> CREATOR = new Creator<Position>() {
			@Override
			public Position createFromParcel(Parcel in) {
				return new Position(in);
			}

			@Override
			public Position[] newArray(int size) {
				return new Position[size];
			}
		};
	}

	private int icon;
	private int emergency_status;
	private int emergentable;
	private String remark;
	private long create_time;
	private double latitude;
	private double longitude;
	private int status;
	public int getId_db() {
		return id_db;
	}
	public void setId_db(int id_db) {
		this.id_db = id_db;
	}
	public String getVin() {
		return vin == null ? "" : vin;
	}
	public void setVin(String vin) {
		this.vin = vin;
	}
	public String getCnum() {
		return cnum == null ? "" : cnum;
	}
	public void setCnum(String cnum) {
		this.cnum = cnum;
	}
	public int getIcon() {
		return icon;
	}
	public void setIcon(int icon) {
		this.icon = icon;
	}
	public String getGroupId() {
		return group_id;
	}
	public void setGroupId(String group_id) {
		this.group_id = group_id;
	}
	public long getCreateTime() {
		return create_time;
	}
	public void setCreateTime(long create_time) {
		this.create_time = create_time;
	}
	public Position getPosition() {
		return position;
	}
	public void setPosition(Position position) {
		// Zeroing the cached point forces getLatitude and getLongitude to convert the new position
		// on their next call.
		this.latitude = 0;
		this.longitude = 0;
		this.position = position;
	}
	public ArrayList<Terminal> getTerminals() {
		return terminals;
	}
	public void setTerminals(ArrayList<Terminal> terminals) {
		this.terminals = terminals;
	}
	public int getEmergencyStatus() {
		return emergency_status;
	}
	public void setEmergencyStatus(int emergency_status) {
		this.emergency_status = emergency_status;
	}
	public int getEmergentable() {
		return emergentable;
	}
	public void setEmergentable(int emergentable) {
		this.emergentable = emergentable;
	}
	/**
	 * 是否正常在线. Without terminals (history rows) the stored status 2 (online) counts as normal.
	 * @return boolean 正常在线，true；否则，false
	 */
	public boolean isNormal(){
		if (terminals == null) return status == 2;
		// Every terminal must be logged in and in mode 0, and a wired terminal must also have a
		// non-zero charge status; an empty list therefore counts as normal.
		for (Terminal terminal : terminals) {
			if (terminal.getLogin() == 0 || terminal.getDeviceMode() != 0
					|| (Terminal.isWired(terminal.getFirmwareVersion()) && terminal.getChargeStatus() == 0)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * 0 serves as the "not yet converted" marker, so a point at exactly 0 is reconverted on every
	 * call. A position must be set before calling, since it is read without a null check.
	 */
	public double getLatitude(){
		if(latitude == 0){
			LatLng p = Tools.convertLatLng(getPosition().latitude, getPosition().longitude);
			// Both coordinates are stored together so the other getter finds a non-zero value and
			// reuses it.
			this.latitude = p.latitude;
			this.longitude = p.longitude;
		}
		return latitude;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public double getLongitude() {
		if(longitude == 0){
			LatLng p = Tools.convertLatLng(getPosition().latitude, getPosition().longitude);
			this.latitude = p.latitude;
			this.longitude = p.longitude;
		}
		return longitude;
	}
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	public S13 getS13() {
		return s13;
	}
	public void setS13(S13 s13) {
		this.s13 = s13;
		this.latitude = 0;
		this.longitude = 0;
		// Copies the S13 fix into a new Position, with its timestamp becoming locate_time; s13
		// must be non-null.
		this.position = new Position(s13.latitude,s13.longitude,s13.clatitude,s13.clongitude,
				s13.altitude, s13.degree, s13.address ,s13.timestamp,s13.speed,s13.locate_error,s13.locate_type);
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public BaseVehicle getBaseVehicle() {
		// Refreshes icon and status on this same object, so the returned BaseVehicle is not a
		// copy.
		init();
		return this;
	}
	public void init() {
		setVehicleIcon(icon);
		// Maps the isNormal result to 1 when true and 2 when false.
		setVehicleStatus(isNormal() ? 1 : 2);
	}
	public LatLng getPoint() {
		return new LatLng(getLatitude(), getLongitude());
	}
	/**
	 * Recomputed on each call and stored, overwriting any setStatus value. Only logged-in
	 * terminals count: one makes it online (2), mode 1 raises it to 3, and mode 2 returns 4 at
	 * once. Without terminals (history rows) the stored status is returned.
	 */
	public int getStatus() {
		if (terminals == null) return status;
		status = 1; //离线
		if(terminals != null){
			for (Terminal terminal : terminals) {
				if(terminal.getLogin() >0 ){
					// Only raises status from offline, so a later mode-0 terminal never lowers a 3
					// back to 2. For example, logged-in terminals with modes 0 then 1 give 2, then
					// 3.
					if(status == 1){
						status = 2;//在线
					}
					if(terminal.getDeviceMode() == 1){
						status = 3; //报警
					}else if(terminal.getDeviceMode() == 2){
						status = 4; //防劫
						return status;
					}
				}
			}
		}
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	@Override
	public String getName() {
		if (name != null) {
			return name;
		}
		// Falls back to cnum when it is non-empty, otherwise to vin. For example, with cnum "" and
		// vin "X1" the name is "X1".
		return cnum != null && cnum.length() > 0 ? cnum : vin;
	}
}
