package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

/**
 * Fetches the info for one vehicle, selected by the id given in setVehicleId.
 */
public class VehicleInfoRequest extends HttpRequest<HttpResult> {
    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    private String vehicleId;

    public VehicleInfoRequest(Context context) {
        super(context);
    }

    @Override
    protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("car_id", vehicleId);
        // The vehicle id is passed directly as the argument; the params map above is built but not
        // passed on. No id asks for the default vehicle.
        return ApiService.getApi(context).getVehicle(vehicleId == null ? "" : "/" + vehicleId);
    }
}
