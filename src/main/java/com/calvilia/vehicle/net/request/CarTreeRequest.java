/*
 * Calls getCarTree on the ApiManager API with no parameters and returns the raw JsonObject, so
 * HttpRequest applies no status checks to it.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiManager;
import com.google.gson.JsonObject;

/**
 * <p/>
 * 车辆、车队信息获取接口
 */
public class CarTreeRequest extends HttpRequest<JsonObject> {
    public CarTreeRequest(Context context) {
        super(context);
    }

    @Override
    protected JsonObject onApi() throws Exception {
        return ApiManager.getApi(context).getCarTree();
    }
}
