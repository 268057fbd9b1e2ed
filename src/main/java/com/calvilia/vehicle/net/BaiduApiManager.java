/*
 * Provides one reverse-geocoding client, built when the class is loaded and shared by every caller
 * through getApi(). The endpoint comes from the "calvilia.geocoder" system property and defaults
 * to the Baidu map API host. Requests carry the compression header from ApiInterceptor, and
 * replies go through the same Gson-based converter as the app's own API.
 */
package com.calvilia.vehicle.net;

import com.calvilia.vehicle.net.result.GeocodeResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

public class BaiduApiManager {
    private BaiduApiManager() {
    }

    static final Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();
    static final ApiConverter apiConverter = new ApiConverter(gson);
    /**
     * The system property is read once, at class initialization, so setting it later has no effect
     * on this client.
     */
    static final RestAdapter restAdapter = new RestAdapter.Builder()
            .setEndpoint(System.getProperty("calvilia.geocoder", "https://api.map.baidu.com"))
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .setConverter(apiConverter)
            .setClient(new ApiClient())
            .setRequestInterceptor(new ApiInterceptor())
            .build();
    static final BaiduApi baiduApi = restAdapter.create(BaiduApi.class);

    public static BaiduApi getApi() {
        return baiduApi;
    }

    public interface BaiduApi {
        @GET("/geocoder/v2/")
        GeocodeResult geocode(@Query("ak") String ak,
                              @Query("location") String location,
                              @Query("output") String output,
                              @Query("pois") int needPois);
    }
}
