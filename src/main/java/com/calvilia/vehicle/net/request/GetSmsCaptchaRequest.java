package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

/**
 * Asks the server to send an SMS code to a mobile number. type names what the code is for:
 * "smspasswd" (login), "smspermission" (fuel cut), "register".
 */
public class GetSmsCaptchaRequest extends HttpRequest<HttpResult> {

    private String mobile;
    private String type;

    public GetSmsCaptchaRequest(Context context) {
        super(context);
    }

    @Override protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("type", type);
        return ApiService.getApi(context).getSms(params);
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setType(String type) {
        this.type = type;
    }
}
