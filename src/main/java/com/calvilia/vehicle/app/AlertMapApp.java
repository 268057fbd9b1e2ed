/*
 * Shows one alert from the intent on a Baidu map with an info bubble. init zooms to the saved
 * level, places a marker whose icon depends on w_type, centers the map on it, and registers the
 * click listeners. showInfoWindow asks for the alert's address by reverse geocoding. When that
 * request ends, it builds a TraceInfo view and shows it as an InfoWindow above the marker. Tapping
 * the map hides the window and tapping a marker shows it again; onDestroy saves the zoom level for
 * the next visit.
 */
package com.calvilia.vehicle.app;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.bean.Alert;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.GeocodeRequest;
import com.calvilia.vehicle.net.result.GeocodeResult;
import com.calvilia.vehicle.utils.TimeFormatter;
import com.calvilia.vehicle.utils.Tools;

import java.util.Date;

@InjectContentView(layout = R.layout.app_alert_map)
public class AlertMapApp extends BaseApp implements BaiduMap.OnMapStatusChangeListener, BaiduMap.OnMapClickListener, BaiduMap.OnMarkerClickListener{

    @InjectView(id = R.id.mapview) private MapView mMapView;

    private BaiduMap baiduMap;
    private Alert alert;

    /**
     * Stays null until the geocode request ends, so onMarkerClick must check it.
     */
    private InfoWindow infoWindow;
    private TraceInfo traceInfo;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        baiduMap = mMapView.getMap();
        // The zoom level stored by onDestroy on the last visit.
        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.zoomTo(Settings.getZoomLevel());
        baiduMap.animateMapStatus(mapStatusUpdate);

        alert = (Alert) getIntent().getSerializableExtra("alert");
        // With no alert the map only zooms, and no marker or click listeners are added.
        if (alert == null) {
            return;
        }
        int iconRes;

        // Type 9 uses the park-overtime icon; type 8 and every other value use the low-power icon.
        switch (alert.w_type) {
            case 8:
            default: iconRes = R.mipmap.marker_low_power;break;
            case 9: iconRes = R.mipmap.marker_park_overtime;break;
        }
        LatLng latLng = Tools.convertLatLng(alert.latitude, alert.longitude);
        // An anchor of 0.5, 0.5 centers the icon on the point.
        MarkerOptions markerOptions = new MarkerOptions().anchor(0.5f, 0.5f).position(latLng)
                .icon(BitmapDescriptorFactory.fromResource(iconRes)).zIndex(1);
        baiduMap.addOverlay(markerOptions);

        MapStatusUpdate status = MapStatusUpdateFactory.newLatLng(latLng);
        baiduMap.animateMapStatus(status);
        baiduMap.setOnMapClickListener(this);
        baiduMap.setOnMarkerClickListener(this);

        showInfoWindow(Tools.convertLatLng(alert.latitude, alert.longitude));
    }

    private void showInfoWindow(final LatLng desLatLng) {

        titleView.setText(R.string.title_alert);


        // Cleared before the request so that, if geocoding gives no address, the bubble shows an
        // empty address rather than an old one.
        alert.address = "";
        HttpCallback callback = new HttpCallback<GeocodeResult>(this) {
            @Override
            public void onSuccess(GeocodeResult response) {

                alert.address = response.getAddress().getDescription();
            }

            // The bubble is built when the request ends, with whatever address onSuccess set by
            // then.
            @Override public void onEnd() {
                super.onEnd();
                traceInfo = new TraceInfo(AlertMapApp.this);
                traceInfo.update(alert);
                traceInfo.requestLayout();
                // The window is lifted by half the low-power icon's height so it sits above the
                // centered marker. For example, a 64px icon gives a yOffset of -32.
                int height = BitmapFactory.decodeResource(getResources(), R.mipmap.marker_low_power).getHeight();
                infoWindow = new InfoWindow(
                        BitmapDescriptorFactory.fromView(traceInfo), desLatLng, -height / 2, null);
                baiduMap.showInfoWindow(infoWindow);
            }
        };
        GeocodeRequest request = new GeocodeRequest(this);
        request.setLatitude(desLatLng.latitude);
        request.setLongitude(desLatLng.longitude);
        request.asyncExecute(callback);
    }

    @Override protected void onDestroy() {
        // Reads the zoom before the MapView that owns baiduMap is destroyed.
        Settings.setZoomLevel(baiduMap.getMapStatus().zoom);
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override public void onMapStatusChangeStart(MapStatus mapStatus) {

    }

    @Override public void onMapStatusChange(MapStatus mapStatus) {

    }

    @Override public void onMapStatusChangeFinish(MapStatus mapStatus) {

    }

    @Override public void onMapStatusChangeStart(MapStatus mapStatus, int i) {

    }

    @Override public void onMapPoiClick(MapPoi mapPoi) {

    }

    @Override public void onMapClick(LatLng latLng) {
        baiduMap.hideInfoWindow();
    }

    /**
     * Returning true marks the marker click as handled.
     */
    @Override public boolean onMarkerClick(Marker marker) {
        if (infoWindow != null) {
            baiduMap.showInfoWindow(infoWindow);
        }
        return true;
    }

    private static class TraceInfo extends FrameLayout {
        @InjectView(id = R.id.info_name) private TextView nameView;
        @InjectView(id = R.id.info_type) private TextView typeView;
        @InjectView(id = R.id.info_time) private TextView timeView;
        @InjectView(id = R.id.info_address) private TextView addressView;
        private Context context;
        public TraceInfo(Context context) {
            super(context);
            View contentView = LayoutInflater.from(context).inflate(R.layout.info_alert, this, true);
            Inject.init(this, contentView);
            this.context = context;
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Caps the bubble's width at the screen width minus 40dp. For example, 1080px at
            // density 3 gives 960px.
            int maxWidth = (int) (metrics.widthPixels - metrics.density * 40);

            // Measures a second time, at exactly maxWidth, only when the first pass came out
            // wider.
            if (maxWidth < getMeasuredWidth()) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }

        public void update(Alert alert) {
            nameView.setText(alert.name);
            int w_type = alert.w_type;
            typeView.setText(alert.getTitle());

            // The time source depends on the type: 8 uses timestamp and 9 uses remark.stop_begin,
            // both seconds scaled to ms. Other types leave the time text as it is in the layout.
            if (w_type == 8) {
                timeView.setText(TimeFormatter.formatYMDHMS(new Date(alert.timestamp * 1000L)));
            }else if (w_type == 9) {
                timeView.setText(TimeFormatter.formatYMDHMS(new Date(alert.remark.stop_begin * 1000L)));
            }
            addressView.setText(alert.address);
        }
    }
}
