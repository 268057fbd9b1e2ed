/*
 * Holds one device's track for map display. After setTrackPoints, init converts each non-zero
 * track point in place through Tools.convertLatLng, collects the results into lines for drawing
 * and into bounds for framing, and converts the stop points the same way without adding them to
 * lines or bounds.
 */
package com.calvilia.vehicle.bean;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.calvilia.vehicle.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class TrackEntity {

    private String name;//昵称
    private int icon;//图标
    private String dev_type;//设备型号
    private List<TrackPoint> trackPoints;//轨迹点
    private List<TrackPoint> stopPoints = new ArrayList<>();//停留点
    private List<LatLng> lines = new ArrayList<>();//轨迹点的连线点
    private LatLngBounds bounds;//轨迹点范围

    public TrackEntity() {
        super();
    }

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

    public String getDevType() {
        return dev_type;
    }

    public void setDevType(String dev_type) {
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

    public void setStopPoints(List<TrackPoint> stopList) {
        this.stopPoints = stopList;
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

    /**
     * Requires trackPoints to be set, since iterating a null list throws NullPointerException.
     * Each call appends to lines and converts the points again, so a second call duplicates the
     * line points and converts coordinates that were already converted.
     */
    public void init() {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (TrackPoint trackPoint : trackPoints) {
            // Points with both latitude and longitude exactly 0 are skipped entirely: not
            // converted, not in lines, not in bounds. A point with only one zero coordinate is
            // kept.
            if (Math.abs(trackPoint.getLongitude()) == 0 && Math.abs(trackPoint.getLatitude()) == 0) {
                continue;
            }
            LatLng latLng = Tools.convertLatLng(trackPoint.getLatitude(), trackPoint.getLongitude());
            trackPoint.setLatitude(latLng.latitude);
            trackPoint.setLongitude(latLng.longitude);
            builder = builder.include(latLng);
            lines.add(latLng);
        }
        // Bounds cover only the track points kept above, not the stop points.
        setBounds(builder.build());

        for (TrackPoint trackPoint : stopPoints) {
            if (Math.abs(trackPoint.getLongitude()) == 0 && Math.abs(trackPoint.getLatitude()) == 0) {
                continue;
            }
            LatLng latLng = Tools.convertLatLng(trackPoint.getLatitude(), trackPoint.getLongitude());
            trackPoint.setLatitude(latLng.latitude);
            trackPoint.setLongitude(latLng.longitude);
        }
    }

    @Override
    public String toString() {
        return dev_type;
    }
}
