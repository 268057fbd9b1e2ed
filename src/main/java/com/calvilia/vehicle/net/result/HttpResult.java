package com.calvilia.vehicle.net.result;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform's reply envelope: {"status":int,"message":string,"data":{...}}. The API clients
 * read only @Expose fields, so each field carries it.
 */
public class HttpResult {

    @Expose
    @SerializedName("status")
    private int status;

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("data")
    private JsonObject data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public JsonObject getData() {
        return data;
    }

    /**
     * data as an org.json object, or null when org.json cannot read it.
     */
    public JSONObject getAsJSONObject() {
        try {
            return new JSONObject(data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Carried as the third part of the request bases' error text.
     */
    @Override
    public String toString() {
        return "{\"status\":" + status + ",\"message\":\"" + message + "\",\"data\":" + data + "}";
    }
}
