/*
 * Shows the tracked terminal on a Baidu map as a marker and centres the map on it. Two broadcasts
 * drive it: "terminal_update" moves the marker to the terminal's new point, and "wifi_update",
 * sent by WifiFindCarApp's handler while that screen is hidden, redraws the signal icon with the
 * same level thresholds. The zoom level is read from Settings when the screen opens and written
 * back when it is destroyed.
 */
package com.calvilia.vehicle.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.bean.Terminal;

import java.util.ArrayList;

/**
 * 
 * 查找爱车 - WiFi追踪
 */
@InjectContentView(layout=R.layout.app_wifi_map)
public class WifiMapApp extends BaseApp {
	
	@InjectView(id=R.id.mapview)
	private MapView mMapView;
	@InjectView(id=R.id.tv_name)
	private TextView tvName;
	@InjectView(id=R.id.img_signal)
	private ImageView imgSignal;
	
	private BaiduMap baiduMap;
	private Terminal mTerminal;
	private Marker mMarker;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.hasExtra("terminals")){
				ArrayList<Terminal> terminals = (ArrayList<Terminal>) intent.getExtras().get("terminals");
				if(terminals != null){
					for(Terminal terminal : terminals){
						if(terminal.getTid().equals(mTerminal.getTid())){
							mTerminal = terminal;
							// The marker was created in init, so this only moves it to the
							// refreshed terminal's point.
							mMarker.setPosition(mTerminal.getPoint());
							break;
						}
					}
				}
			}else if(intent.hasExtra("signal")){
				// A missing extra defaults to -101, which falls below -100 and shows the searching
				// state.
				int level = intent.getIntExtra("signal", -101);
				if(level >= -100){//已搜索到信号
					tvName.setText(getString(R.string.wifi_searched, mTerminal.getSn()));
					if(level >= -65){
						imgSignal.setBackgroundResource(R.mipmap.wifi_on3);
					}else if(level >= -75){
						imgSignal.setBackgroundResource(R.mipmap.wifi_on2);
					}else if(level >= -100){
						imgSignal.setBackgroundResource(R.mipmap.wifi_on1);
					}
				}else{
					tvName.setText(R.string.searching);
					imgSignal.setBackgroundResource(R.mipmap.wifi_off);
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvilia.vehicle.terminal_update");
		filter.addAction("com.calvilia.vehicle.wifi_update");
		registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		init();
	}
	
	private void init() {
		titleView.setText(R.string.wifi_find_car);
		//地图
		baiduMap = mMapView.getMap();
		// Restores the zoom saved by onDestroy on the last visit.
		MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(Settings.getZoomLevel());
		baiduMap.animateMapStatus(u);
		
		mTerminal = (Terminal) getIntent().getSerializableExtra("terminal");
		LatLng latLng = mTerminal.getPoint();
		// Anchor (0.5, 0.5) centres the icon on the terminal's point.
		MarkerOptions options = new MarkerOptions().anchor(0.5f, 0.5f).position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.wifi_marker)).zIndex(1);
		mMarker = (Marker) baiduMap.addOverlay(options);
		
		// Centres the map on the terminal when the screen opens.
		actionLocation(null);
	}
	
	/**
	 * 查找爱车。定位到车
	 */
	@InjectClick(id=R.id.btn_location)
	public void actionLocation(View view){
		MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(mTerminal.getPoint());
		baiduMap.animateMapStatus(u);
	}
	
	@InjectClick(id=2131165546)
	public void actionSwitch(View view){
		// Behaves like the back key.
		onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		// The zoom is read from the map before mMapView.onDestroy releases it.
		Settings.setZoomLevel(baiduMap.getMapStatus().zoom);
		mMapView.onDestroy();
		super.onDestroy();
	}
}
