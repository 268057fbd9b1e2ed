/*
 * Describes one tracking device's reported state and derives display values from it: a work-status
 * label and a show-status code from login, device_mode, charge_status, emergency_reason and pbat,
 * a model name from the firmware_version code letter, and a map point from position. It can pass
 * between Android components as a Parcelable, where writeToParcel and the Parcel constructor must
 * handle the fields in the same order. Static helpers classify wired code letters and estimate
 * remaining battery time.
 */
package com.calvilia.vehicle.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.baidu.mapapi.model.LatLng;
import com.calvilia.vehicle.utils.Tools;

import java.io.Serializable;

public class Terminal implements Serializable, Parcelable {

    private static final long serialVersionUID = 1L;

    private String tid;
    private String sn;
    private String activate_code;
    private String type;
    private long activate_time;
    private long login_time;
    private Mode mode;
    private Vehicle.Position position;
    private int gsm;
    private int gps;
    private int pbat;
    private int login;
    private int status;
    private int charge_status;
    /**
     * Stays -1 for objects built with either non-Parcel constructor; the Parcel constructor
     * overwrites it with whatever value was written.
     */
    private long last_time = -1;

    private int device_mode;
    private int emergentable;
    private long emergency_time;
    private int emergency_reason;

    private String firmware_version;

    private int fuelStatus;

    /**
     * Kept as bytes, 1 for true and 0 for false, so they go through writeByte and readByte; the
     * boolean accessors convert, and only an exact 1 reads as true.
     */
    private byte onFinding;
    private byte onTracking;

    private int light;
    private int light_status;

    private int wifi;
    private int wifi_status;

    public Terminal() {
    }

    /**
     * Sets identity and status fields only; any field not assigned here keeps its default,
     * including last_time at -1.
     */
    public Terminal(String tid, String sn, String activate_code,
                    String type, int firmware_version, String fw_str, long activate_time, long login_time,
                    int gsm, int gps, int pbat, int login, int status, int charge_status, long lastTime) {
        super();
        this.tid = tid;
        this.sn = sn;
        this.activate_code = activate_code;
        this.type = type;
        this.activate_time = activate_time;
        this.login_time = login_time;
        this.gsm = gsm;
        this.gps = gps;
        this.pbat = pbat;
        this.login = login;
        this.status = status;
        this.charge_status = charge_status;
    }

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

    public String getActivate_code() {
        return activate_code;
    }

