// Stand-in for the Baidu map SDK's Polyline: a line through points; kept in memory.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline extends Overlay {

    List<LatLng> points;
    int width;
    int color;
    List<Integer> colors;

    Polyline() {
    }

    public void setPoints(List<LatLng> points) {
        // A copy, since callers pass subList views of lists they keep changing.
        this.points = new ArrayList<LatLng>(points);
    }
}
