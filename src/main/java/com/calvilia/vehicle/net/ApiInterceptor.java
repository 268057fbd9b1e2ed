/*
 * Adds an Accept-Encoding header asking for gzip or deflate replies on each intercepted request.
 */
package com.calvilia.vehicle.net;

import retrofit.RequestInterceptor;

public class ApiInterceptor implements RequestInterceptor {
    @Override
    public void intercept(RequestFacade request) {
        request.addHeader("Accept-Encoding", "gzip, deflate");
    }
}