    public void setActivate_code(String activate_code) {
        this.activate_code = activate_code;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getActivate_time() {
        return activate_time;
    }

    public void setActivate_time(long activate_time) {
        this.activate_time = activate_time;
    }

    public long getLogin_time() {
        return login_time;
    }

    public void setLogin_time(long login_time) {
        this.login_time = login_time;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Vehicle.Position getPosition() {
        return position;
    }

    public void setPosition(Vehicle.Position position) {
        this.position = position;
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

    public int getDeviceMode() {
        return device_mode;
    }

    public void setDeviceMode(int device_mode) {
        this.device_mode = device_mode;
    }

    public int getChargeStatus() {
        return charge_status;
    }

    public void setChargeStatus(int charge_status) {
        this.charge_status = charge_status;
    }

    public String getFirmwareVersion() {
        return firmware_version;
    }

    public void setFirmwareVersion(String firmware_version) {
        this.firmware_version = firmware_version;
    }

    public int getWifi() {
        return wifi;
    }

    public void setWifi(int wifi) {
        this.wifi = wifi;
    }

    public int getLightStatus() {
        return light_status;
    }

    public void setLightStatus(int light_status) {
        this.light_status = light_status;
    }

    public int getWifiStatus() {
        return wifi_status;
    }

    public void setWifiStatus(int wifi_status) {
        this.wifi_status = wifi_status;
    }

    public int getLight() {
        return light;
    }

    public void setLight(int light) {
        this.light = light;
    }

    public int getEmergentable() {
        return emergentable;
    }

    public void setEmergentable(int emergentable) {
        this.emergentable = emergentable;
    }

    public boolean isOnFinding() {
        return onFinding == 1;
    }

    public void setOnFinding(boolean onFinding) {
        this.onFinding = (byte) (onFinding ? 1 : 0);
    }

    public boolean isOnTracking() {
        return onTracking == 1;
    }

    public void setOnTracking(boolean onTracking) {
        this.onTracking = (byte) (onTracking ? 1 : 0);
    }

    public void setfirmwareVersion(String firmware_version) {
        this.firmware_version = firmware_version;
    }

    public long getEmergencyTime() {
        return emergency_time;
    }

    public void setEmergencyTime(long emergency_time) {
        this.emergency_time = emergency_time;
    }

    public int getEmergencyReason() {
        return emergency_reason;
    }

    public void setEmergencyReason(int emergency_reason) {
        this.emergency_reason = emergency_reason;
    }

    public long getLastTime() {
        return last_time;
    }

    public void setLastTime(long last_time) {
        this.last_time = last_time;
    }

    /**
     * Picks a label by checking in order: activate_time 0 means never activated; then login > 0
     * decides online or offline; online, device_mode 1 and 2 give the emergency-related labels,
     * with emergency_reason 2 and 3 naming their own sources and any other reason the manual one.
     * In any other mode, a type other than "ZJ211" with charge_status 0 is split on whether the
     * type is "ZJ210"; everything else gets the working label.
     */
    public String getWorkStatus() {
        String work_status;
        if (activate_time == 0) {
            work_status = "未登录";
        } else {
            if (login > 0) {
                if (device_mode == 1) {
                    work_status = "待紧急状态";
                } else if (device_mode == 2) {
                    if (emergency_reason != 1) {
                        if (emergency_reason == 2) {
                            work_status = "配对-紧急";
                        } else if (emergency_reason == 3) {
                            work_status = "感光-紧急";
                        } else {
                            work_status = "手动-紧急";
                        }
                    } else {
                        work_status = "手动-紧急";
                    }
                } else {
                    // Example: type "ZJ210" with charge_status 0 gives the unplugged label, while
                    // type "ZJ211" skips this test whatever its charge_status.
                    if (!isZJ211() && charge_status == 0) {
                        if (isZJ210()) {
                            work_status = "设备拔出";
                        } else {
                            work_status = "正常状态";
                        }
                    } else {
                        work_status = "工作正常";
                    }
                }
            } else {
                // Example: activated, login 0 and pbat 5 gives the battery-exhausted label; pbat 6
                // gives the offline label.
                if (pbat <= 5) {
                    work_status = "电量耗尽";
                } else {
                    work_status = "离线状态";
                }
            }
        }
        return work_status;
    }

    public int getFuelStatus() {
        return fuelStatus;
    }

    public void setFuelStatus(int fuelStatus) {
        this.fuelStatus = fuelStatus;
    }

    /**
     * Maps the single-letter firmware_version code to a model name; unlisted letters give the
     * empty string. firmware_version must be non-null, since a switch on a null String throws
     * NullPointerException.
     */
    public String getWholeType() {
        String wholeType;
        switch (firmware_version) {
            case "E":
                wholeType = "ZJ210";
                break;
            case "F":
                wholeType = "ZJ210W";
                break;
            case "H":
                wholeType = "ZJ2120";
                break;
            case "I":
                wholeType = "ZJ220S";
                break;
            case "J":
                wholeType = "IV100";
                break;
            case "K":
                wholeType = "ZJ210B";
                break;
            case "L":
                wholeType = "ZJ220R";
                break;
            case "M":
                wholeType = "ZJ220F";
                break;
            case "R":
                wholeType = "ZJ300F";
                break;
            case "S":
                wholeType = "ZJ210L";
                break;
            case "T":
                wholeType = "ZJ211W";
                break;
            case "U":
                wholeType = "ZJ211";
                break;
            case "V":
                wholeType = "ZJ300WL";
                break;
            case "W":
                wholeType = "ZJ300L";
                break;
            case "X":
                wholeType = "ZJ300W";
                break;
            case "Y":
                wholeType = "ZJ300";
                break;
            case "Z":
                wholeType = "ZJ300M";
                break;
            default:
                wholeType = "";
                break;
        }
        return wholeType;
    }

    /**
     * Collapses state into a code 0 to 3: 0 when not logged in; for type "ZJ210", 3 when
     * charge_status is 0 and 1 otherwise; for other types device_mode 0 gives 1, 2 gives 3 and any
     * other mode gives 2. Example: login 1, type "ZJ300", device_mode 1 returns 2.
     */
    public int getOnShowStatus() {
        int result;
        if (login > 0) {
            if (!isZJ210()) {
                if (device_mode == 0) {
                    result = 1;
                } else if (device_mode == 2) {
                    result = 3;
                } else {
                    result = 2;
                }
            } else {
                if (charge_status == 0) {
                    result = 3;
                } else {
                    result = 1;
                }
            }
        } else {
            result = 0;
        }
        return result;
    }

    /**
     * With no position, (0, 0) still goes through Tools.convertLatLng, so callers always get a
     * LatLng rather than null.
     */
    public LatLng getPoint() {

        if (position != null) {
            return Tools.convertLatLng(position.latitude, position.longitude);
        } else {
            return Tools.convertLatLng(0, 0);
        }
    }

    /**
     * The model suffix depends on the static User.hasShowTerminalAuthority flag, read on each
     * call; with it set, sn "A1" and code "Y" give "A1(ZJ300)", and an unlisted code gives "A1()".
     */
    public String getOnShowName() {
        String name;
        if (User.hasShowTerminalAuthority) {
            name = sn + "(" + getWholeType() + ")";
        } else {
            name = sn;
        }
        return name;
    }

    /**
     * The isZJ checks compare the type field, except isZJ300M, which tests firmware_version for
     * code "Z".
     */
    public boolean isZJ210() {
        return "ZJ210".equals(type);
    }

    public boolean isZJ211() {
        return "ZJ211".equals(type);
    }

    public boolean isZJ300() {
        return "ZJ300".equals(type);
    }

    /**
     * Requires mode to be set, since calling getTerminalMode on a null mode throws
     * NullPointerException.
     */
    public boolean isPair() {
        return "2".equals(mode.getTerminalMode());
    }

    public boolean isZJ300M(){

        return "Z".equals(firmware_version);
    }

    /**
     * True for type "ZJ211" or "ZJ300" when terminal_mode is not "2" or device_mode is 2, and also
     * for "ZJ300" with light_status 2. Example: "ZJ211" with terminal_mode "2" and device_mode 0
     * returns false. Because && short-circuits, isPair runs only for those two types, so a null
     * mode matters only then.
     */
    public boolean isOperable() {

        return ((isZJ211() || isZJ300()) && (!isPair() || device_mode == 2)) || (isZJ300() && light_status == 2);
    }

    /**
     * Tests a code letter rather than a Terminal; the eight letters are a subset of those
     * getWholeType names, and null returns false.
     */
    public static boolean isWired(String type) {
        return "F".equals(type) || "E".equals(type) || "H".equals(type) || "I".equals(type) || "K".equals(type) || "J".equals(type) || "L".equals(type) || "M".equals(type);
    }

    /**
     * Scales 4800 by the battery fraction, divides by a draw of 20 plus 45 when GPS is on and 75
     * when Wi-Fi is on, multiplies by 3600 and truncates to long. gpsOn and wifiOn act as
     * multipliers, so 0 or 1 each. Example: 50, 1, 0 gives 2400 / 65 * 3600, about 132923.
     */
    public static long calRemainingBattery(int batteryPercent, int gpsOn, int wifiOn) {
        return (long) (batteryPercent / 100F * 4800F / (gpsOn * 45 + 20 + wifiOn * 75) * 60F * 60F);
    }

    /**
     * Terminal settings kept as strings, each defaulting to the empty string; isGpsOn is true only
     * for gps_status "1". Its parcel order is terminal_mode, param_interval, gps_status.
     */
    public static class Mode implements Serializable, Parcelable {

        private static final long serialVersionUID = 1L;

        private String terminal_mode = "";
        private String param_interval = "";
        private String gps_status = "";

        public String getTerminalMode() {
            return terminal_mode;
        }

        public void setTerminalMode(String terminal_mode) {
            this.terminal_mode = terminal_mode;
        }

        public String getParamInterval() {
            return param_interval;
        }

        public void setParamInterval(String param_interval) {
            this.param_interval = param_interval;
        }

        public String getGpsStatus() {
            return gps_status;
        }

        public boolean isGpsOn() {
            return "1".equals(gps_status);
        }

        public void setGpsStatus(String gps_status) {
            this.gps_status = gps_status;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.terminal_mode);
            dest.writeString(this.param_interval);
            dest.writeString(this.gps_status);
        }

        /**
         * Reads in the same order writeToParcel writes; a null written there reads back as null,
         * replacing the empty-string defaults.
         */
        protected Mode(Parcel in) {
            this.terminal_mode = in.readString();
            this.param_interval = in.readString();
            this.gps_status = in.readString();
        }

        public static final Creator<Mode> CREATOR = new Creator<Mode>() {
            @Override
            public Mode createFromParcel(Parcel source) {
                return new Mode(source);
            }

            @Override
            public Mode[] newArray(int size) {
                return new Mode[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the wire format: each write must match a read at the same position in
     * Terminal(Parcel), and a new field must be added at the same spot in both. mode and position
     * go through writeSerializable, so Mode's Parcelable methods are not used on this path and
     * Vehicle.Position must be Serializable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.tid);
        dest.writeString(this.sn);
        dest.writeString(this.activate_code);
        dest.writeString(this.type);
        dest.writeLong(this.activate_time);
        dest.writeLong(this.login_time);
        dest.writeSerializable(this.mode);
        dest.writeSerializable(this.position);
        dest.writeInt(this.gsm);
        dest.writeInt(this.gps);
        dest.writeInt(this.pbat);
        dest.writeInt(this.login);
        dest.writeInt(this.status);
        dest.writeInt(this.charge_status);
        dest.writeInt(this.device_mode);
        dest.writeInt(this.emergentable);
        dest.writeLong(this.emergency_time);
        dest.writeInt(this.emergency_reason);
        dest.writeLong(this.last_time);
        dest.writeString(this.firmware_version);
        dest.writeInt(this.fuelStatus);
        dest.writeByte(this.onFinding);
        dest.writeByte(this.onTracking);
        dest.writeInt(this.light);
        dest.writeInt(this.light_status);
        dest.writeInt(this.wifi);
        dest.writeInt(this.wifi_status);
    }

    /**
     * A mismatch with writeToParcel shifts every later value. The casts rely on the written
     * objects being a Mode and a Vehicle.Position, or null.
     */
    protected Terminal(Parcel in) {
        this.tid = in.readString();
        this.sn = in.readString();
        this.activate_code = in.readString();
        this.type = in.readString();
        this.activate_time = in.readLong();
        this.login_time = in.readLong();
        this.mode = (Mode) in.readSerializable();
        this.position = (Vehicle.Position) in.readSerializable();
        this.gsm = in.readInt();
        this.gps = in.readInt();
        this.pbat = in.readInt();
        this.login = in.readInt();
        this.status = in.readInt();
        this.charge_status = in.readInt();
        this.device_mode = in.readInt();
        this.emergentable = in.readInt();
        this.emergency_time = in.readLong();
        this.emergency_reason = in.readInt();
        this.last_time = in.readLong();
        this.firmware_version = in.readString();
        this.fuelStatus = in.readInt();
        this.onFinding = in.readByte();
        this.onTracking = in.readByte();
        this.light = in.readInt();
        this.light_status = in.readInt();
        this.wifi = in.readInt();
        this.wifi_status = in.readInt();
    }

    /**
     * Required by Parcelable so Android can rebuild Terminal objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Terminal> CREATOR = new Parcelable.Creator<Terminal>() {
        @Override
        public Terminal createFromParcel(Parcel source) {
            return new Terminal(source);
        }

        @Override
        public Terminal[] newArray(int size) {
            return new Terminal[size];
        }
    };
}
