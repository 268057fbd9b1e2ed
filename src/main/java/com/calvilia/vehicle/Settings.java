/*
 * Persists app state in one private SharedPreferences file through static getters and setters,
 * each pairing a key constant with a default value. setSettings must run before any other method,
 * since all of them go through the static settings field. The user's password is stored
 * DES-encrypted and decrypted on read, and every write goes through putValue, which commits
 * synchronously.
 */
package com.calvilia.vehicle;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.utils.DES.DESCoder;

public class Settings {

    /**
     * Null until setSettings is called, so any read or write before that call fails with a
     * NullPointerException.
     */
    private static SharedPreferences settings;

    private static final String DES_KEY = "DES_KEY_PLACEHOLDER";
    private static final String USER_ACCOUNT = "user_account";
    private static final String USER_PASSWORD = "user_password";
    private static final String USER_UID = "user_uid";
    private static final String USER_MOBILE = "user_mobile";
    private static final String USER_NICKNAME = "user_nickname";
    private static final String USER_TYPE = "user_type";
    private static final String USER_SPEED_LIMIT = "speed_limit";

    private static final String PROXY = "proxy";
    private static final String MAP_TRAFFIC = "traffic";
    private static final String MAP_TYPE = "map_type";
    private static final String ZOOM_LEVEL = "level";
    private static final String LAST_VEHICLE_ID = "vehicle_id";
    private static final String CREATE_VEHICLE_ICON = "vehicle_icon";
    private static final String WIFI_DOWNLOAD = "wifi";
    private static final String CURRENT_CITY = "city";
    private static final String VIN_UPDATE_DATE = "vin_update";
    private static final String VIN_PERMISSION = "vin_permission";
    private static final String GUIDE_VERSION_CODE = "guide_code";
    private static final String PRIVACY_POLICY = "privacy_policy";

    public static void setSettings(Context context) {
        settings = context.getSharedPreferences(Constants.APP_DATA, Context.MODE_PRIVATE);
    }

    /**
     * Chooses the typed put from the value's runtime type. Anything that is not a Boolean, Float,
     * Integer or Long is cast to String, so callers pass only those five types. commit() writes to
     * disk before returning, and its result is not checked.
     */
    public static void putValue(String key, Object value) {
        SharedPreferences.Editor editor = settings.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // A null value reaches this branch, and putString with null removes the key, so the
            // next read returns that key's default.
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    public static User getUser() {
        User user = new User();
        user.setAccount(settings.getString(USER_ACCOUNT, ""));
        // Decryption runs only when the stored value is non-empty; a missing key yields an empty
        // password without calling DESCoder.
        if (settings.getString(USER_PASSWORD, "").length() > 0) {
            user.setPassword(DESCoder.decrypt(settings.getString(USER_PASSWORD, ""), DES_KEY));
        } else {
            user.setPassword("");
        }
        user.setUid(settings.getString(USER_UID, ""));
        user.setMobile(settings.getString(USER_MOBILE, ""));
        user.setNickname(settings.getString(USER_NICKNAME, ""));
        // Defaults to type 2, the same default getUserType uses, so both agree when nothing is
        // stored.
        user.setUserType(settings.getInt(USER_TYPE, 2));
        return user;
    }

    /**
     * Each field is committed by its own putValue call, six writes in total. The password is
     * encrypted with DES_KEY so that getUser can reverse it with the same key.
     */
    public static void setUser(User user) {
        putValue(USER_ACCOUNT, user.getAccount());
        putValue(USER_PASSWORD, DESCoder.encrypt(user.getPassword(), DES_KEY));
        putValue(USER_UID, user.getUid());
        putValue(USER_MOBILE, user.getMobile());
        putValue(USER_NICKNAME, user.getNickname());
        putValue(USER_TYPE, user.getUserType());
    }

    public static boolean getProxy() {
        return Settings.settings.getBoolean(PROXY, false);
    }

    public static void setProxy(Boolean proxy) {
        putValue(PROXY, proxy);
    }

    public static int getMapType() {
        return settings.getInt(MAP_TYPE, 2);
    }

    public static void setMapType(int type) {
        putValue(MAP_TYPE, type);
    }

    public static boolean getTraffic() {
        return settings.getBoolean(MAP_TRAFFIC, false);
    }

    public static void setTraffic(boolean traffic) {
        putValue(MAP_TRAFFIC, traffic);
    }

    public static float getZoomLevel() {
        return settings.getFloat(ZOOM_LEVEL, 13.0F);
    }

    public static void setZoomLevel(float zoom) {
        putValue(ZOOM_LEVEL, zoom);
    }

    public static String getVehicleId() {
        // An empty string means no vehicle is stored; Windows.goMainApp tests for it to decide
        // whether to fetch one from the server.
        return settings.getString(LAST_VEHICLE_ID, "");
    }

    public static void setVehicleId(String vehicleId) {
        putValue(LAST_VEHICLE_ID, vehicleId);
    }


    public static int getUserType() {
        return settings.getInt(USER_TYPE, 2);
    }

    public static void setVehicleIcon(int icon) {
        putValue(CREATE_VEHICLE_ICON, icon);
    }

    public static int getVehicleIcon() {
        return settings.getInt(CREATE_VEHICLE_ICON, 1);
    }

    public static void setWiFiDownload(boolean isDownload) {
        putValue(WIFI_DOWNLOAD, isDownload);
    }

    public static boolean getWiFiDownload() {
        return settings.getBoolean(WIFI_DOWNLOAD, false);
    }

    public static String getCurrentCity() {
        return settings.getString(CURRENT_CITY, "");
    }

    public static void setCurrentCity(String city) {
        putValue(CURRENT_CITY, city);
    }

    public static long getVinUpdateDate() {
        return settings.getLong(VIN_UPDATE_DATE, 0);
    }

    public static void setVinUpdateDate(long date) {
        putValue(VIN_UPDATE_DATE, date);
    }

    public static void setVinPermission(boolean permission) {
        putValue(VIN_PERMISSION, permission);
    }

    public static boolean getVinPermission() {
        return settings.getBoolean(VIN_PERMISSION, false);
    }

    public static void setGuideVersionCode(int code) {
        putValue(GUIDE_VERSION_CODE, code);
    }

    public static int getGuideVersionCode () {
        // The default of 0 differs from any positive BuildConfig.VERSION_CODE, so
        // Windows.goMainApp shows the guide on first use and again after each version change.
        return settings.getInt(GUIDE_VERSION_CODE, 0);
    }

    /**
     * The value is a boxed Long. A null argument fails the Long check in putValue, reaches
     * putString(null) and clears the key, after which the getter returns 0.
     */
    public static void setRequestAuthMessageTime(Long value) {
        putValue("requestAuthMessageTime", value);
    }

    public static Long getRequestAuthMessageTime() {
        return settings.getLong("requestAuthMessageTime", 0L);
    }

    public static boolean getIsAgreePrivacyPolicy() {
        return settings.getBoolean(PRIVACY_POLICY, false);
    }

    public static void setIsAgreePrivacyPolicy(boolean isAgree) {
        putValue(PRIVACY_POLICY, isAgree);
    }

}
