/*
 * With no fields or setters, the request only forwards the context-bound API's getWarning call.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.HttpResult;

/**
 * Fetches the platform's current announcement. It sends nothing.
 */
public class GetWarningRequest extends HttpRequest<HttpResult> {

    public GetWarningRequest(Context context) {
        super(context);
    }

    /**
     * No parameter map is built because getWarning takes no arguments.
     */
    @Override protected HttpResult onApi() throws Exception {
        return ApiService.getApi(context).getWarning();
    }
}
