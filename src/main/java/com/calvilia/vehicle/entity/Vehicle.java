/*
 * Holds one vehicle's identity, status, terminals and latest position, and converts stored
 * coordinates into map coordinates when they are asked for. A position arrives either through
 * setPosition or through setS13, which builds a Position from an S13 record. Both clear the cached
 * latitude and longitude, so the next getLatitude or getLongitude runs Baidu's CoordinateConverter
 * from GPS and caches both values. The display status is derived once from the terminal list and
 * emergency_status, then kept in status. getBaseVehicle copies vin, icon and status into the
 * BaseVehicle setters before returning the object.
 */
package com.calvilia.vehicle.entity;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.calvilia.vehicle.bean.BaseVehicle;
import com.calvilia.vehicle.bean.S13;

import java.io.Serializable;
import java.util.ArrayList;

public class Vehicle extends BaseVehicle implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private int id_db;
    /**
     * vin and cnum start empty rather than null, so getName can call cnum.length() directly unless
     * a setter has stored null.
     */
    private String vin = "";
    private String cnum = "";
    private int icon;
    /**
     * Cached display status; 0 means it has not been derived yet, and getStatus fills it in on
     * first call.
     */
    private int status;
    private int emergency_status;
    private int emergentable;
    private String group_id;
    private long create_time;
    private Position position;
    /**
     * Converted map coordinates; 0 marks them as not yet computed, which is why setPosition and
     * setS13 reset them to 0.
     */
    private double latitude;
    private double longitude;
    private ArrayList<Terminal> terminals;
    private S13 s13 = null;

    public Vehicle() {

    }

    public int getId_db() {
        return id_db;
    }

    public void setId_db(int id_db) {
        this.id_db = id_db;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getCnum() {
        return cnum;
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

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public long getCreate_time() {
        return create_time;
    }

    public void setCreate_time(long create_time) {
        this.create_time = create_time;
    }

    public Position getPosition() {
        return position;
    }

    /**
     * Clearing both cached coordinates makes the next getter convert from the new position instead
     * of returning values from the old one.
     */
    public void setPosition(Position position) {
        latitude = 0;
        longitude = 0;
        this.position = position;
    }

    public ArrayList<Terminal> getTerminals() {
        return terminals;
    }

    public void setTerminals(ArrayList<Terminal> terminals) {
        this.terminals = terminals;
    }

    public int getEmergency_status() {
        return emergency_status;
    }

    public void setEmergency_status(int emergency_status) {
        this.emergency_status = emergency_status;
    }

    public int getEmergentable() {
        return emergentable;
    }

    public void setEmergentable(int emergentable) {
        this.emergentable = emergentable;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    /**
     * Converts the raw position once. Both raw values are divided by 3600000 (e.g. 108000000
     * becomes 30.0), passed as GPS coordinates through Baidu's converter, and both results are
     * cached, so a later getLongitude returns without converting again. A converted latitude of
     * exactly 0 reads as unset and is converted again on the next call.
     */
    public double getLatitude() {
        if (latitude == 0) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.GPS);
            converter.coord(new LatLng(getPosition().getLatitude() / 3600000, getPosition().getLongitude() /
                    3600000));
            LatLng desLatLng = converter.convert();
            latitude = desLatLng.latitude;
            longitude = desLatLng.longitude;
        }
        return latitude;
    }

    /**
     * Storing a nonzero value makes getLatitude skip conversion; storing 0 forces the next read to
     * convert from the position.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Mirrors getLatitude and also fills both cached fields, so whichever getter runs first does
     * the only conversion.
     */
    public double getLongitude() {
        if (longitude == 0) {
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.GPS);
            converter.coord(new LatLng(getPosition().getLatitude() / 3600000, getPosition().getLongitude() /
                    3600000));
            LatLng desLatLng = converter.convert();
            latitude = desLatLng.latitude;
            longitude = desLatLng.longitude;
        }
        return longitude;
    }


    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public S13 getS13() {
        return s13;
    }

    /**
     * Copies the S13 record's fields into a new Position, using its timestamp as locate_time, and
     * clears the cached coordinates so they are derived again from this fix.
     */
    public void setS13(S13 s13) {
        this.s13 = s13;
        this.latitude = 0;
        this.longitude = 0;
        this.position = new Position(s13.latitude, s13.longitude, s13.clatitude, s13.clongitude, s13.altitude, s13
                .degree, s13.address, s13.timestamp, s13.speed, s13.locate_error, s13.locate_type);
    }

    /**
     * Runs init first so the BaseVehicle fields reflect the current vin, icon and status, then
     * returns this same object rather than a copy.
     */
    public BaseVehicle getBaseVehicle() {
        init();
        return this;
    }

    /**
     * Calling getStatus here may derive the status from the terminals and cache it, if it has not
     * been set yet.
     */
    public void init() {
        setName(vin);
        setVehicleIcon(icon);
        setVehicleStatus(getStatus());
    }

    /**
     * Reading both getters triggers at most one conversion, because the first one caches both
     * values.
     */
    public LatLng getPoint() {
        return new LatLng(getLatitude(), getLongitude());
    }


    /**
     * 判断是否拥有可用的经纬度
     */
    public boolean isAvailablePoint() {
        // Either coordinate above 0.00001 in magnitude counts, so a point with one axis at 0 still
        // passes; the getters run the conversion if it is needed.
        return Math.abs(getLatitude()) > 0.00001 || Math.abs(getLongitude()) > 0.00001;
    }

    /**
     * Derives the status only while it is 0 and then keeps it, so later changes to terminals or
     * emergency_status show only after setStatus(0). With no logged-in terminal the result is 1.
     * The first terminal with login > 0 decides the rest: emergency_status 0 with checkTerminal
     * false gives 4, otherwise the result is 2 + emergency_status, e.g. emergency_status 1 gives
     * 3.
     */
    public int getStatus() {
        if (status != 0) {
            return status;//显示状态
        }
        status = 1;//离线
        for (final Terminal t : terminals) {
            if (t.getLogin() > 0) {
                //终端在线
                if ((emergency_status == 0) && !checkTerminal()) {
                    status = 4;//车辆断开
                } else {
                    status = 2 + emergency_status;
                }
                break;
            }

        }
        return status;//显示状态
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Prefers cnum when it is non-empty and otherwise falls back to vin, computed again on each
     * call.
     */
    @Override
    public String getName() {
        return ((cnum.length() > 0) ? cnum : vin);
    }

    /**
     * 检查所属终端是否不为ZJ211，且充电标识为0
     */
    private boolean checkTerminal() {
        // Returns false as soon as one terminal is not of type ZJ211 and has charge status 0; when
        // no terminal matches, including an empty list, it returns true.
        for (Terminal t : terminals) {
            if (!"ZJ211".equals(t.getType()) && t.getCharge_status() == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for any vehicle whose terminals are not exactly one ZJ211. A vehicle with a lone ZJ211
     * is trackable only at status 3 or 4, and that check may derive and cache the status.
     */
    public boolean trackable() {
        return !zj211Only() ||
                getStatus() == 3 ||
                getStatus() == 4;
    }

    public boolean zj211Only() {
        // Requires exactly one terminal, so two ZJ211 terminals, or none, give false.
        return terminals.size() == 1 && "ZJ211".equals(terminals.get(0).getType());
    }


    /**
     * An inner (non-static) class, so each Position holds a reference to its enclosing Vehicle,
     * and serializing a Position serializes that Vehicle too.
     */
    public class Position implements Serializable {
        private static final long serialVersionUID = 1L;


        private double latitude;
        private double longitude;
        /**
         * Stored and returned only; Vehicle's coordinate conversion reads latitude and longitude,
         * not these.
         */
        private double clatitude;
        private double clongitude;
        private int altitude;
        private int degree;
        private String address ;
        private long locate_time;
        private int speed;
        private int locate_error;
        private int locate_type;

        public Position() {


        }


        public Position(double latitude, double longitude, double clatitude, double clongitude, int altitude, int
                degree, String address, long locate_time, int speed, int locate_error, int locate_type) {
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

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getClatitude() {
            return clatitude;
        }

        public void setClatitude(double clatitude) {
            this.clatitude = clatitude;
        }

        public double getClongitude() {
            return clongitude;
        }

        public void setClongitude(double clongitude) {
            this.clongitude = clongitude;
        }

        public int getAltitude() {
            return altitude;
        }

        public void setAltitude(int altitude) {
            this.altitude = altitude;
        }

        public int getDegree() {
            return degree;
        }

        public void setDegree(int degree) {
            this.degree = degree;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getAddress2() {
            // Adds the base-station positioning label in front of a non-empty address when
            // locate_type is anything but 1; an empty address, or type 1, is returned unchanged.
            if (!(address.length() == 0) && locate_type != 1) {
                return "（基站定位）" + address;
            } else {
                return address;
            }


        }

        public long getLocate_time() {
            return locate_time;
        }

        public void setLocate_time(long locate_time) {
            this.locate_time = locate_time;
        }

        public int getSpeed() {
            return speed;
        }

        public void setSpeed(int speed) {
            this.speed = speed;
        }

        public int getLocate_error() {
            return locate_error;
        }

        public void setLocate_error(int locate_error) {
            this.locate_error = locate_error;
        }

        public int getLocate_type() {
            return locate_type;
        }

        public void setLocate_type(int locate_type) {
            this.locate_type = locate_type;
        }


    }


}
