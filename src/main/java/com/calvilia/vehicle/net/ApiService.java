/*
 * Builds Retrofit clients for the app's own server and declares its endpoints as a blocking
 * interface. getApi(Context) builds one adapter and proxy lazily and caches them until clean() is
 * called, while getApi(String) builds a new client for any endpoint on each call. Both share one
 * converter whose Gson is set to ignore fields lacking @Expose, so result classes are filled only
 * through annotated fields. The return type of each interface method picks the conversion path in
 * ApiConverter.
 */
package com.calvilia.vehicle.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.calvilia.vehicle.Constants;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.net.result.TraceInquiryResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

public class ApiService {
    private ApiService() {
    }

    /**
     * The cache check in getApi(Context) keys on this field, not on httpApi.
     */
    static RestAdapter restAdapter;
    static final Gson gson = new GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .create();
    static final ApiConverter apiConverter = new ApiConverter(gson);
    static HttpApi httpApi;

    /**
     * Builds the shared client once, from the "calvilia.host" manifest meta-data plus "/api", and
     * returns the cached proxy until clean() is called. Synchronized, so concurrent first calls
     * build it only once.
     */
    public static synchronized HttpApi getApi(Context context) {
        if (restAdapter == null) {
            // If the package lookup throws, the endpoint stays empty and the adapter is still
            // built with it.
            String endpoint = "";
            try {
                endpoint = (context.getPackageManager().getApplicationInfo(context
                        .getPackageName(), PackageManager.GET_META_DATA).metaData
                        .getString("calvilia.host")) + "/api";
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // This client sends only a User-Agent header; the Accept-Encoding header from
            // ApiInterceptor is not added on this path.
            RequestInterceptor requestInterceptor = new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    request.addHeader("User-Agent", Constants.USER_AGENT);
                }
            };

            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpoint).setLogLevel(RestAdapter.LogLevel.NONE)
                    .setConverter(apiConverter)
                    .setClient(new ApiClient())
                    .setRequestInterceptor(requestInterceptor)
                    .build();
            httpApi = restAdapter.create(HttpApi.class);
        }
        return httpApi;
    }

    /**
     * Nothing is cached here: each call makes a new adapter and proxy, and the context-based cache
     * is left untouched.
     */
    public static synchronized HttpApi getApi(String endpoint) {
        return new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .setConverter(apiConverter)
                .setClient(new ApiClient())
                .setRequestInterceptor(new ApiInterceptor())
                .build()
                .create(HttpApi.class);
    }

    /**
     * Only the adapter is cleared; httpApi keeps the old proxy until the next getApi(Context) sees
     * the null adapter and replaces both.
     */
    public static synchronized void clean() {
        restAdapter = null;
    }

    /**
     * Each method is a blocking HTTP call. HttpResult and TraceInquiryResult are bound by Gson,
     * Bitmap is decoded by ApiConverter, and JsonObject comes back as a parsed tree that
     * HttpRequest checks for "status" and "message".
     */
    public interface HttpApi {
        @POST("/v2.8/authentication")
        HttpResult login(@Body HashMap<String, Object> params);

        @DELETE("/v2.8/authentication")
        HttpResult logout();

        @GET("/v2.8/users/current")
        HttpResult getUserInfo();

        @POST("/resetpassword")
        HttpResult resetPassword(@Body HashMap<String, Object> params);

        @POST("/v2.8/captcha/sms")
        HttpResult getSms(@Body HashMap<String, Object> params);

        @POST("/v2.8/captcha/sms/validation")
        HttpResult checkSmsCaptcha(@Body HashMap<String, Object> params);

        @POST("/updatepassword")
        HttpResult modifyPassword(@Body HashMap<String, Object> params);

        @POST("/checkuserexists")
        HttpResult checkAccount(@Body HashMap<String, Object> params);

        @POST("/addterminal")
        HttpResult addTerminal(@Body HashMap<String, Object> params);

        /**
         * The reply bytes are decoded as an image by ApiConverter rather than parsed as JSON.
         */
        @GET("/v2.8/captcha/image")
        Bitmap getImageCaptcha();

        @POST("/v2.8/captcha/image/validation")
        HttpResult checkImageCaptcha(@Body HashMap<String, Object> params);

        @POST("/userinfo")
        HttpResult modifyUserInfo(@Body HashMap<String, Object> params);

        @POST("/v2.8/grouplist")
        HttpResult groupList(@Body HashMap<String, Object> params);

        @POST("/corpinfo")
        HttpResult modifyGroup(@Body HashMap<String, Object> params);

        /**
         * tid is put into the path, URL-encoded, and the map is sent as the JSON body.
         */
        @PUT("/v2.8/terminals/{tid}/setting/fuel")
        HttpResult fuelAction(@Path("tid") String tid, @Body HashMap<String, Object> params);

        @GET("/v2.8/analytics")
        HttpResult getStatisticsList();

        @POST("/remotetrack")
        HttpResult remoteTrack(@Body HashMap<String, Object> params);

        @POST("/v2.8/analytics_filtrate")
        HttpResult getStatisticsMotorcade(@Body HashMap<String, Object> params);

        @GET("/v2.8/announcement/release")
        HttpResult getWarning();

        @POST("/v2.8/switch_setting")
        HttpResult terminalSwitch(@Body HashMap<String, Object> params);

        @PUT("/v2.8/terminals/{tid}/mode")
        HttpResult changeMode(@Body HashMap<String, Object> params, @Path("tid") String tid);

        @POST("/v2.8/captcha/sms/validation/fuel_cut")
        HttpResult checkFuelMessage(@Body HashMap<String, Object> params);

        @PUT("/group")
        HttpResult modifyMotorcade(@Body HashMap<String, Object> params);

        @POST("/group")
        HttpResult createMotorcade(@Body HashMap<String, Object> params);

        /**
         * id is "" for the default vehicle or "/" + the vehicle's id; encode = false keeps the
         * slash, giving /v2.8/vehicles/<id>.
         */
        @GET("/v2.8/vehicles{car_id}")
        HttpResult getVehicle(@Path(value = "car_id", encode = false) String id);

        @PUT("/v2.8/vehicles/{car_id}")
        HttpResult modifyVehicle(@Body HashMap<String, Object> params,
                                 @Path("car_id") String car_id);

        /**
         * Each map entry becomes a query parameter, and car_id is put into the path encoded.
         */
        @GET("/v2.8/vehicles/{car_id}/track")
        HttpResult track(@QueryMap HashMap<String, Object> map, @Path("car_id") String carId);

        @POST("/enteremergencymodetime")
        HttpResult enterTime(@Body HashMap<String, Object> params);

        @POST("/v2.8/search/vehicles_with_details")
        HttpResult vehicleSearch(@Body HashMap<String, Object> params);

        @POST("/v2.8/wspush")
        HttpResult wspush(@Body HashMap<String, Object> params);

        @POST("/activityroute")
        TraceInquiryResult traceInquiry(@Body Object params);

        /**
         * The reply is parsed as a JSON tree rather than bound to a result class.
         */
        @POST("/uservins")
        JsonObject updateVin(@Body HashMap<String, Object> params);

        @GET("/v2.8/terminals/communicate_time")
        JsonObject getCommunicateTime(@QueryMap HashMap<String, Object> params);

        /**
         * type is sent as the "type" query parameter.
         */
        @GET("/apk/release")
        JsonObject checkUpdate(@Query("type") Integer type);

        @POST("/v2.8/vehicles/live_positions")
        JsonObject realtimePosition(@Body HashMap<String, Object> params);

        @POST("/v2.8/warnings")
        JsonObject warningSearch(@Body HashMap<String, Object> params);

        @GET("/v2.8/wifi_nearby/{tid}")
        JsonObject getWifiNearby(@Path("tid") String tid);
    }
}
