package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

/**
 * Asks for the push connection's id and key (data.wspush). It sends an empty body.
 */
public class PushRequest extends HttpRequest<HttpResult> {

    public PushRequest(Context context) {
        super(context);
    }

    @Override protected HttpResult onApi() throws Exception {
        return ApiService.getApi(context).wspush(new HashMap<String, Object>());
    }
}
