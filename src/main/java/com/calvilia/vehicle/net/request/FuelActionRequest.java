/*
 * The caller sets the terminal id and the status, then onApi sends the status in a one-entry map
 * while the id goes to fuelAction as its own argument.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

/**
 * Sets a terminal's fuel supply: 0 restore, 1 cut, 2 forced cut.
 */
public class FuelActionRequest extends HttpRequest<HttpResult> {

    private String tid;
    /**
     * Defaults to 0, so a request sent without setFuelStatus asks for restore.
     */
    private int fuelStatus;

    public FuelActionRequest(Context context) {
        super(context);
    }

    @Override protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("fuel_status", fuelStatus);
        return ApiService.getApi(context).fuelAction(tid, params);
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setFuelStatus(int fuelStatus) {
        this.fuelStatus = fuelStatus;
    }
}
