/*
 * setMobile and setPassword fill the two fields, and onApi copies them into a new map under
 * "mobile" and "password" before calling register on ApiManager's API for the context.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiManager;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

/**
 * Registers a new account: the mobile number is the account name.
 */
public class RegisterRequest extends HttpRequest<HttpResult> {
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private String mobile;
    private String password;

    public RegisterRequest(Context context) {
        super(context);
    }

    /**
     * Both fields are sent as they stand, with null values when a setter was skipped.
     */
    @Override
    protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("mobile", mobile);
        params.put("password", password);
        return ApiManager.getApi(context).register(params);
    }
}
