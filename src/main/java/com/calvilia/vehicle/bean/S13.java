/*
 * Plain serializable record of one location report: device and car ids, raw and c-prefixed
 * coordinates as doubles, a timestamp, an address and fix details such as speed, degree, altitude
 * and cell identifiers.
 */
package com.calvilia.vehicle.bean;

import java.io.Serializable;

public class S13 implements Serializable {

    private static final long serialVersionUID = 1L;

    public String tid;
    public String t_type;
    public String car_id;
    public int type;
    public int category;
    public double latitude;
    public double longitude;
    public double clatitude;
    public double clongitude;
    public long timestamp;
    public String address;
    public int locate_type;
    public int degree;
    public int altitude;
    public int speed;
    public int snr;
    public int mcc;
    public int mnc;
    public int cell_id;
    public int locate_error;
}
