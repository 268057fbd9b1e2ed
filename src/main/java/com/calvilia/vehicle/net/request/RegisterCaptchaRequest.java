/*
 * Calls registerCaptcha with the number given to setMobile, under the key "mobile". In the
 * asynchronous path, HttpRequest turns a non-zero result status into an onError callback carrying
 * the server message and status.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiManager;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

public class RegisterCaptchaRequest extends HttpRequest<HttpResult> {
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    private String mobile;

    public RegisterCaptchaRequest(Context context) {
        super(context);
    }

    @Override
    protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        // Sent as the query parameter "mobile"; left out if setMobile was never called.
        params.put("mobile", mobile);
        return ApiManager.getApi(context).registerCaptcha(params);
    }
}
