/*
 * Setters fill the fields, and onApi puts the four editable values into one map keyed "remark",
 * "vin", "cnum" and "icon", passing the car id beside it to modifyVehicle.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.HttpResult;

import java.util.HashMap;

/**
 * Changes a vehicle's remark, VIN, plate number and icon. Unset strings are null, and Gson leaves
 * them out of the body.
 */
public class ModifyVehicleRequest extends HttpRequest<HttpResult> {

    /**
     * Names the vehicle to change; it is not part of the body map.
     */
    private String carId;
    /** 备注 */
    private String remark;
    /** 车架号 */
    private String vin;
    /** 车牌号 */
    private String cNum;
    /** vehicle的icon编号 */
    private int icon;

    public ModifyVehicleRequest(Context context) {
        super(context);
    }

    @Override protected HttpResult onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("remark", remark);
        params.put("vin", vin);
        params.put("cnum", cNum);
        // icon is an int, so unlike the strings it is never null: a request without setIcon sends
        // 0.
        params.put("icon", icon);
        return ApiService.getApi(context).modifyVehicle(params, carId);
    }

    public void setCarId(String carId) {
        this.carId = carId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * The only getter here, so a caller can read the remark back after setting it.
     */
    public String getRemark() {
        return remark;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public void setCNum(String cNum) {
        this.cNum = cNum;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
