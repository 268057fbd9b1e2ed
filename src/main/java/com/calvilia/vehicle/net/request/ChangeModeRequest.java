/*
 * Sends status as a body parameter and the terminal id as a separate argument to changeMode.
 * Callers set both through the setters before the request runs.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

/**
 * Puts a terminal into emergency mode (status 1) or back out of it (status 0).
 */
public class ChangeModeRequest extends HttpRequest<HttpResult> {

    private String tId;
    /**
     * Stays 0 if setStatus is never called, so an unset request takes the terminal out of
     * emergency mode.
     */
    private int status;

    public ChangeModeRequest(Context context) {
        super(context);
    }

    @Override protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("status", status);
        return ApiService.getApi(context).changeMode(params, tId);
    }

    public void settId(String tId) {
        this.tId = tId;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
