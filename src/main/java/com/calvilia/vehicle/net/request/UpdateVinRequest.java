/*
 * Keeps the local VIN table in step with the server. updateVin reads the last saved update date
 * from Settings, turns off the progress dialog and runs the request asynchronously with the shared
 * callback, and onApi sends that date to updateVin. On success a background thread replaces the
 * whole table when the server returns any VINs, grants the VIN permission and saves the server's
 * newest_time as the next date. An empty list revokes the permission only while no update date has
 * been saved.
 */
package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.db.VinDao;
import com.calvilia.vehicle.net.ApiService;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.HttpRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;

public class UpdateVinRequest extends HttpRequest<JsonObject> {

    private Context context;
    private long date;

    public UpdateVinRequest(Context context) {
        super(context);
        this.context = context;
    }

    @Override protected JsonObject onApi() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("date", date);
        return ApiService.getApi(context).updateVin(params);
    }

    public void updateVin() {
        date = Settings.getVinUpdateDate();
        callback.setShowProgressDialog(false);
        asyncExecute(callback);
    }

    final HttpCallback<JsonObject> callback = new HttpCallback<JsonObject>(super.context) {
        @Override public void onSuccess(final JsonObject result) {
            new Thread() {
                @Override public void run() {
                    JsonObject data = result.getAsJsonObject("data");
                    JsonArray array = data.getAsJsonArray("vins");
                    VinDao vinDao = new VinDao(UpdateVinRequest.this.context);
                    // deleteAll runs before add, so rows from earlier syncs do not stay alongside
                    // the newly downloaded VINs.
                    if(array.size() > 0) {
                        vinDao.deleteAll();
                        vinDao.add(array);
                        Settings.setVinPermission(true);
                        long newestDate = data.get("newest_time").getAsLong();
                        Settings.setVinUpdateDate(newestDate);
                    } else {
                        // Once a date has been saved, an empty reply leaves the earlier permission
                        // and VIN rows as they were.
                        if(Settings.getVinUpdateDate() == 0) {
                            Settings.setVinPermission(false);
                        }
                    }
                }
            }.start();
        }
    };
}
