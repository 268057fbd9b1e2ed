/*
 * Queries a terminal's trace over a time range and prepares the result for a Baidu map. The
 * request object itself is passed to traceInquiry, with Gson names tid, start_time, end_time and
 * from on its fields. onAssist walks the returned trace points and converts each to a map
 * coordinate. It then stores on the result the bounding box, the polyline points and the points in
 * alert categories.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.TraceInquiryResult;
import com.calvilia.vehicle.utils.Tools;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class TraceInquiryRequest extends HttpRequest<TraceInquiryResult> {

    @Expose @SerializedName("tid") private String tid;
    /** 开始时间 */
    @Expose @SerializedName("start_time") private long startTime;
    /** 结束时间 */
    @Expose @SerializedName("end_time") private long endTime;
    @Expose @SerializedName("from") private long from;

    public TraceInquiryRequest(Context context) {
        super(context);
        from = 1;
    }

    @Override protected TraceInquiryResult onApi() throws Exception {
        return ApiService.getApi(context).traceInquiry(this);
    }

    @Override protected void onParse(TraceInquiryResult result) {
    }

    @Override protected void onAssist(TraceInquiryResult result) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<LatLng> lines = new ArrayList<>();
        List<TraceInquiryResult.TracePoint> points = result.getTracePoints();
        List<TraceInquiryResult.TracePoint> alertPoints = new ArrayList<>();
        for(TraceInquiryResult.TracePoint point: points) {
            // Points whose raw x and y are both zero are skipped, so they add nothing to the
            // bounds, the line or the alert list.
            if(Math.abs(point.getRawX()) == 0 && Math.abs(point.getRawY()) == 0) continue;

            // Raw y goes in as the first argument and raw x as the second; the converted latitude
            // and longitude are written back onto the point so they can be read from it later.
            LatLng latLng = Tools.convertLatLng(point.getRawY(), point.getRawX());
            point.setLatitude(latLng.latitude);
            point.setLongitude(latLng.longitude);

            builder = builder.include(latLng);
            lines.add(latLng);

            boolean needIcon = false;
            int length = point.getAddress().length();
            int category = point.getCategory();
            // Only categories 2, 3, 5 and 8 to 11 set needIcon. Categories 1, 6, 7, 12, 13 and any
            // other value keep the point off the alert list, though it still counts toward the
            // bounds and the line.
            switch (category) {
                case 1:
                case 6:
                case 7:
                    break;
                case 2:
                case 3:
                case 5:
                case 8:
                case 9:
                case 10:
                case 11:
                    // alert categories are collected separately
                    needIcon = true;
                    break;
                case 12:
                case 13:
                    break;
                default:
            }

            if(needIcon) alertPoints.add(point);
        }
        result.setBounds(builder.build());
        result.setLines(lines);
        result.setAlertPoints(alertPoints);
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setFrom(long from) {
        this.from = from;
    }
}
