/*
 * Adds a terminal by sending one parameter map to the API's addTerminal method. The setters
 * collect the group id, activation code, VIN, cnum, icon number and forced flag, and onApi copies
 * each of them into the map.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

public class TerminalAddRequest extends HttpRequest<HttpResult> {

    /** 车组*/
    private String motorcadeId;
    /** 激活码 */
    private String activateCode;
    /** 车架号 */
    private String vin;
    /** 车牌号 */
    private String cnum;
    /** vehicle的icon编号 */
    private int icon;
    /** 终端已绑定其他车辆时(1510)是否强制添加 */
    private int forced;

    public TerminalAddRequest(Context context) {
        super(context);
    }

    @Override protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        // The motorcadeId field goes out under the key "group_id"; each other key matches its
        // field name.
        params.put("group_id", motorcadeId);
        params.put("activate_code", activateCode);
        params.put("vin", vin);
        params.put("cnum", cnum);
        // icon and forced are ints, so both are always present in the map and go out as 0 when
        // their setters were never called.
        params.put("icon", icon);
        params.put("forced", forced);
        return ApiService.getApi(context).addTerminal(params);
    }

    public void setMotorcadeId(String motorcadeId) {
        this.motorcadeId = motorcadeId;
    }

    public void setActivateCode(String activateCode) {
        this.activateCode = activateCode;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public void setCnum(String cnum) {
        this.cnum = cnum;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setForced(int forced) {
        this.forced = forced;
    }
}
