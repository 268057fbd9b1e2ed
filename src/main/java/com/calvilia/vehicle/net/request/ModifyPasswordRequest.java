/*
 * The two setters fill fields that onApi puts into a new map as "old_password" and "new_password",
 * and that map goes to modifyPassword on the API that ApiManager gives for this context.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiManager;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

/**
 * Changes the login password from currentPw to newPw.
 */
public class ModifyPasswordRequest extends HttpRequest<HttpResult> {
    public void setCurrentPw(String currentPw) {
        this.currentPw = currentPw;
    }

    public void setNewPw(String newPw) {
        this.newPw = newPw;
    }

    private String currentPw;
    private String newPw;

    public ModifyPasswordRequest(Context context) {
        super(context);
    }

    /**
     * Both values are sent as given; a password that was never set travels as a null map value.
     */
    @Override
    protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("old_password", currentPw);
        params.put("new_password", newPw);
        return ApiManager.getApi(context).modifyPassword(params);
    }
}
