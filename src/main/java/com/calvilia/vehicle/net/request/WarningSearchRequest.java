/*
 * Searches warnings. onApi sends a search type, a list of vehicle ids and a begin and end time to
 * the API's warningSearch method in one parameter map, under the keys search_type, car_id,
 * begintime and endtime.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WarningSearchRequest extends HttpRequest<JsonObject> {

    private String searchType;
    private List<String> vehicleIds = new ArrayList<>();
    private long beginTime;
    private long endTime;

    public WarningSearchRequest(Context context) {
        super(context);
    }

    @Override protected JsonObject onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("search_type", searchType);
        params.put("car_id", vehicleIds);
        params.put("begintime", beginTime);
        params.put("endtime", endTime);
        return ApiService.getApi(context).warningSearch(params);
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    public void setVehicleIds(List<String> vehicleIds) {
        this.vehicleIds = vehicleIds;
    }

    /**
     * Appends one id to the current list rather than replacing it, so repeated calls build up
     * several ids; after setVehicleIds it appends to that same list object.
     */
    public void setVehicleId(String vehicleId) {
        vehicleIds.add(vehicleId);
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
