/*
 * Sends switch settings for one terminal. The setters store the tid and any of the gps, wifi and
 * light values. onApi builds a single Settings object whose mode map holds only the switches that
 * were set, wraps it in a one-element array and sends it under the "settings" key to
 * terminalSwitch.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class TerminalSwitchRequest extends HttpRequest<HttpResult> {

    private String tid;
    /**
     * -1 marks a switch as unset, so onApi leaves it out of the mode map; a caller cannot send -1
     * itself as a value.
     */
    private int gpsSetting = -1, wifiSetting = -1, lightSetting = -1;

    public TerminalSwitchRequest(Context context) {
        super(context);
    }

    @Override protected HttpResult onApi() throws Exception {
        Settings settings = new Settings();
        settings.tid = tid;
        if(gpsSetting != -1) settings.mode.put("gps", gpsSetting);
        if(wifiSetting != -1) settings.mode.put("wifi", wifiSetting);
        if(lightSetting != -1) settings.mode.put("light", lightSetting);
        Settings[] settingses = new Settings[] {settings};
        HashMap<String, Object> params = new HashMap<>();
        params.put("settings", settingses);
        return ApiService.getApi(context).terminalSwitch(params);
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setWifiSetting(int wifiSetting) {
        this.wifiSetting = wifiSetting;
    }

    public void setGpsSetting(int gpsSetting) {
        this.gpsSetting = gpsSetting;
    }

    public void setLightSetting(int lightSetting) {
        this.lightSetting = lightSetting;
    }

    /**
     * Its Gson names "tid" and "mode" give each array element the shape {tid, mode:{gps, wifi,
     * light}}, holding only the keys that were set.
     */
    private static class Settings {
        @Expose @SerializedName("tid") String tid;
        @Expose @SerializedName("mode") Map<String, Integer> mode = new HashMap<>();
    }
}
