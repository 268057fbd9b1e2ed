package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: what the stand-in map keeps (overlays, info window, listeners, settings), read as a
 * person would see it, and the listeners a screen gave the map, to hand them a tap.
 */
public class MapProbe {

    public static <T extends Overlay> List<T> overlays(BaiduMap map, Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Overlay o : map.overlays) {
            if (type.isInstance(o)) list.add(type.cast(o));
        }
        return list;
    }

    public static LatLng position(Marker marker) {
        return marker.position;
    }

    /** The drawable resource a marker shows. */
    public static int icon(Marker marker) {
        return marker.icon.resourceId;
    }

    public static boolean visible(Overlay overlay) {
        return overlay.visible && overlay.map != null;
    }

    public static List<LatLng> points(Polyline line) {
        return line.points;
    }

    public static InfoWindow infoWindow(BaiduMap map) {
        return (InfoWindow) get(map, "infoWindow");
    }

    public static View view(InfoWindow window) {
        return window.view;
    }

    public static BaiduMap.OnMarkerClickListener markerListener(BaiduMap map) {
        return (BaiduMap.OnMarkerClickListener) get(map, "markerClickListener");
    }

    public static BaiduMap.OnMapClickListener mapListener(BaiduMap map) {
        return (BaiduMap.OnMapClickListener) get(map, "mapClickListener");
    }

    public static boolean traffic(BaiduMap map) {
        return (Boolean) get(map, "trafficEnabled");
    }

    /** Where the my-location layer shows the device, or null. */
    public static LatLng myLocation(BaiduMap map) {
        MyLocationData data = (MyLocationData) get(map, "myLocationData");
        return data == null ? null : new LatLng(data.latitude, data.longitude);
    }

    static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
