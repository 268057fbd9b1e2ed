/*
 * Posts the code under "sms_captcha" to checkFuelMessage. setSmsCaptcha must be called before the
 * request runs, or null is sent.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

/**
 * Checks the SMS code that allows fuel cut commands.
 */
public class CheckFuelMessageRequest extends HttpRequest<HttpResult> {

    /**
     * Checked in the same cookie session as the SMS request, since ApiClient shares one cookie
     * store.
     */
    private String smsCaptcha;

    public CheckFuelMessageRequest(Context context) {
        super(context);
    }

    @Override protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sms_captcha", smsCaptcha);
        return ApiService.getApi(context).checkFuelMessage(params);
    }

    public void setSmsCaptcha(String smsCaptcha) {
        this.smsCaptcha = smsCaptcha;
    }
}
