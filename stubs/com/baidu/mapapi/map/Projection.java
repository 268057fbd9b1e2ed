// Stand-in for the Baidu map SDK's Projection: places a point on the map view by Web Mercator
// around the current map centre and zoom (256 px world at zoom 0; tilt and rotation ignored).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public class Projection {

    private final MapStatus status;
    private final int width;
    private final int height;

    Projection(MapStatus status, int width, int height) {
        this.status = status;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng point) {
        double x = width / 2.0 + worldX(point.longitude, status.zoom) - worldX(status.target.longitude, status.zoom);
        double y = height / 2.0 + worldY(point.latitude, status.zoom) - worldY(status.target.latitude, status.zoom);
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    static double worldX(double longitude, double zoom) {
        return (longitude + 180) / 360 * 256 * Math.pow(2, zoom);
    }

    static double worldY(double latitude, double zoom) {
        double rad = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * 256 * Math.pow(2, zoom);
    }
}
