package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.google.gson.JsonObject;

/**
 * Fetches the latest release; the reply's root carries version, href and name.
 */
public class CheckUpdateRequest extends HttpRequest<JsonObject> {

    public CheckUpdateRequest(Context context) {
        super(context);
    }

    @Override protected JsonObject onApi() throws Exception {
        // No caller gives a type, so none is sent (Retrofit leaves out a null query).
        return ApiService.getApi(context).checkUpdate(null);
    }
}
