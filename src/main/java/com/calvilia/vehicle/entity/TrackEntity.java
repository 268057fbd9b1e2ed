/*
 * Holds one vehicle's track for drawing on a Baidu map: raw track and stop points, plus the line
 * points and bounds derived from them. init converts each point that is not at 0,0 from a raw
 * integer unit to Baidu coordinates in place, appends converted track points to lines and widens
 * bounds; stop points are converted in place but are not added to lines or bounds. trackPoints
 * must be set before init, and because init rewrites the points and appends to lines, it must run
 * only once per set of points.
 */
package com.calvilia.vehicle.entity;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.calvilia.vehicle.bean.TrackPoint;

import java.util.ArrayList;
import java.util.List;

public class TrackEntity {

    private String name;// 车辆名称
    private int icon;// 车辆图标
    private String dev_type;// 车辆类型
    private List<TrackPoint> trackPoints;// 所有轨迹点
    private List<TrackPoint> stopPoints = new ArrayList<TrackPoint>();// 需要停留点的信息
    private List<LatLng> lines = new ArrayList<LatLng>();// 需要画路线的点
    /**
     * Null until init meets at least one track point that is not at 0,0.
     */
    private LatLngBounds bounds;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getDev_type() {
        return dev_type;
    }

    public void setDev_type(String dev_type) {
        this.dev_type = dev_type;
    }

    public List<TrackPoint> getTrackPoints() {
        return trackPoints;
    }

    public void setTrackPoints(List<TrackPoint> trackPoints) {
        this.trackPoints = trackPoints;
    }

    public List<TrackPoint> getStopPoints() {
        return stopPoints;
    }

    public void setStopPoints(List<TrackPoint> stopPoints) {
        this.stopPoints = stopPoints;
    }

    public List<LatLng> getLines() {
        return lines;
    }

    public void setLines(List<LatLng> lines) {
        this.lines = lines;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    @Override
    public String toString() {
        // Returns the device type string, which may be null.
        return dev_type;
    }

    public void init() {
        // 将坐标转化成百度坐标
        CoordinateConverter converter = new CoordinateConverter();
        // One converter with a GPS source serves both loops; each point is fed in with coord and
        // read back with convert.
        converter.from(CoordinateConverter.CoordType.GPS);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (TrackPoint trackPoint : trackPoints) {
            // 跳过经纬度都为0的点
            if (trackPoint.getLongitude() != 0 || trackPoint.getLatitude() != 0) {
                // Raw values are divided by 3,600,000 to get degrees, e.g. a raw latitude of
                // 143,280,000 becomes 39.8; LatLng takes latitude first.
                LatLng sourceLatLng = new LatLng(trackPoint.getLatitude() / 3600000.0, trackPoint.getLongitude() / 3600000.0);
                converter.coord(sourceLatLng);
                LatLng desLatLng = converter.convert();
                trackPoint.setLatitude(desLatLng.latitude);
                trackPoint.setLongitude(desLatLng.longitude);
                // Bounds are rebuilt after every included point, so they always cover all
                // converted track points so far.
                builder = builder.include(desLatLng);
                setBounds(builder.build());
                lines.add(desLatLng);
            }
        }

        // Stop points go through the same conversion but do not extend the line or the bounds.
        for (TrackPoint trackPoint : stopPoints) {
            // 跳过经纬度都为0的点
            if (trackPoint.getLongitude() != 0 || trackPoint.getLatitude() != 0) {
                LatLng sourceLatLng = new LatLng(trackPoint.getLatitude() / 3600000.0, trackPoint.getLongitude() / 3600000.0);
                converter.coord(sourceLatLng);
                LatLng desLatLng = converter.convert();
                trackPoint.setLatitude(desLatLng.latitude);
                trackPoint.setLongitude(desLatLng.longitude);
            }
        }
    }

}
