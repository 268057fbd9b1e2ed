package com.calvilia.vehicle.net.result;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 轨迹查询结果. The points come from the reply's "res" array; the bounds, the line and the alert
 * points are filled in afterwards by TraceInquiryRequest.onAssist.
 */
public class TraceInquiryResult extends HttpResult {

    @Expose
    @SerializedName("res")
    private List<TracePoint> tracePoints;

    private LatLngBounds bounds;
    private List<LatLng> lines;
    private List<TracePoint> alertPoints;

    public List<TracePoint> getTracePoints() {
        return tracePoints;
    }

    public void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    public void setLines(List<LatLng> lines) {
        this.lines = lines;
    }

    public void setAlertPoints(List<TracePoint> alertPoints) {
        this.alertPoints = alertPoints;
    }

    /**
     * One point of the trace. As in VehicleInquiryResult, the raw JSON coordinates are read into
     * rawX/rawY and the converted ones are set into longitude/latitude.
     */
    public static class TracePoint {
        @Expose
        @SerializedName("longitude")
        private long rawX;
        @Expose
        @SerializedName("latitude")
        private long rawY;

        private double longitude;
        private double latitude;

        @Expose
        @SerializedName("address")
        private String address;
        @Expose
        @SerializedName("category")
        private int category;

        public long getRawX() {
            return rawX;
        }

        public long getRawY() {
            return rawY;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public String getAddress() {
            return address;
        }

        public int getCategory() {
            return category;
        }
    }
}
