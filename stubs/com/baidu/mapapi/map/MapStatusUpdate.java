// Stand-in for the Baidu map SDK's MapStatusUpdate: one change of the map status, applied at once
// by BaiduMap.animateMapStatus (no animation).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {

    MapStatus status;
    LatLng target;
    float zoom = Float.NaN;
    LatLngBounds bounds;

    MapStatusUpdate() {
    }

    /** The status after this update, on a map view of the given size in pixels. */
    MapStatus applyTo(MapStatus current, int width, int height) {
        if (status != null) {
            return status;
        }
        LatLng newTarget = target != null ? target : current.target;
        float newZoom = Float.isNaN(zoom) ? current.zoom : zoom;
        if (bounds != null && bounds.northeast != null) {
            LatLng ne = bounds.northeast, sw = bounds.southwest;
            newTarget = new LatLng((ne.latitude + sw.latitude) / 2, (ne.longitude + sw.longitude) / 2);
            // The largest zoom at which the box still fits the view; a view not laid out yet keeps
            // the zoom.
            if (width > 0 && height > 0) {
                double spanX = Projection.worldX(ne.longitude, 0) - Projection.worldX(sw.longitude, 0);
                double spanY = Projection.worldY(sw.latitude, 0) - Projection.worldY(ne.latitude, 0);
                newZoom = (float) (Math.log(Math.min(width / spanX, height / spanY)) / Math.log(2));
            }
        }
        return new MapStatus(newTarget, Math.max(BaiduMap.MIN_ZOOM, Math.min(BaiduMap.MAX_ZOOM, newZoom)),
                current.overlook);
    }
}
