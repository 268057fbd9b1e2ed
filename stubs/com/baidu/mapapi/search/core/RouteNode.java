// Stand-in for the Baidu map SDK's RouteNode: a point of a planned route (the stand-in route search
// finds no routes, so none is made).
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;

public class RouteNode {

    private LatLng location;

    public LatLng getLocation() {
        return location;
    }
}
