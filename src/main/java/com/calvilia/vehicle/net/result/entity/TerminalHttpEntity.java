/*
 * A plain data holder for one terminal record as read from or written to JSON by Gson. Each field
 * is marked with @Expose and bound through @SerializedName to a snake_case key, such as
 * activate_code to activateCode or track_time to trackTime. That lets a Gson instance that only
 * handles exposed fields still map every field here. When a key is absent from the JSON, the field
 * keeps its Java default: null for strings and 0 for the int and long fields. The getters and
 * setters only read and assign these fields, with no checks or conversion.
 */
package com.calvilia.vehicle.net.result.entity;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TerminalHttpEntity {
	// 终端编码
	@Expose
	@SerializedName("tid")
	private String tid;

	// 终端序列号
	@Expose
	@SerializedName("sn")
	private String sn;

	// 注册序列号
	@Expose
	@SerializedName("activate_code")
	private String activateCode;

	// 终端类型
	@Expose
	@SerializedName("type")
	private String type;

	// 终端硬件版本
	@Expose
	@SerializedName("hardware")
	private int hardware;

	// 终端工作模式
	@Expose
	@SerializedName("work_mode")
	private String workMode;

	// 激活时间
	@Expose
	@SerializedName("activate_time")
	private long activateTime;

	// 移动基站信息
	@Expose
	@SerializedName("gsm")
	private int gsm;

	//GPS信号
	@Expose
	@SerializedName("gps")
	private int gps;

	//电池电量
	@Expose
	@SerializedName("pbat")
	private int pbat;

	//登入信息
	@Expose
	@SerializedName("login")
	private int login;

	//设备状态
	@Expose
	@SerializedName("status")
	private int status;

	//电池充电状态
	@Expose
	@SerializedName("charge_status")
	private int chargeStatus;

	//最后一次上报的时间戳
	@Expose
	@SerializedName("track_time")
	private long trackTime;

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getActivateCode() {
		return activateCode;
	}

	public void setActivateCode(String activateCode) {
		this.activateCode = activateCode;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getHardware() {
		return hardware;
	}

	public void setHardware(int hardware) {
		this.hardware = hardware;
	}

	public String getWorkMode() {
		return workMode;
	}

	public void setWorkMode(String workMode) {
		this.workMode = workMode;
	}

	/**
	 * The activation time is kept as the raw long from the JSON, and no unit or time zone is
	 * applied here.
	 */
	public long getActivateTime() {
		return activateTime;
	}

	public void setActivateTime(long activateTime) {
		this.activateTime = activateTime;
	}

	public int getGsm() {
		return gsm;
	}

	public void setGsm(int gsm) {
		this.gsm = gsm;
	}

	public int getGps() {
		return gps;
	}

	public void setGps(int gps) {
		this.gps = gps;
	}

	public int getPbat() {
		return pbat;
	}

	public void setPbat(int pbat) {
		this.pbat = pbat;
	}

	public int getLogin() {
		return login;
	}

	public void setLogin(int login) {
		this.login = login;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getChargeStatus() {
		return chargeStatus;
	}

	public void setChargeStatus(int chargeStatus) {
		this.chargeStatus = chargeStatus;
	}

	/**
	 * The last report timestamp is likewise the raw long value from track_time.
	 */
	public long getTrackTime() {
		return trackTime;
	}

	public void setTrackTime(long trackTime) {
		this.trackTime = trackTime;
	}
}
