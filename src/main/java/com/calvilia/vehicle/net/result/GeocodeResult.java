package com.calvilia.vehicle.net.result;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reverse geocoding reply of the map web API: {"status":0,"result":{"formatted_address":...,
 * "sematic_description":...}} (the service spells the second key this way).
 */
public class GeocodeResult {

    @Expose
    @SerializedName("result")
    private Address address;

    public Address getAddress() {
        return address;
    }

    public static class Address {
        /** 结构化地址 */
        @Expose
        @SerializedName("formatted_address")
        private String formattedAddress;
        /** 相对于附近地标的描述 */
        @Expose
        @SerializedName("sematic_description")
        private String semanticDescription;

        /**
         * The address followed by the landmark description, e.g. "某市某区某路1号，某大厦附近20米".
         */
        public String getDescription() {
            if (semanticDescription == null || semanticDescription.length() == 0) {
                return formattedAddress;
            }
            return formattedAddress + "，" + semanticDescription;
        }
    }
}
