/*
 * Sends a remote-track call for one terminal. The setters store the terminal id and GPS status,
 * and onApi puts them in a parameter map under "tid" and "gps_status" and hands it to the API's
 * remoteTrack method.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

public class RemoteTrackRequest extends HttpRequest<HttpResult> {

    private String terminalId;
    private int gpsStatus;

    public RemoteTrackRequest(Context context) {
        super(context);
    }

    @Override protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("tid", terminalId);
        // gpsStatus is an int, so it is sent as 0 when setGpsStatus was never called.
        params.put("gps_status", gpsStatus);
        return ApiService.getApi(context).remoteTrack(params);
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public void setGpsStatus(int gpsStatus) {
        this.gpsStatus = gpsStatus;
    }
}
