// Stand-in for the Baidu map SDK's DrivingRouteLine: one planned driving route and its steps; the
// stand-in route search makes the straight line from one node to the other, as one step.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DrivingRouteLine {

    private List<DrivingStep> steps;
    private RouteNode starting;
    private RouteNode terminal;

    DrivingRouteLine(LatLng from, LatLng to) {
        starting = RouteNode.location(from);
        terminal = RouteNode.location(to);
        DrivingStep step = new DrivingStep();
        step.entrance = starting;
        step.exit = terminal;
        double dx = (to.longitude - from.longitude) * Math.cos(Math.toRadians(from.latitude));
        step.direction = (int) Math.round((Math.toDegrees(Math.atan2(dx, to.latitude - from.latitude)) + 360) % 360);
        step.wayPoints = Arrays.asList(from, to);
        steps = Collections.singletonList(step);
    }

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
