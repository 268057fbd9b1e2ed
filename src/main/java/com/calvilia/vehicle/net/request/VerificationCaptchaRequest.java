/*
 * Checks a captcha through checkImageCaptcha, sending the value from setCaptcha under the key
 * "captcha" in a map built fresh on each call. setCaptcha must be called before execution, and
 * HttpRequest delivers a non-zero result status to the callback as an error.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

public class VerificationCaptchaRequest extends HttpRequest<HttpResult> {
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }

    private String mobile;
    private String captcha;

    public VerificationCaptchaRequest(Context context) {
        super(context);
    }

    @Override
    protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("captcha", captcha);
        return ApiService.getApi(context).checkImageCaptcha(
                params);
    }
}
