/*
 * Gson fills the inherited envelope fields and the "res" list in one pass, building one Terminal
 * per entry. Only @Expose fields are read, so each Terminal's longitude and latitude stay 0 until
 * code that converts rawX and rawY sets them, as is done for TraceInquiryResult's points. Every
 * field also has a setter, so a caller can patch a parsed Terminal or build one by hand.
 */
package com.calvilia.vehicle.net.result;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 车辆信息轮询结果
 */
public class VehicleInquiryResult extends HttpResult {

    /**
     * Filled from the JSON "res" array, one Terminal per entry. It is null if the key is absent.
     */
    @Expose
    @SerializedName("res")
    private List<Terminal> terminals;

    /**
     * Returns the stored list itself, so changes to it show in this result.
     */
    public List<Terminal> getTerminals() {
        return terminals;
    }

    /**
     * Replaces the parsed list; the given list object is stored as is.
     */
    public void setTerminals(List<Terminal> terminals) {
        this.terminals = terminals;
    }

    /**
     * Snapshot of one terminal as returned by the inquiry. JSON keys differ from some field names,
     * so check SerializedName when renaming.
     */
    public static class Terminal {
        /**
         * A missing key leaves tid null, since Gson sets only the fields whose keys appear.
         */
        @Expose
        @SerializedName("tid")
        private String tid;
        /**
         * The JSON "longitude" value is read into this long, not into the double longitude field
         * below.
         */
        @Expose
        @SerializedName("longitude")
        private long rawX;
        /**
         * The JSON "latitude" value is read into this long, not into the double latitude field.
         */
        @Expose
        @SerializedName("latitude")
        private long rawY;

        /**
         * Has neither Expose nor SerializedName, unlike the JSON-mapped fields. Starts at 0 until
         * setLongitude or setLatitude is called.
         */
        private double longitude = 0;
        /**
         * Like longitude, this is set only by setLatitude and never by parsing.
         */
        private double latitude = 0;

        @Expose
        @SerializedName("address")
        private String address;
        /**
         * Mapped from the JSON key "alert_time", not "locate_time".
         */
        @Expose
        @SerializedName("alert_time")
        private long locateTime;
        /**
         * An int read from "locate_error"; 0 when the key is absent.
         */
        @Expose
        @SerializedName("locate_error")
        private int locateError;

        /**
         * speed, altitude and degree are floats, so fractional JSON numbers keep their fractions;
         * each is 0 when its key is missing.
         */
        @Expose
        @SerializedName("speed")
        private float speed;
        @Expose
        @SerializedName("altitude")
        private float altitude;
        @Expose
        @SerializedName("degree")
        private float degree;

        /**
         * terminalIcon and pbat are plain ints taken as sent; no range is checked here.
         */
        @Expose
        @SerializedName("terminal_icon")
        private int terminalIcon;
        @Expose
        @SerializedName("pbat")
        private int pbat;

        /**
         * The lock, charge and temperature values below are ints copied from the reply without
         * checks; their meaning is left to the code that reads them.
         */
        @Expose
        @SerializedName("acc_lock")
        private int accLock;
        @Expose
        @SerializedName("engine_lock")
        private int engineLock;
        @Expose
        @SerializedName("charge_status")
        private int chargeStatus;
        @Expose
        @SerializedName("temperature")
        private int temperature;

        /**
         * alias and sn are strings that stay null when their keys are missing.
         */
        @Expose
        @SerializedName("alias")
        private String alias;
        @Expose
        @SerializedName("sn")
        private String sn;
        /**
         * Read as an int from "terminal_status", with no mapping to named states.
         */
        @Expose
        @SerializedName("terminal_status")
        private int terminalStatus;
        /**
         * Mapped from "ter_unread".
         */
        @Expose
        @SerializedName("ter_unread")
        private int terUnread;
        /**
         * Kept as a String exactly as the server sends it.
         */
        @Expose
        @SerializedName("soft_version")
        private String softVersion;

        public String getTid() {
            return tid;
        }

        public void setTid(String tid) {
            this.tid = tid;
        }

        /**
         * Returns the whole-number value read from "longitude", before any conversion.
         */
        public long getRawX() {
            return rawX;
        }

        /**
         * Setting a raw value does not update longitude or latitude; those change only through
         * their own setters.
         */
        public void setRawX(long rawX) {
            this.rawX = rawX;
        }

        public long getRawY() {
            return rawY;
        }

        public void setRawY(long rawY) {
            this.rawY = rawY;
        }

        /**
         * Returns 0 until setLongitude runs; the parsed JSON value is available only through
         * getRawX.
         */
        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        /**
         * Likewise 0 until setLatitude runs; getRawY holds the parsed value.
         */
        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        /**
         * Returns the "alert_time" value as a long.
         */
        public long getLocateTime() {
            return locateTime;
        }

        public void setLocateTime(long locateTime) {
            this.locateTime = locateTime;
        }

        public int getLocateError() {
            return locateError;
        }

        public void setLocateError(int locateError) {
            this.locateError = locateError;
        }

        public float getSpeed() {
            return speed;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
        }

        public float getAltitude() {
            return altitude;
        }

        public void setAltitude(float altitude) {
            this.altitude = altitude;
        }

        public float getDegree() {
            return degree;
        }

        public void setDegree(float degree) {
            this.degree = degree;
        }

        public int getTerminalIcon() {
            return terminalIcon;
        }

        public void setTerminalIcon(int terminalIcon) {
            this.terminalIcon = terminalIcon;
        }

        public int getPbat() {
            return pbat;
        }

        public void setPbat(int pbat) {
            this.pbat = pbat;
        }

        public int getAccLock() {
            return accLock;
        }

        public void setAccLock(int accLock) {
            this.accLock = accLock;
        }

        public int getEngineLock() {
            return engineLock;
        }

        public void setEngineLock(int engineLock) {
            this.engineLock = engineLock;
        }

        public int getChargeStatus() {
            return chargeStatus;
        }

        public void setChargeStatus(int chargeStatus) {
            this.chargeStatus = chargeStatus;
        }

        public int getTemperature() {
            return temperature;
        }

        public void setTemperature(int temperature) {
            this.temperature = temperature;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public int getTerminalStatus() {
            return terminalStatus;
        }

        public void setTerminalStatus(int terminalStatus) {
            this.terminalStatus = terminalStatus;
        }

        /**
         * Returns the int parsed from "ter_unread", or 0 if it was missing.
         */
        public int getTerUnread() {
            return terUnread;
        }

        public void setTerUnread(int terUnread) {
            this.terUnread = terUnread;
        }

        /**
         * Returns the version text exactly as parsed, or null when absent.
         */
        public String getSoftVersion() {
            return softVersion;
        }

        /**
         * Overwrites the parsed version with any string, null included.
         */
        public void setSoftVersion(String softVersion) {
            this.softVersion = softVersion;
        }

    }

}
