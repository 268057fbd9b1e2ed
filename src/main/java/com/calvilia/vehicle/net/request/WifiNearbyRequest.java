/*
 * Asks the API's getWifiNearby method for nearby Wi-Fi data about one terminal. The tid from
 * setTid is passed directly rather than in a parameter map, and the reply is returned as a raw
 * JsonObject.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.google.gson.JsonObject;

public class WifiNearbyRequest extends HttpRequest<JsonObject> {

    private String tid;

    public void setTid(String tid) {
        this.tid = tid;
    }

    public WifiNearbyRequest(Context context) {
        super(context);
    }

    @Override protected JsonObject onApi() throws Exception {
        return ApiService.getApi(context).getWifiNearby(tid);
    }
}
