package com.baidu.mapapi.map;

import android.view.View;

import java.util.List;

/**
 * Test helper: the stand-in map takes no touches, so tests hand taps to the listeners a screen
 * gave BaiduMap, and read what it keeps (overlays, the shown info window), through MapProbe.
 */
public class MapTaps {

    /** The marker on the map that carries the title, or null. */
    public static Marker marker(BaiduMap map, String title) {
        for (Overlay o : map.overlays) {
            if (o instanceof Marker && java.util.Objects.equals(title, ((Marker) o).title)) return (Marker) o;
        }
        return null;
    }

    public static List<Polyline> lines(BaiduMap map) {
        return MapProbe.overlays(map, Polyline.class);
    }

    public static List<Integer> colors(Polyline line) {
        return line.colors;
    }

    public static boolean tapMarker(BaiduMap map, Marker marker) {
        return MapProbe.markerListener(map).onMarkerClick(marker);
    }

    public static void tapMap(BaiduMap map, double lat, double lng) {
        MapProbe.mapListener(map).onMapClick(new com.baidu.mapapi.model.LatLng(lat, lng));
    }

    /** The view of the info window shown, or null when none is. */
    public static View infoWindow(BaiduMap map) {
        InfoWindow w = MapProbe.infoWindow(map);
        return w == null ? null : w.view != null ? w.view : w.bitmap.view;
    }

    public static void tapInfoWindow(BaiduMap map) {
        (MapProbe.infoWindow(map)).listener.onInfoWindowClick();
    }
}
