/*
 * Shared constant values: action strings and extra keys for intents and broadcasts, the
 * preferences file name, an external storage path and a user agent string, all fixed when the
 * class loads.
 */
package com.calvilia.vehicle;

import android.os.Build;
import android.os.Environment;

public class Constants {

    public static final String LOG_TAG = "vehicle";

    public static final String MAIN_ACTION_ALERT = "com.calvilia.vehicle.action_alert";

    public static final String MAIN_ACTION_CLEAR_ALERT = "com.calvilia.vehicle.action_clear_alert";

    public static final String APP_DATA = "vehicel_preference";

    public static final String ALERT_ENTITY = "alert_e";
    public static final String VEHICLE_ENTITY = "vehicle_e";

    public static final String MAP_ACTION = "com.calvilia.vehicle.map_action";
    public static final String MAP_VEHICLE_ID = "vehicle_id";
    /**
     * These values are sent under the MAP_ACTION extra of a BROADCAST_COMMON broadcast;
     * Windows.goMainApp sends MAP_ACTION_SEARCH together with the vehicle id under MAP_VEHICLE_ID.
     */
    public static final int MAP_ACTION_SHOW = 0x000FF002;
    public static final int MAP_ACTION_SEARCH = 0x000FF001;
    public static final String BROADCAST_COMMON = "com.calvilia.vehicle.map_common";

    public static final String TERMINAL_UPDATE = "com.calvilia.vehicle.terminal_update";

    public static final String TERMINAL_UPDATE_CHILD = "com.calvilia.vehicle.terminal_update_child";

    public static final String WIFI_UPDATE = "com.calvilia.vehicle.wifi_update";

    public static final String PUSH_SUBSCRIBE = "com.calvilia.vehicle.push_subscribe";
    public static final String SUBSCRIBE_CONTENT = "com.calvilia.vehicle.subscribe_content";

    public static final String PUSH_DATA = "com.calvilia.vehicle.push_data";
    public static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/qjcg/official/";
    /**
     * Built once at class load; on an Android 9 device this reads "API/2.8.0(Android 9;
     * business/2.9.5)", with the last part taken from BuildConfig.VERSION_NAME.
     */
    public static final String USER_AGENT = String.format(
            "API/%1$s(Android %2$s; %3$s/%4$s)", "2.8.0", Build.VERSION.RELEASE, "business",
            BuildConfig.VERSION_NAME);
}
