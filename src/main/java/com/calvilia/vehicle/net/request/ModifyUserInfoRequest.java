/*
 * setName stores the new name, and onApi sends it alone, under the key "alias", to modifyUserInfo
 * through ApiManager's API for the context.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiManager;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

/**
 * Changes the user's display name, which the user info returns as "alias".
 */
public class ModifyUserInfoRequest extends HttpRequest<HttpResult> {
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Null until setName is called, and then sent as a null value.
     */
    private String name;

    public ModifyUserInfoRequest(Context context) {
        super(context);
    }

    @Override
    protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("alias", name);
        return ApiManager.getApi(context).modifyUserInfo(params);
    }
}
