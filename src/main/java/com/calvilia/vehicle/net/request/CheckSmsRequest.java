/*
 * Sends the code given to setSmsCaptcha to checkSmsCaptcha under the key "sms_captcha". The setter
 * must be called before execution, because onApi reads the field at call time, including on a
 * retry after re-login.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiManager;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

public class CheckSmsRequest extends HttpRequest<HttpResult> {
    public void setSmsCaptcha(String smsCaptcha) {
        this.smsCaptcha = smsCaptcha;
    }

    private String smsCaptcha;

    public CheckSmsRequest(Context context) {
        super(context);
    }

    @Override
    protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("sms_captcha", smsCaptcha);
        return ApiManager.getApi(context).checkSmsCaptcha(params);
    }
}
