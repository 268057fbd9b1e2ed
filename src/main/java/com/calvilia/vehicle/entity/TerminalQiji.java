/*
 * Mutable snapshot of one terminal's position and device status for map display, built from and
 * refreshed by VehicleInquiryResult.Terminal through update. Position fields are filled on the
 * first update and afterwards only when the incoming record has a positive raw X or Y, while
 * status fields are overwritten on every update. It also carries display state (selection, trace
 * points, edit and lock times, modifyEngine) that update never touches, and clone gives a shallow
 * copy.
 */
package com.calvilia.vehicle.entity;

import com.baidu.mapapi.model.LatLng;
import com.calvilia.vehicle.net.result.VehicleInquiryResult;

import java.util.List;

public class TerminalQiji implements Cloneable {
    private String tid;

    private double longitude;
    private double latitude;
    private String address;// 地址
    private long locateTime;
    private int locateError;
    private float speed;
    private float altitude;
    private float degree;

    private int terminalIcon;// 终端图标样式
    private int pbat;// 电量
    private int accLock;
    private int engineLock;
    private int chargeStatus;// 充电状态
    private int temperature;// 温度
    private String alias;// 终端别名
    private String sn;// 终端SN
    private int terminalStatus;
    private int terUnread;// 终端留言
    private int modifyEngine;
    private String softVersion;


    private long editTime;// 修改的时间

    private boolean selected;

    private boolean trace;
    private List<LatLng> tracePoint;

    private long lockTime;

    public TerminalQiji() {
        super();
    }

    /**
     * tid is assigned only here; update never changes it.
     */
    public TerminalQiji(VehicleInquiryResult.Terminal terminal) {
        super();
        this.tid = terminal.getTid();
        update(terminal);
    }

    public void update(VehicleInquiryResult.Terminal terminal) {
        // address is null only until the first fill, so the first update always takes the
        // position; a later record whose raw X and Y are both 0 or less keeps the previous
        // position, address and time.
        if (address == null || terminal.getRawX() > 0 || terminal.getRawY() > 0) {
            longitude = terminal.getLongitude();
            latitude = terminal.getLatitude();
            address = terminal.getAddress();
            // The incoming time is multiplied by 1000, e.g. 1500 becomes 1500000.
            locateTime = terminal.getLocateTime() * 1000;
            locateError = terminal.getLocateError();
            speed = terminal.getSpeed();
            altitude = terminal.getAltitude();
            degree = terminal.getDegree();
        }
        // Status values are copied on every update, even when the position was kept.
        terminalIcon = terminal.getTerminalIcon();
        pbat = terminal.getPbat();
        accLock = terminal.getAccLock();
        engineLock = terminal.getEngineLock();
        // 是否在充电
        chargeStatus = terminal.getChargeStatus();
        temperature = terminal.getTemperature();
        alias = terminal.getAlias();
        sn = terminal.getSn();
        terminalStatus = terminal.getTerminalStatus();
        terUnread = terminal.getTerUnread();
        softVersion = terminal.getSoftVersion();

        // An empty alias falls back to the serial number; alias must be non-null at this point.
        if (alias.length() == 0) {
            alias = sn;
        }
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getLocateTime() {
        return locateTime;
    }

    public void setLocateTime(long locateTime) {
        this.locateTime = locateTime;
    }

    public int getLocateError() {
        return locateError;
    }

    public void setLocateError(int locateError) {
        this.locateError = locateError;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getAltitude() {
        return altitude;
    }

    public void setAltitude(float altitude) {
        this.altitude = altitude;
    }

    public float getDegree() {
        return degree;
    }

    public void setDegree(float degree) {
        this.degree = degree;
    }

    public int getTerminalIcon() {
        return terminalIcon;
    }

    public void setTerminalIcon(int terminalIcon) {
        this.terminalIcon = terminalIcon;
    }

    public int getPbat() {
        return pbat;
    }

    public void setPbat(int pbat) {
        this.pbat = pbat;
    }

    public int getAccLock() {
        return accLock;
    }

    public void setAccLock(int accLock) {
        this.accLock = accLock;
    }

    public int getEngineLock() {
        return engineLock;
    }

    public void setEngineLock(int engineLock) {
        this.engineLock = engineLock;
    }

    public int getChargeStatus() {
        return chargeStatus;
    }

    public void setChargeStatus(int chargeStatus) {
        this.chargeStatus = chargeStatus;
    }

    public int getTemperature() {
        return temperature;
    }

    public void setTemperature(int temperature) {
        this.temperature = temperature;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getTerminalStatus() {
        return terminalStatus;
    }

    public void setTerminalStatus(int terminalStatus) {
        this.terminalStatus = terminalStatus;
    }

    public int getTerUnread() {
        return terUnread;
    }

    public void setTerUnread(int terUnread) {
        this.terUnread = terUnread;
    }

    public long getEditTime() {
        return editTime;
    }

    public void setEditTime(long editTime) {
        this.editTime = editTime;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public LatLng getPoint() {
        // Builds a new LatLng on each call, latitude first.
        return new LatLng(latitude, longitude);
    }

    public boolean isAvailablePoint() {
        // A point counts as available when either coordinate is more than 0.00001 from zero;
        // latitude 0.000005 with longitude 0 gives false.
        return Math.abs(latitude) > 0.00001 || Math.abs(longitude) > 0.00001;
    }

    public boolean isTrace() {
        return trace;
    }

    public void setTrace(boolean trace) {
        this.trace = trace;
    }

    public List<LatLng> getTracePoint() {
        return tracePoint;
    }

    public void setTracePoint(List<LatLng> tracePoint) {
        this.tracePoint = tracePoint;
    }

    public long getLockTime() {
        return lockTime;
    }

    public void setLockTime(long lockTime) {
        this.lockTime = lockTime;
    }

    public int getModifyEngine() {
        return modifyEngine;
    }

    public void setModifyEngine(int modifyEngine) {
        this.modifyEngine = modifyEngine;
    }


    /*
      * 软件版本号
      */
    public String getSoftVersion() {
        return softVersion;
    }

    public void setSoftVersion(String softVersion) {
        this.softVersion = softVersion;
    }


    /*
     * 版本号第二位为E时返回true
     *
     */
    public boolean isStarter() {
        // Needs at least three characters although only the second is tested: "1E0" and "1e5" give
        // true, "1E" gives false. softVersion must be non-null.
        if (softVersion.length() < 3) {
            return false;
        }
        if ("E".equals(softVersion.substring(1, 2).toUpperCase())) {
            return true;
        }
        return false;
    }

    /**
     * Display flag that update does not reset.
     */
    private boolean selectedGoodTerminal;

    public boolean isSelectedGoodTerminal() {
        return selectedGoodTerminal;
    }

    public void setSelectedGoodTerminal(boolean selectedGoodTerminal) {
        this.selectedGoodTerminal = selectedGoodTerminal;
    }

    /**
     * super.clone copies field references, so a clone shares its tracePoint list with the
     * original. Because the class implements Cloneable, the catch branch returning null is not
     * reached by Object.clone.
     */
    @Override
    public TerminalQiji clone() {
        TerminalQiji qiji = null;
        try {
            qiji = (TerminalQiji) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return qiji;
    }


}
