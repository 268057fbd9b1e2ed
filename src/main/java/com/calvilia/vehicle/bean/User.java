/*
 * Holds the signed-in user's account data per instance. The static permission flags and speedLimit
 * are shared across the whole process and are set apart from any instance. The account strings
 * start empty rather than null, so readers can use them without a null check.
 */
package com.calvilia.vehicle.bean;

/**
 * The signed-in user. The account fields are stored by Settings; the permissions and the speed
 * limit come with each login and are held for the running process only.
 */
public class User {

    /**
     * Static, so every screen reads the same values. They stay false, and speedLimit stays 0,
     * until something sets them, which means every authority check fails before that.
     */
    public static boolean hasReplayAuthority;
    public static boolean hasTraceAuthority;
    public static boolean hasAlertAuthority;
    public static boolean hasUrgencyAuthority;
    public static boolean hasGPSAuthority;
    public static boolean hasWifiAuthority;
    public static boolean hasShowTerminalAuthority;
    public static boolean hasShowLocationTypeAuthority;
    public static boolean isShowName;
    public static int speedLimit;

    private String account = "";
    private String password = "";
    private String uid = "";
    private String mobile = "";
    private String nickname = "";
    /**
     * userType is 2 unless setUserType changes it.
     */
    private int userType = 2;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }
}
