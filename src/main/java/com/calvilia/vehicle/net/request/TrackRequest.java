/*
 * The caller sets the car id and the time window; onApi puts the two times in a map as
 * "start_time" and "end_time" and passes the car id to track as a separate argument.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

/**
 * Fetches a vehicle's track points between two times, both in seconds.
 */
public class TrackRequest extends HttpRequest<HttpResult> {

    private String carId;
    /** 开始时间 */
    private long startTime;
    /** 结束时间 */
    private long endTime;

    public TrackRequest(Context context) {
        super(context);
    }

    @Override protected HttpResult onApi() throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        // Both times are longs that default to 0; because they count seconds, a one-hour window
        // has endTime - startTime = 3600.
        map.put("start_time", startTime);
        map.put("end_time", endTime);
        return ApiService.getApi(context).track(map, carId);
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
