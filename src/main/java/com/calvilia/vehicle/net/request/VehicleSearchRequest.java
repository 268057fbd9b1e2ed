/*
 * Searches vehicles. setWords and setType store the query, and onApi sends both to the API's
 * vehicleSearch method as "keywords" and "type" in one parameter map.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

public class VehicleSearchRequest extends HttpRequest<HttpResult> {

    private String words;
    private int type;

    public VehicleSearchRequest(Context context) {
        super(context);
    }

    @Override protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("keywords", words);
        // type is an int, so it is sent as 0 when setType was never called.
        params.put("type", type);
        return ApiService.getApi(context).vehicleSearch(params);
    }

    public void setWords(String words) {
        this.words = words;
    }

    public void setType(int type) {
        this.type = type;
    }
}
