package com.calvilia.vehicle.bean;

import com.baidu.mapapi.model.LatLng;

import java.util.Locale;

/**
 * One point of a track, parsed from the "track" array. latitude and longitude arrive raw in
 * 1/3,600,000 degree and are overwritten with the converted degrees by TrackEntity.init.
 * startTime and endTime are set locally for stop points.
 */
public class TrackPoint implements Cloneable {

    private String tid;
    private long timestamp;//秒
    private int point_type;//1 轨迹点，2 停留点
    private double latitude;
    private double longitude;
    private String address = "";
    private int speed;
    private String dev_type;//设备型号
    private long startTime;
    private long endTime;

    public TrackPoint() {
        super();
    }

    public String getTid() {
        return tid;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getPoint_type() {
        return point_type;
    }

    public void setPoint_type(int point_type) {
        this.point_type = point_type;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getSpeed() {
        return speed;
    }

    public String getDevType() {
        return dev_type;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * The point as it is now, so only after init does this give the converted position.
     */
    public LatLng getPoint() {
        return new LatLng(latitude, longitude);
    }

    @Override
    public TrackPoint clone() {
        try {
            return (TrackPoint) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The comparators sort on this text, so it is the zero-padded timestamp, which sorts in time
     * order.
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "%020d", timestamp);
    }
}
