package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.HttpResult;

/**
 * Ends the login session on the server. It sends nothing.
 */
public class LogoutRequest extends HttpRequest<HttpResult> {

    public LogoutRequest(Context context) {
        super(context);
    }

    @Override protected HttpResult onApi() throws Exception {
        return ApiService.getApi(context).logout();
    }
}
