/*
 * Builds one shared Retrofit HttpApi proxy and hands it out for the app's REST calls. getApi
 * creates the RestAdapter on first use, reading the host from the app manifest's meta-data. Later
 * calls return the same proxy until clean discards the adapter, after which the next getApi
 * rebuilds both. Both methods are synchronized on the class, so the shared static fields are read
 * and replaced under one lock. Request bodies and responses pass through apiConverter, which is
 * backed by a Gson instance that handles only @Expose fields.
 */
package com.calvilia.vehicle.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.calvilia.vehicle.net.result.CheckUpdateResult;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.net.result.TraceInquiryResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Query;
import retrofit.http.QueryMap;

public class ApiManager {
    /**
     * Private constructor; all access goes through the static methods.
     */
    private ApiManager() {

    }

    static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    static final ApiConverter apiConverter = new ApiConverter(gson);

    /**
     * Shared by every caller; a null restAdapter is what tells getApi it must rebuild.
     */
    static RestAdapter restAdapter;
    static HttpApi httpApi;

    /**
     * The Context is used only to reach the package manager when building; while an adapter exists
     * the argument is not read.
     */
    public static synchronized HttpApi getApi(Context context) {
        if (restAdapter == null) {
            String endpoint = "";
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                // The base URL is the manifest meta-data value "calvilia.host" with "/api"
                // appended, e.g. "X" becomes "X/api".
                endpoint = appInfo.metaData.getString("calvilia.host") + "/api";
            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the stack trace is printed and the adapter is still
                // built with endpoint at its initial value.
                e.printStackTrace();
            }
            // LogLevel.NONE keeps Retrofit from logging requests or responses.
            restAdapter = new RestAdapter.Builder()
                    .setEndpoint(endpoint)
                    .setLogLevel(RestAdapter.LogLevel.NONE)
                    .setConverter(apiConverter)
                    .setClient(new ApiClient())
                    .setRequestInterceptor(new ApiInterceptor())
                    .build();
            // The proxy is created once per adapter and cached in httpApi for later calls.
            httpApi = restAdapter.create(HttpApi.class);
        }
        return httpApi;
    }

    /**
     * Only restAdapter is cleared; httpApi still holds the old proxy until the next getApi
     * replaces it, and that call reads the host from the manifest again.
     */
    public static synchronized void clean() {
        restAdapter = null;
    }

    /**
     * Each method returns its value directly instead of taking a Callback, so Retrofit 1 runs the
     * request synchronously on the calling thread. Paths are relative to the endpoint, so "/login"
     * goes to the host followed by /api/login. realTimePosition and realtimePosition both POST the
     * same body type to /realtimeposition. createMotorcade and modifyMotorcade share /group but
     * use POST and PUT. registerCaptcha sends its map as query parameters instead of a body.
     */
    public interface HttpApi {
        //checkuserexists
        @POST("/checkuserexists")
        HttpResult checkAccount(@Body HashMap<String, Object> entity);

        //smscaptcha
        @POST("/smscaptcha")
        HttpResult sendMsg(@Body HashMap<String, Object> entity);

        //checksmscaptcha
        @POST("/checksmscaptcha")
        HttpResult checkSmsCaptcha(@Body HashMap<String, Object> entity);

        //checkcaptcha
        @POST("/checkcaptcha")
        HttpResult verificationCaptcha(@Body HashMap<String, Object> entity);

        //GET /api/captcha
        @GET("/captcha")
        Bitmap imageCaptcha();

        //resetpassword
        @POST("/resetpassword")
        HttpResult resetPassword(@Body HashMap<String, Object> entity);

        //POST	/api/terminalmanagement
        @POST("/terminalmanagement")
        HttpResult terminalAdd(@Body Object entity);

        //updatepassword
        @POST("/updatepassword")
        HttpResult modifyPassword(@Body HashMap<String, Object> entity);

        //切换行驶模式 POST /api/changemode
        @POST("/changemode")
        HttpResult changeMode(@Body HashMap<String, Object> entity);

        //车辆搜索  POST /api/search
        @POST("/search")
        HttpResult vehicleSearch(@Body HashMap<String, Object> entity);

        //进入临时应急模式     POST /api/enteremergencymodetime
        @POST("/enteremergencymodetime")
        HttpResult enterTime(@Body HashMap<String, Object> entity);

        //get modify vehicle
        //POST /api/carinfo
        @POST("/carinfo")
        HttpResult modifyVehicle(@Body HashMap<String, Object> entity);

        //POST /api/track
        @POST("/track")
        HttpResult track(@Body HashMap<String, Object> entity);

        //wspush
        @POST("/wspush")
        HttpResult wspush(@Body HashMap<String, Object> entity);

        //POST /api/register
        @POST("/register")
        HttpResult register(@Body HashMap<String, Object> entity);

        //POST /api/login
        @POST("/login")
        HttpResult login(@Body HashMap<String, Object> entity);

        //GET /api/activatmobile
        @GET("/activatmobile")
        HttpResult registerCaptcha(@QueryMap HashMap<String, Object> entity);

        //grouplist
        @POST("/grouplist")
        HttpResult groupList(@Body HashMap<String, Object> entity);

        //group
        @POST("/group")
        HttpResult createMotorcade(@Body HashMap<String, Object> entity);

        //PUT /api/group
        @PUT("/group")
        HttpResult modifyMotorcade(@Body HashMap<String, Object> entity);

        //POST /api/realtimeposition
        @POST("/realtimeposition")
        HttpResult realTimePosition(@Body HashMap<String, Object> entity);

        //POST /api/realtimeposition
        @POST("/realtimeposition")
        HttpResult realtimePosition(@Body HashMap<String, Object> entity);

        //POST /api/addterminal
        @POST("/addterminal")
        HttpResult addTerminal(@Body HashMap<String, Object> entity);

        //GET /api/checkupdate
        @GET("/checkupdate")
        CheckUpdateResult checkUpdate(@Query("category") int category);

        //POST /api/userinfo
        @POST("/userinfo")
        HttpResult modifyUserInfo(@Body HashMap<String, Object> map);

        //GET /api/userinfo
        @GET("/userinfo")
        HttpResult userInfo();

        //GET /api/carinfo
        @GET("/carinfo")
        HttpResult vehicleInfo(@Query("car_id") String car_id);

        //POST /api/uservins
        @POST("/uservins")
        JsonObject updateVin(@Body HashMap<String, Object> map);

        //GET /api/cartree
        @GET("/cartree")
        JsonObject getCarTree();

        /**
         * Unlike most calls here, logout is a GET with no body or parameters.
         */
        @GET("/logout")
        HttpResult logout();

        //POST /api/remotetrack
        @POST("/remotetrack")
        HttpResult remoteTrack(@Body HashMap<String, Object> map);

        //POST /api/corpinfo
        @POST("/corpinfo")
        HttpResult modifyGroup(@Body HashMap<String, Object> map);

        //POST /api/activityroute
        @POST("/activityroute")
        TraceInquiryResult traceInquiry(@Body Object entity);
    }
}
