/*
 * Each setter stores one field, and onApi copies both into a fresh parameter map under the keys
 * "name" and "pgid" before calling createMotorcade on the API object that ApiManager returns for
 * the context.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiManager;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

/**
 * Creates a motorcade with the given name under the motorcade whose id is pgid.
 */
public class CreateMotorcadeRequest extends HttpRequest<HttpResult> {
    public void setMotorcadeName(String motorcadeName) {
        this.motorcadeName = motorcadeName;
    }

    public void setPgid(String pgid) {
        this.pgid = pgid;
    }

    private String motorcadeName;
    private String pgid;

    public CreateMotorcadeRequest(Context context) {
        super(context);
    }

    /**
     * A field whose setter was never called goes into the map as a null value.
     */
    @Override
    protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("name", motorcadeName);
        params.put("pgid", pgid);
        return ApiManager.getApi(context).createMotorcade(params);
    }
}
