// Stand-in for the Baidu map SDK's DrivingRouteLine: one planned driving route and its steps (the
// stand-in route search finds no routes, so none is made).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteNode;

import java.util.List;

public class DrivingRouteLine {

    private List<DrivingStep> steps;
    private RouteNode starting;
    private RouteNode terminal;

    public List<DrivingStep> getAllStep() {
        return steps;
    }

    public RouteNode getStarting() {
        return starting;
    }

    public RouteNode getTerminal() {
        return terminal;
    }

    public static class DrivingStep {
        private RouteNode entrance;
        private RouteNode exit;
        private int direction;
        private List<LatLng> wayPoints;

        public RouteNode getEntrance() {
            return entrance;
        }

        public RouteNode getExit() {
            return exit;
        }

        /** Heading at the entrance, clockwise degrees. */
        public int getDirection() {
            return direction;
        }

        public List<LatLng> getWayPoints() {
            return wayPoints;
        }
    }
}
