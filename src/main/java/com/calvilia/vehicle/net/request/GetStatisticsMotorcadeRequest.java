/*
 * Both values are set before the request runs; onApi copies them into a new map under "type" and
 * "gid", hands it to getStatisticsMotorcade and returns the envelope unchanged.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

/**
 * Lists a motorcade's sub-motorcades and vehicles that fall under one statistics type (1 offline,
 * 2 low power, 3 unplugged, 4 emergency, 0 other).
 */
public class GetStatisticsMotorcadeRequest extends HttpRequest<HttpResult> {

    /**
     * Starts at 0, so leaving out setType queries the "other" type.
     */
    private int type;
    /**
     * Id of the motorcade whose members are listed; null if never set.
     */
    private String gid;

    public GetStatisticsMotorcadeRequest(Context context) {
        super(context);
    }

    @Override protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("gid", gid);
        return ApiService.getApi(context).getStatisticsMotorcade(params);
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }
}
