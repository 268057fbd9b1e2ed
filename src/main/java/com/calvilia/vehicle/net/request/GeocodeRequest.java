package com.calvilia.vehicle.net.request;

import android.content.Context;

import com.baidu.mapapi.model.LatLng;
import com.calvilia.vehicle.net.BaiduApiManager;
import com.calvilia.vehicle.net.HttpRequest;
import com.calvilia.vehicle.net.result.GeocodeResult;

/**
 * Turns a map point (already in the map's coordinates) into an address description.
 */
public class GeocodeRequest extends HttpRequest<GeocodeResult> {

    /** No key for the geocoder is configured, so an empty one is sent. */
    private static final String AK = "";

    private double latitude;
    private double longitude;

    public GeocodeRequest(Context context) {
        super(context);
    }

    @Override protected GeocodeResult onApi() throws Exception {
        // location is "latitude,longitude"; no list of nearby places is asked for.
        return BaiduApiManager.getApi().geocode(AK, latitude + "," + longitude, "json", 0);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatLng(LatLng latLng) {
        this.latitude = latLng.latitude;
        this.longitude = latLng.longitude;
    }
}
