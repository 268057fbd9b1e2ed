// Stand-in for the Baidu location SDK's LocationClientOption: how LocationClient reports.
package com.baidu.location;

public class LocationClientOption {

    boolean openGps;
    String coorType;
    String prodName;
    int scanSpan;

    public LocationClientOption() {
    }

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    /** "bd09ll" gives Baidu BD-09 degrees; any other type gets the device's WGS-84 as it is. */
    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setProdName(String prodName) {
        this.prodName = prodName;
    }

    /** Milliseconds between reports; under 1000 reports once per start. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
