// Stand-in for the Baidu map SDK's PolylineOptions: collects a line's settings for addOverlay.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions extends OverlayOptions {

    private List<LatLng> points;
    private int width = 5;
    private int color = 0xff000000;
    private List<Integer> colors;
    private int zIndex;
    private boolean visible = true;

    public PolylineOptions() {
    }

    /**
     * Accepts any non-null list, unlike the SDK, which throws IllegalArgumentException for a list
     * of fewer than two points.
     */
    public PolylineOptions points(List<LatLng> points) {
        this.points = new ArrayList<LatLng>(points);
        return this;
    }

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    /** One colour per point. */
    public PolylineOptions colorsValues(List<Integer> colors) {
        this.colors = new ArrayList<Integer>(colors);
        return this;
    }

    public PolylineOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public PolylineOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    @Override
    Overlay createOverlay() {
        Polyline polyline = new Polyline();
        polyline.points = points;
        polyline.width = width;
        polyline.color = color;
        polyline.colors = colors;
        polyline.zIndex = zIndex;
        polyline.visible = visible;
        return polyline;
    }
}
