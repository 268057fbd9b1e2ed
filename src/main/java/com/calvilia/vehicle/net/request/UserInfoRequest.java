/*
 * Calls getUserInfo with no parameters; HttpRequest delivers a non-zero result status to the
 * callback's onError.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.result.HttpResult;

public class UserInfoRequest extends HttpRequest<HttpResult> {
    public UserInfoRequest(Context context) {
        super(context);
    }

    @Override
    protected HttpResult onApi() throws Exception {
        return ApiService.getApi(context).getUserInfo();
    }
}
