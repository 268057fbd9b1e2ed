package com.calvilia.vehicle.net.request;

import android.content.Context;
import android.text.TextUtils;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;

/**
 * Fetches the last and next communication times of terminals. The reply's root "data" holds one
 * entry per terminal.
 */
public class CommunicateTimeRequest extends HttpRequest<JsonObject> {

    private List<String> tids;

    public CommunicateTimeRequest(Context context) {
        super(context);
    }

    @Override protected JsonObject onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        // A list would go out as its toString(), "[a, b]", so the ids are joined here: "a,b".
        params.put("tids", TextUtils.join(",", tids));
        return ApiService.getApi(context).getCommunicateTime(params);
    }

    public void setTids(List<String> tids) {
        this.tids = tids;
    }
}
