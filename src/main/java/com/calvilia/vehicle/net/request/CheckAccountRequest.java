/*
 * Sends the account under the key "username" to checkAccount, through ApiManager rather than
 * ApiService. setAccount must be called first, or null is sent.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiManager;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

/**
 * Asks whether an account exists. Status 0 means it does.
 */
public class CheckAccountRequest extends HttpRequest<HttpResult> {
    public void setAccount(String account) {
        this.account = account;
    }

    private String account;

    public CheckAccountRequest(Context context) {
        super(context);
    }

    @Override
    protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("username", account);
        return ApiManager.getApi(context).checkAccount(params);
    }
}
