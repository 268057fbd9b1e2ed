package com.baidu.mapapi.map;

import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the stand-in map takes no touches, so tests hand taps to the listeners a screen
 * gave BaiduMap, and read what it keeps (overlays, the shown info window).
 */
public class MapTaps {

    private static Object field(BaiduMap map, String name) {
        try {
            Field f = BaiduMap.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(map);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The marker on the map that carries the title, or null. */
    public static Marker marker(BaiduMap map, String title) {
        for (Overlay o : map.overlays) {
            if (o instanceof Marker && java.util.Objects.equals(title, ((Marker) o).title)) return (Marker) o;
        }
        return null;
    }

    public static List<Polyline> lines(BaiduMap map) {
        List<Polyline> lines = new ArrayList<>();
        for (Overlay o : map.overlays) {
            if (o instanceof Polyline) lines.add((Polyline) o);
        }
        return lines;
    }

    public static List<Integer> colors(Polyline line) {
        return line.colors;
    }

    public static boolean tapMarker(BaiduMap map, Marker marker) {
        return ((BaiduMap.OnMarkerClickListener) field(map, "markerClickListener")).onMarkerClick(marker);
    }

    public static void tapMap(BaiduMap map, double lat, double lng) {
        ((BaiduMap.OnMapClickListener) field(map, "mapClickListener")).onMapClick(new com.baidu.mapapi.model.LatLng(lat, lng));
    }

    /** The view of the info window shown, or null when none is. */
    public static View infoWindow(BaiduMap map) {
        InfoWindow w = (InfoWindow) field(map, "infoWindow");
        return w == null ? null : w.view != null ? w.view : w.bitmap.view;
    }

    public static void tapInfoWindow(BaiduMap map) {
        ((InfoWindow) field(map, "infoWindow")).listener.onInfoWindowClick();
    }
}
