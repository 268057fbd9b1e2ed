// Stand-in for the Baidu map SDK's MyLocationConfiguration: how the user's own position is shown.
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

    final LocationMode mode;
    final boolean enableDirection;
    final BitmapDescriptor marker;

    public MyLocationConfiguration(LocationMode mode, boolean enableDirection, BitmapDescriptor marker) {
        this.mode = mode;
        this.enableDirection = enableDirection;
        this.marker = marker;
    }

    public enum LocationMode {
        NORMAL
    }
}
