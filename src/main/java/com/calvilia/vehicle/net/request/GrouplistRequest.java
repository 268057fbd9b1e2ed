/*
 * Calls groupList with the id from setMotorcadeId, sent under the key "gid". The map is rebuilt on
 * each onApi call, so a retry after re-login sends the same id again.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

public class GrouplistRequest extends HttpRequest<HttpResult> {
    public void setMotorcadeId(String motorcadeId) {
        this.motorcadeId = motorcadeId;
    }

    private String motorcadeId;

    public GrouplistRequest(Context context) {
        super(context);
    }

    @Override
    protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("gid", motorcadeId);
        return ApiService.getApi(context).groupList(params);
    }
}
