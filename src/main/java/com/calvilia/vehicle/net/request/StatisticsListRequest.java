/*
 * Fetches the statistics list through the API's getStatisticsList call; no parameters are sent, so
 * the request needs nothing beyond its Context.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.HttpResult;

public class StatisticsListRequest extends HttpRequest<HttpResult> {

    public StatisticsListRequest(Context context) {
        super(context);
    }

    @Override protected HttpResult onApi() throws Exception {
        return ApiService.getApi(context).getStatisticsList();
    }
}
