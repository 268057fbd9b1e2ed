/*
 * Shows a vehicle's recorded route for a chosen time window on a Baidu map and replays it point by
 * point. A track request returns points that buildData groups per terminal, merging runs of stop
 * reports into one stop each, and wraps each group in a TrackEntity. With several terminals the
 * user picks one in a popup; showTrack then draws that one fully through MapHandler and the rest
 * as plain start/end markers and a line. CtrlHandler drives playback on a Handler and calls back
 * into the fragment, which moves MapHandler's index, while MapCallback feeds the info panel and
 * InfoHandler fetches addresses on info-window taps. init must run before setVehicle, because the
 * handlers it creates guard every later call.
 */
package com.calvilia.vehicle.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.Windows;
import com.calvilia.vehicle.adapter.TerminalSelectAdapter;
import com.calvilia.vehicle.bean.Alert;
import com.calvilia.vehicle.bean.Terminal;
import com.calvilia.vehicle.bean.TrackEntity;
import com.calvilia.vehicle.bean.TrackPoint;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.dialog.MapTypeDialog;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.GeocodeRequest;
import com.calvilia.vehicle.net.request.TrackRequest;
import com.calvilia.vehicle.net.result.GeocodeResult;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.utils.DataComparator;
import com.calvilia.vehicle.utils.TimeFormatter;
import com.calvilia.vehicle.utils.Tools;
import com.calvilia.vehicle.view.HeightLimitListView;
import com.calvilia.vehicle.view.popupWindow.PopSpeedLegend;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@InjectContentView(layout = R.layout.fragment_track)
public class TrackFragment extends MapFragment {

	/**
	 * One entity per terminal found in the last track response, in map iteration order;
	 * selectedTerminalIndex indexes into this list.
	 */
	private List<TrackEntity> trackEntities;

	public TrackFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	/**
	 * Runs once per activity creation. Without replay authority it returns before creating
	 * mCtrlHandler and mapHandler, so setVehicle, onShow, onHide, onPause and onDestroy all become
	 * no-ops through their null checks.
	 */
	private void init() {
		if (!User.hasAlertAuthority) {
			getView().findViewById(R.id.layout_alert).setVisibility(View.GONE);
		}
		if (!User.hasReplayAuthority) {
			getView().findViewById(R.id.view_no_authority).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.layout_map).setVisibility(View.GONE);
			return;
		}
		View view = getView();
		mCtrlHandler = new CtrlHandler(view, ctrlCallback);
		mapHandler = new MapHandler(mainApp, mBaiduMap, mapCallback, view, mCtrlHandler);
		// Controls stay hidden until a track request succeeds.
		mCtrlHandler.dismiss();

		Settings.getZoomLevel();

		// Default window is today from midnight to now with seconds zeroed, e.g. at 14:37:25 the
		// range is 00:00:00 to 14:37:00; leftover milliseconds vanish when onInquiry divides by
		// 1000.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		mEndTime = c.getTimeInMillis();

		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		mStartTime = c.getTimeInMillis();


		// Restores the persisted traffic-layer choice into the checkbox; onShow repeats this
		// whenever the fragment becomes visible.
		if (Settings.getTraffic()) {
			cbRoad.setChecked(true);
		} else {
			cbRoad.setChecked(false);
		}

	}

	/**
	 * Switching vehicle wipes all overlays, rebuilds the terminal popup for the new name and
	 * queries its track. It is ignored until init has created mapHandler. A null vehicle only
	 * clears the map.
	 */
	public void setVehicle(Vehicle vehicle) {
		if (mapHandler != null) {
			mVehicle = vehicle;
			mBaiduMap.clear();
			if (vehicle != null) {
				tvName.setText(vehicle.getName());
				initPop();
				onInquiry();
				// The marker label is the VIN when it is non-empty, otherwise the plate number
				// from getCnum.
				String identification = this.mVehicle.getVin() != null && this.mVehicle.getVin().length() > 0 ? this.mVehicle.getVin() : this.mVehicle.getCnum();
				mapHandler.setName(identification);
			}
		}
	}

	@InjectClick(id = 2131165270)
	public void actionTime(View v) {
		// The result comes back in onActivityResult under REQUEST_CODE, carrying the new start and
		// end times.
		Windows.getInstance().goTimeSelectorApp(mainApp, mStartTime, mEndTime, null, REQUEST_CODE);
	}

	private final int REQUEST_CODE = 1;

	/**
	 * Alerts collect here until the alert screen is opened, which hands them over and clears the
	 * list.
	 */
	private List<Alert> lastAlerts = new ArrayList<>();

	/**
	 * Each call keeps the alert and shows the badge icon; the badge stays until actionAlert.
	 */
	public void addAlert(Alert alert) {
		lastAlerts.add(alert);
		imgAlertIcon.setVisibility(View.VISIBLE);
	}

	@InjectClick(id = 2131165499)
	public void actionAddress(View v) {
		// Only the placeholder text triggers a lookup, so a tap on an address already shown does
		// nothing; playback stops so the current point stays the one being geocoded.
		if (tvAddress.getText().toString().equals(getString(R.string.request_for_address))) {
			getAddress();
			mCtrlHandler.stop();
		}
	}

	@InjectClick(id = R.id.cb_road)
	private void actionRoad(View v) {
		// The checkbox state is both applied to the map and saved, so onShow and init restore it.
		boolean enabled = cbRoad.isChecked();
		mBaiduMap.setTrafficEnabled(enabled);
		Settings.setTraffic(enabled);
		if (enabled) {
			showShortToast(R.string.traffic_on);
		} else {
			showShortToast(R.string.traffic_off);
		}
	}

	@InjectClick(id = R.id.cb_legend)
	private void actionLegend(View v) {
		// A new legend popup is built per tap, placed relative to the map-type button; dismissing
		// it unchecks the legend box so the box mirrors popup visibility.
		PopSpeedLegend pop = new PopSpeedLegend(mainApp);
		pop.showAsDropDown(cbMapType, Tools.dip2px(mainApp, -250), Tools.dip2px(mainApp, 40));
		pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				((CheckBox) getView().findViewById(R.id.cb_legend)).setChecked(false);
			}
		});
	}

	/**
	 * Groups the response's track points by terminal id and derives stops from type-2 reports,
	 * then builds one TrackEntity per terminal and either draws it, asks for a choice, or reports
	 * NO_TRACE. Expects mVehicle and the popup from initPop to be set.
	 */
	private void buildData(JsonObject data) {
		Map<String, List<TrackPoint>> trackTerminalMap = new HashMap<>();
		Map<String, List<TrackPoint>> stopTerminalMap = new HashMap<>();
		Gson gson = new Gson();
		selectedTerminalIndex = 0;
		List<TrackPoint> trackPoints = gson.fromJson(data.get("track"), new TypeToken<List<TrackPoint>>() {
		}.getType());

		// Points are ordered with DataComparator before the scan, which assumes consecutive
		// reports per terminal are adjacent in that order.
		Collections.sort(trackPoints, new DataComparator());

		// The last route point and the open stop are kept per terminal, by tid, as the
		// terminals' reports interleave.
		Map<String, TrackPoint> lastTrackPoint1 = new HashMap<>();
		// Cleared by each route point and set by each new stop; while false, a stop report for a
		// terminal that has an open stop only extends it.
		boolean isFirst = true;

		Map<String, TrackPoint> first = new HashMap<>();
		for (TrackPoint trackPoint : trackPoints) {
			String tid = trackPoint.getTid();
			// Trace for terminal A: route at 100, stops at 160 and 220, route at 300. The first
			// stop opens with start 100 and end 160 and adds a type-1 clone at 160 to the route;
			// the stop at 220 sets end 220; the route at 300 closes it at 300.
			if (trackPoint.getPoint_type() == 1) {
				classifyTrackPoint(trackTerminalMap, trackPoint);
				lastTrackPoint1.put(tid, trackPoint);
				isFirst = true;
				// A route point closes its own terminal's open stop at this timestamp. Another
				// terminal's stop stays open.
				if (first.containsKey(tid)) {
					first.remove(tid).setEndTime(trackPoint.getTimestamp());
				}
			} else if (trackPoint.getPoint_type() == 2) {
				// consecutive stop reports only extend their terminal's open stop
				if (isFirst || !first.containsKey(tid)) {
					// The stop entry is the reported object itself, mutated in place; its clone
					// becomes a route point so the line and playback pass through the stop
					// position.
					TrackPoint stop = trackPoint;
					stop.setEndTime(stop.getTimestamp());
					// A stop with no earlier route point for its terminal keeps whatever start
					// time it arrived with.
					if (lastTrackPoint1.containsKey(tid)) {
						stop.setStartTime(lastTrackPoint1.get(tid).getTimestamp());
					}
					TrackPoint route = stop.clone();
					route.setPoint_type(1);
					lastTrackPoint1.put(tid, route);
					classifyTrackPoint(trackTerminalMap, route);
					classifyTrackPoint(stopTerminalMap, stop);
					isFirst = false;
					first.put(tid, stop);
				} else {
					first.get(tid).setEndTime(trackPoint.getTimestamp());
				}
			}
		}

		trackEntities = new ArrayList<>();
		Map<String, Terminal> terminalMap = new HashMap<>();

		// Lookup from terminal id to the vehicle's configured terminal, used to label each
		// entity's device type.
		for (Terminal terminal : mVehicle.getTerminals()) {
			terminalMap.put(terminal.getTid(), terminal);
		}

		for (Map.Entry<String, List<TrackPoint>> entry : trackTerminalMap.entrySet()) {
			TrackEntity entity = new TrackEntity();
			entity.setName(mVehicle.getName());
			// The entity icon is one less than the vehicle icon; MapHandler later uses it as an
			// index into its images array.
			entity.setIcon(mVehicle.getIcon() - 1);
			String tid = entry.getKey();
			// Falls back to the device type carried by the first point when the terminal id is not
			// among the vehicle's terminals.
			Terminal terminal = terminalMap.get(trackTerminalMap.get(tid).get(0).getTid());
			if (terminal != null) {
				entity.setDevType(terminal.getSn());
			} else {
				entity.setDevType(trackTerminalMap.get(tid).get(0).getDevType());
			}
			entity.setTrackPoints(entry.getValue());
			if (stopTerminalMap.containsKey(tid)) {
				entity.setStopPoints(stopTerminalMap.get(tid));
			}
			entity.init();
			trackEntities.add(entity);
		}
		// The terminal-switch button appears only when there is more than one entity to switch
		// between.
		mCtrlHandler.showSettingBtn(false);
		if (trackEntities.size() > 1) {
			mCtrlHandler.showSettingBtn(true);
			adapter = new TerminalSelectAdapter(trackEntities, mainApp);
			listVehicle.setAdapter(adapter);
			// With several terminals nothing is drawn yet; the confirm button in the popup calls
			// showTrack for the chosen index, which buildData reset to 0.
			popVehicleSelect.showAtLocation(vehicleSettingView, Gravity.CENTER, 0, 0);
		} else if (trackEntities.size() == 1) {
			showTrack();
		} else {
			mapCallback.onError(MapHandler.MapCallback.NO_TRACE);
		}
	}

	/**
	 * Redraws every entity from an empty map: the selected one through MapHandler with markers,
	 * colours and playback, the others as static outlines. Also used by the stop button to reset
	 * playback.
	 */
	private void showTrack() {
		mapHandler.clean();
		int size = trackEntities.size();
		for (int i = 0; i < size; i++) {
			if (selectedTerminalIndex == i) {
				TrackEntity entity = trackEntities.get(i);
				mapHandler.updateData(entity);
				List<TrackPoint> trackPoints = entity.getTrackPoints();
				// The first point becomes the current one so the address box and getAddress refer
				// to the track start until playback moves on.
				trackPoint = trackPoints.get(0);
				String address = trackPoint.getAddress();
				String identification = mVehicle.getVin() != null && mVehicle.getVin().length() > 0 ? mVehicle.getVin() : mVehicle.getCnum();
				mapHandler.setName(identification);
				if (null != address && address.length() > 0) {
					tvAddress.setText(address);
				} else {
					tvAddress.setText(R.string.request_for_address);
				}
			} else {
				showOtherTrack(trackEntities.get(i));
			}
		}
	}

	/**
	 * Draws a non-selected terminal's route: a start marker always, and an end marker plus a 3 dp
	 * line only when it has two or more points. These markers carry no title, so onMarkerClick
	 * ignores them. Needs at least one line point.
	 */
	private void showOtherTrack(TrackEntity entity) {

		List<LatLng> pList = entity.getLines();

		MarkerOptions ooStart = new MarkerOptions()
				.anchor(.5f, .5f)
				.position(new LatLng(0, 0))
				.icon(BitmapDescriptorFactory.fromResource(R.mipmap.track_point_start))
				.zIndex(1)
				.visible(false);
		Marker mStart = (Marker) mBaiduMap.addOverlay(ooStart);
		mStart.setPosition(pList.get(0));
		mStart.setVisible(true);

		if (pList.size() > 1) {
			MarkerOptions ooEnd = new MarkerOptions()
					.anchor(.5f, .5f)
					.position(new LatLng(0, 0))
					.icon(BitmapDescriptorFactory.fromResource(R.mipmap.track_point_end))
					.zIndex(1)
					.visible(false);
			Marker mEnd = (Marker) mBaiduMap.addOverlay(ooEnd);
			mEnd.setPosition(pList.get(pList.size() - 1));
			mEnd.setVisible(true);

			// Dp to px with rounding, e.g. density 2.0 gives 3 × 2.0 + 0.5 = 6.5, truncated to 6
			// px.
			int w = (int) (3 * getResources().getDisplayMetrics().density + .5);
			int color = 0xaa7e90ec;
			PolylineOptions polylineOptions = new PolylineOptions().width(w).color(color).points(pList);
			mBaiduMap.addOverlay(polylineOptions);
		}
	}

	private TerminalSelectAdapter adapter;

	/**
	 * Inflates the terminal-selection popup and wires its buttons and list. Called on every
	 * setVehicle because its title shows the vehicle name; the list's adapter is only set later in
	 * buildData.
	 */
	private void initPop() {
		vehicleSettingView = mainApp.getLayoutInflater().inflate(R.layout.pop_select_vehicle_trace, null);
		tvVehicle = (TextView) vehicleSettingView.findViewById(R.id.tv_vehicle);
		tvNotice1 = (TextView) vehicleSettingView.findViewById(R.id.tv_notice1);
		tvNotice2 = (TextView) vehicleSettingView.findViewById(R.id.tv_notice2);
		listVehicle = (HeightLimitListView) vehicleSettingView.findViewById(R.id.list_vehicle);
		View btnCancle = vehicleSettingView.findViewById(R.id.btn_cancle);
		View btnConfirm = vehicleSettingView.findViewById(R.id.btn_confirm);

		// Caps the list at 300 dp so many terminals scroll instead of growing the popup past the
		// screen.
		listVehicle.setListViewHeight(Tools.dip2px(mainApp, 300));
		tvVehicle.setText(getString(R.string.pop_vehicle, mVehicle.getName()));
		btnCancle.setOnClickListener(clickListener);
		btnConfirm.setOnClickListener(clickListener);
		popVehicleSelect = new PopupWindow(vehicleSettingView, Tools.dip2px(mainApp, 300), ViewGroup.LayoutParams.WRAP_CONTENT);
		popVehicleSelect.setAnimationStyle(R.style.Bottom2TopAnimation);
		popVehicleSelect.setFocusable(true);
		popVehicleSelect.setOutsideTouchable(false);

		listVehicle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// Tapping a row only records and highlights the choice; nothing is drawn until
				// confirm.
				selectedTerminalIndex = position;
				adapter.changeBg(position);
			}
		});
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.btn_cancle:
					// While the first notice is showing, cancel leaves the popup open, so a choice
					// must be confirmed; confirm hides both notices, after which cancel closes the
					// popup.
					if (!tvNotice1.isShown()) {
						popVehicleSelect.dismiss();
					}
					break;
				case R.id.btn_confirm:
					popVehicleSelect.dismiss();
					showTrack();
					if (tvNotice1.getVisibility() == View.VISIBLE) {
						tvNotice1.setVisibility(View.GONE);
						tvNotice2.setVisibility(View.GONE);
					}
					mCtrlHandler.stop();
					break;
			}
		}
	};

	/**
	 * Reverse-geocodes the current trackPoint, swapping the address text for a spinner until
	 * onEnd. On success the address is stored on the point, so later panel updates show it without
	 * another request.
	 */
	private void getAddress() {
		progressBar.setVisibility(View.VISIBLE);
		tvAddress.setVisibility(View.GONE);
		HttpCallback<GeocodeResult> callback = new HttpCallback<GeocodeResult>(mainApp) {
			@Override
			public void onSuccess(GeocodeResult result) {
				String address = result.getAddress().getDescription();
				tvAddress.setText(address);
				trackPoint.setAddress(address);
			}

			@Override
			public void onError(String msg, int code) {
				super.onError(msg, code);
				tvAddress.setText(R.string.request_for_address);
			}

			@Override
			public void onEnd() {
				super.onEnd();
				progressBar.setVisibility(View.GONE);
				tvAddress.setVisibility(View.VISIBLE);
			}
		};
		GeocodeRequest request = new GeocodeRequest(mainApp);
		request.setLatitude(trackPoint.getLatitude());
		request.setLongitude(trackPoint.getLongitude());
		callback.setShowProgressDialog(false);
		request.asyncExecute(callback);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (hidden) {
			onHide();
		} else {
			onShow();
		}
	}

	private void onShow() {
		if (mCtrlHandler != null) {
			// mapHandler is created together with mCtrlHandler in init, so the one null check
			// covers both.
			mapHandler.addMapListener();
		}
		if (Settings.getTraffic()) {
			cbRoad.setChecked(true);
		} else {
			cbRoad.setChecked(false);
		}
	}

	private void onHide() {
		if (mCtrlHandler != null) {
			mCtrlHandler.stop();
			// Only the marker click listener is removed; the map click listener set in
			// addMapListener stays registered.
			mapHandler.removeMapListener();
		}
	}

	@InjectClick(id = R.id.cb_map_type)
	private void actionMapType(View v) {

		int[] anchor = new int[2];
		Rect rect = new Rect();

		// The dialog gets the button's vertical position relative to the visible window frame and
		// its distance from the right edge, so it can open next to the button.
		cbMapType.getLocationOnScreen(anchor);
		mainApp.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		MapTypeDialog dialog = new MapTypeDialog(mainApp, mBaiduMap, anchor[1] - rect.top - 25, rect.width() - anchor[0]);
		dialog.show();
		cbMapType.setSelected(true);
		// The button stays selected exactly while the dialog is open.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				cbMapType.setSelected(false);
			}

		});
	}

	@InjectClick(id = R.id.btn_zoom_in)
	private void zoomIn(View v) {
		float zoom = mBaiduMap.getMapStatus().zoom;
		// Zoom steps by one level and stays within 3 to 19; a tap at either limit is ignored.
		if (zoom < 19) {
			MapStatusUpdate u2 = MapStatusUpdateFactory.zoomTo(zoom + 1);
			mBaiduMap.animateMapStatus(u2);
		}
	}

	@InjectClick(id = R.id.btn_zoom_out)
	private void zoomOut(View v) {
		float zoom = mBaiduMap.getMapStatus().zoom;
		if (zoom > 3) {
			MapStatusUpdate u2 = MapStatusUpdateFactory.zoomTo(zoom - 1);
			mBaiduMap.animateMapStatus(u2);
		}
	}

	@InjectClick(id = R.id.layout_alert)
	public void actionAlert(View view) {
		// The collected alerts go to the alert screen, then the list, badge and the broadcast
		// reset the alert state.
		Windows.getInstance().goAlertApp(getContext(), lastAlerts);
		lastAlerts.clear();
		imgAlertIcon.setVisibility(View.GONE);
		mainApp.sendBroadcast(new Intent("com.calvilia.vehicle.action_clear_alert"));
	}

	/**
	 * Appends the point to its terminal's list, creating the list on first sight, so each list
	 * keeps the order of the calls.
	 */
	private void classifyTrackPoint(Map<String, List<TrackPoint>> terminalMap, TrackPoint trackPoint) {
		String tid = trackPoint.getTid();
		if (terminalMap.containsKey(tid)) {
			terminalMap.get(tid).add(trackPoint);
		} else {
			List<TrackPoint> data = new ArrayList<>();
			data.add(trackPoint);
			terminalMap.put(tid, data);
		}
	}

	/**
	 * Playback controller for the replay bar. isCancel true means paused; while playing it reposts
	 * itself on the Handler every speed milliseconds and asks the callback for the next point. The
	 * speed checkboxes act as a radio group.
	 */
	private static class CtrlHandler implements Runnable {
		private Handler handler = new Handler();
		@InjectView(id = R.id.trace_ctrl_root)
		private View rootView;
		@InjectView(id = R.id.trace_play)
		private ImageView playView;
		@InjectView(id = R.id.trace_stop)
		private ImageView stopView;
		@InjectView(id = R.id.cb_speed_slow)
		private CheckBox cbSpeedSlow;
		@InjectView(id = R.id.cb_speed_mid)
		private CheckBox cbSpeedMid;
		@InjectView(id = R.id.cb_speed_fast)
		private CheckBox cbSpeedFast;

		@InjectView(id = R.id.btn_setting)
		private ImageView btnSetting;

		private CtrlCallback ctrlCallback;
		private boolean isCancel = true;
		/**
		 * Delay between steps in ms: 2000 slow, 1000 mid, 500 fast; the default matches mid.
		 */
		private int speed = 1000;

		public CtrlHandler(View parent, CtrlCallback callback) {
			Inject.init(this, parent);
			ctrlCallback = callback;
		}

		@InjectClick(id = R.id.trace_next)
		public void actionNext(View view) {
			ctrlCallback.onNext(false);
		}

		@InjectClick(id = R.id.trace_pre)
		public void actionPre(View view) {
			ctrlCallback.onPre();
		}

		@InjectClick(id = R.id.trace_play)
		public void actionPlay(View view) {
			// One button toggles play and pause using isCancel.
			if (isCancel) {
				start();
			} else {
				stop();
			}
		}

		@InjectClick(id = R.id.trace_stop)
		public void actionStop(View view) {
			if (!isCancel) {
				stop();
			}
			// After pausing, the callback redraws the selected track, which returns the marker to
			// before the first point.
			ctrlCallback.reset();
		}

		@InjectClick(id = R.id.btn_setting)
		public void actionSetting(View view) {
			ctrlCallback.showPopVehicle();
		}

		@InjectClick(id = R.id.cb_speed_slow)
		public void actionSlow(View view) {
			// Unchecking the active speed re-checks it, so one speed box is always checked;
			// checking one clears the others and sets the delay.
			if (cbSpeedSlow.isChecked()) {
				cbSpeedMid.setChecked(false);
				cbSpeedFast.setChecked(false);
				speed = 2000;
			} else {
				cbSpeedSlow.setChecked(true);
			}
		}

		@InjectClick(id = R.id.cb_speed_mid)
		public void actionMid(View view) {
			if (cbSpeedMid.isChecked()) {
				cbSpeedSlow.setChecked(false);
				cbSpeedFast.setChecked(false);
				speed = 1000;
			} else {
				cbSpeedMid.setChecked(true);
			}
		}

		@InjectClick(id = R.id.cb_speed_fast)
		public void actionFast(View view) {
			if (cbSpeedFast.isChecked()) {
				cbSpeedSlow.setChecked(false);
				cbSpeedMid.setChecked(false);
				speed = 500;
			} else {
				cbSpeedFast.setChecked(true);
			}
		}

		public boolean isCancel() {
			return isCancel;
		}

		public void show() {
			rootView.setVisibility(View.VISIBLE);
		}

		/**
		 * Hiding the controls also stops playback so no step runs while they are invisible.
		 */
		public void dismiss() {
			rootView.setVisibility(View.GONE);
			stop();
		}

		/**
		 * Removes any pending step first so repeated starts never leave two chains running. The
		 * first step happens at once with play set, letting the callback rewind a finished track;
		 * the next comes after 1000 ms regardless of speed.
		 */
		public void start() {
			isCancel = false;
			handler.removeCallbacks(this);
			handler.postDelayed(this, 1000);
			ctrlCallback.onNext(true);
			playView.setSelected(false);
		}

		/**
		 * The selected state on playView shows the play icon, i.e. paused.
		 */
		public void stop() {
			isCancel = true;
			handler.removeCallbacks(this);
			playView.setSelected(true);
		}

		public void showSettingBtn(boolean show) {
			btnSetting.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		@Override
		public void run() {
			// A run already queued when stop was called may still arrive; the flag makes it do
			// nothing and not repost.
			if (isCancel) {
				return;
			}
			ctrlCallback.onNext(false);
			handler.postDelayed(this, speed);
		}

		private interface CtrlCallback {
			void onNext(boolean play);

			void onPre();

			void showPopVehicle();

			void reset();
		}
	}

	/**
	 * Resets the map, controls and info panel, then requests the vehicle's track for the window in
	 * seconds. On success the controls are shown before buildData, which may hide them again
	 * through NO_TRACE.
	 */
	private void onInquiry() {
		if (mVehicle == null) {
			return;
		}
		mapHandler.clean();
		mCtrlHandler.dismiss();
		layoutInfo.setVisibility(View.INVISIBLE);
		HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(mainApp) {
			@Override
			public void onSuccess(HttpResult result) {
				mCtrlHandler.show();
				buildData(result.getData());
			}
		};
		TrackRequest request = new TrackRequest(mainApp);
		request.setCarId(mVehicle.getId());
		request.setStartTime(mStartTime / 1000);
		request.setEndTime(mEndTime / 1000);
		request.asyncExecute(callback);
	}

	/**
	 * Collapsible panel that slides its contents out of view by scrolling itself. Scroll 0 means
	 * fully shown; a scroll equal to the contents' measured height means collapsed.
	 */
	private static class InquiryView extends LinearLayout {
		@InjectView(id = R.id.trace_inquiry_contents)
		private View contentsView;
		@InjectView(id = R.id.trace_inquiry_ctrl)
		private ImageView ctrlView;

		private Scroller scroller;

		public InquiryView(Context context, AttributeSet attrs) {
			super(context, attrs);
			scroller = new Scroller(context);
		}

		@Override
		protected void onFinishInflate() {
			super.onFinishInflate();
			Inject.init(this, this);
		}

		@InjectClick(id = R.id.trace_inquiry_ctrl)
		public void actionCtrl(View view) {
			// Toggles: fully open collapses, anything else opens.
			if (getScrollY() == 0) {
				dismiss();
			} else {
				show();
			}
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			// The arrow icon changes only at the two end positions, not mid-animation.
			if (t == 0) {
				ctrlView.setImageResource(R.mipmap.inquiry_up);
			} else if (t == contentsView.getMeasuredHeight()) {
				ctrlView.setImageResource(R.mipmap.inquiry_down);
			}
		}

		@Override
		public void computeScroll() {
			// Advances the Scroller animation one frame per draw and requests another draw until
			// it finishes.
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), scroller.getCurrY());
				postInvalidate();
			}
		}

		public void show() {
			int now = getScrollY();
			// Scrolls back to 0 with a duration in ms equal to the distance, e.g. from 120 px it
			// takes 120 ms.
			scroller.startScroll(0, now, 0, 0 - now, now);
			postInvalidate();
		}

		public void dismiss() {
			int now = getScrollY();
			// Scrolls the remaining distance down; with contents 200 px tall and scroll at 50 it
			// moves 150 px over 150 ms.
			int last = contentsView.getMeasuredHeight() - now;
			scroller.startScroll(0, now, 0, last, last);
			postInvalidate();
		}
	}

	/**
	 * Draws the selected entity and moves a vehicle marker along its points by index. index -1
	 * means nothing shown yet; valid positions run from 0 to trackPoints.size() - 1. Marker titles
	 * encode kind and index ("T,i" for track points, "S,i" for stops), which onMarkerClick parses
	 * back.
	 */
	public static class MapHandler implements BaiduMap.OnMapClickListener, BaiduMap.OnMarkerClickListener {
		private final BaiduMap baiduMap;
		private final Context context;
		private final MapCallback mapCallback;
		private Polyline startLine;
		private Polyline endLine;
		private Marker marker;

		private int icon;
		/**
		 * Whether moving the marker also opens the trace info window; a map tap turns it off, a
		 * marker tap or clean turns it on.
		 */
		private boolean isShowInfoWindow;

		private View view;

		public MapHandler(Context context, BaiduMap baiduMap, MapCallback callback, View view, CtrlHandler ctrlHandler) {
			this.context = context;
			this.baiduMap = baiduMap;
			this.mapCallback = callback;
			this.view = view;
			traceInfo = new TraceInfo(context);
			stopInfo = new StopInfo(context);
			infoHandler = new InfoHandler(context, infoCallback, ctrlHandler);
		}

		/**
		 * Current playback position in trackPoints.
		 */
		private int index = -1;
		/**
		 * Vehicle icons used for the moving marker, indexed by the entity icon.
		 */
		private int[] images = {R.mipmap.track_point_motorcycle, R.mipmap.track_point_car, R.mipmap.track_point_truck, R.mipmap.track_point_bus};
		private List<LatLng> lines;
		private List<TrackPoint> trackPoints;
		private List<TrackPoint> stopPoints;
		private String name;

		private TraceInfo traceInfo;
		private StopInfo stopInfo;
		private InfoHandler infoHandler;

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * Clears every overlay on the map, including those showOtherTrack adds, and rewinds so the
		 * next call to next shows point 0.
		 */
		public void clean() {
			index = -1;
			baiduMap.clear();
			isShowInfoWindow = true;
		}

		private LatLngBounds bounds;

		/**
		 * Jumps to the first point; used to restart when play is pressed at the end.
		 */
		public void stop() {
			index = 0;
			update();
		}

		/**
		 * Steps back one point; at the start it stays on point 0, redraws it and returns false so
		 * the caller can say so.
		 */
		public boolean pre() {
			if (--index < 0) {
				index = 0;
				update();
				return false;
			}
			update();
			return true;
		}

		/**
		 * Returns false without moving when already at the last point; from -1 the first call
		 * shows point 0.
		 */
		public boolean next() {
			if (index >= trackPoints.size() - 1) {
				return false;
			}
			index++;
			update();
			return true;
		}

		public void showOnePoint(int index) {
			this.index = index;
			update();
		}

		public void removeMapListener() {
			baiduMap.removeMarkerClickListener(this);
		}

		public void addMapListener() {
			baiduMap.setOnMapClickListener(this);
			baiduMap.setOnMarkerClickListener(this);
		}

		/**
		 * Syncs overlays to index: the dark line covers the part travelled, the vehicle marker
		 * moves and may open its info window, and the map pans if the point is off screen.
		 */
		private void update() {
			if (startLine == null) {
				// a one-point track has no lines
			} else if (index < 1 || index == lines.size() - 1) {
				startLine.setVisible(false);
			} else {
				startLine.setVisible(true);
				startLine.setPoints(lines.subList(0, index + 1));
			}

			// An index outside the list, such as -1 after clean, hides the marker.
			if (index < 0 || index >= trackPoints.size()) {
				marker.setVisible(false);
			} else {
				TrackPoint point = trackPoints.get(index);
				mapCallback.onChange(point);
				// Each update resets the marker icon to the vehicle type and retitles it, so
				// tapping it resolves to the current index.
				marker.setIcon(BitmapDescriptorFactory.fromResource(images[icon]));
				marker.setTitle(String.format("T,%1$d", index));
				marker.setVisible(true);
				marker.setPosition(point.getPoint());
				if (isShowInfoWindow) {
					showTraceInfo(point, false);
				}
				// isPointInVisible is true when the point lies outside the view, so the map pans
				// only when the marker leaves the screen.
				if (isPointInVisible(baiduMap.getProjection().toScreenLocation(new LatLng(point.getLatitude(), point.getLongitude())))) {
					MapStatusUpdate u1 = MapStatusUpdateFactory.newLatLng(new LatLng(point.getLatitude(), point.getLongitude()));
					baiduMap.animateMapStatus(u1);
				}
			}
		}

		/**
		 * Compares screen coordinates against the map view's measured size; returns true for
		 * points outside it.
		 */
		private boolean isPointInVisible(Point point) {
			return point.x < 0 || point.x > view.getMeasuredWidth() || point.y < 0 || point.y > view.getMeasuredHeight();
		}

		/**
		 * Replaces the drawn track with this entity's data and adds its overlays; the caller must
		 * have cleaned the map first. It reports NO_TRACE, ONE_POINT or POINTS through the
		 * callback before drawing.
		 */
		public void updateData(TrackEntity entity) {
			trackPoints = entity.getTrackPoints();
			stopPoints = entity.getStopPoints();
			bounds = entity.getBounds();
			lines = entity.getLines();

			// An empty track only reports NO_TRACE. A single point gets an end marker, which is
			// also the moving marker, and a fixed zoom of 17. Both lines are created only when
			// there are two or more points.
			if (trackPoints.size() == 0) {
				mapCallback.onError(MapCallback.NO_TRACE);
			} else if (trackPoints.size() == 1) {
				mapCallback.onError(MapCallback.ONE_POINT);

				LatLng point = trackPoints.get(0).getPoint();

				MarkerOptions option = new MarkerOptions()
						.position(point)
						.title(String.format("T,%1$d", 0))
						.icon(BitmapDescriptorFactory.fromResource(R.mipmap.iv_marker_end));
				marker = (Marker) baiduMap.addOverlay(option);
				MapStatusUpdate u3 = MapStatusUpdateFactory.newLatLngZoom(point, 17f);
				baiduMap.animateMapStatus(u3);


			} else {
				mapCallback.onError(MapCallback.POINTS);
				// Stop markers take z-indices from 3 upward and the invisible click markers
				// continue the count, so later markers sit above earlier ones; the start and end
				// markers sit above all.
				int zIndex = 3;
				TrackPoint start = trackPoints.get(0);
				MarkerOptions startOptions = new MarkerOptions()
						.position(start.getPoint())
						.zIndex(Integer.MAX_VALUE - 1)
						.title(String.format("T,%1$d", 0))
						.icon(BitmapDescriptorFactory.fromResource(R.mipmap.iv_marker_start));
				baiduMap.addOverlay(startOptions);

				TrackPoint end = trackPoints.get(trackPoints.size() - 1);
				MarkerOptions endOptions = new MarkerOptions()
						.position(end.getPoint())
						.zIndex(Integer.MAX_VALUE)
						.title(String.format("T,%1$d", trackPoints.size() - 1))
						.icon(BitmapDescriptorFactory.fromResource(R.mipmap.iv_marker_end));
				baiduMap.addOverlay(endOptions);

				// The moving marker starts hidden at 0,0 and is placed by update.
				MarkerOptions options = new MarkerOptions()
						.position(new LatLng(0, 0))
						.zIndex(2)
						.visible(false)
						.icon(BitmapDescriptorFactory.fromResource(R.mipmap.track_point_car));
				marker = (Marker) baiduMap.addOverlay(options);

				int index = 0;
				for (TrackPoint stopPoint : stopPoints) {
					MarkerOptions stopOptions = new MarkerOptions()
							.position(stopPoint.getPoint())
							.zIndex(zIndex++)
							.title(String.format("S,%1$d", index++))
							.icon(BitmapDescriptorFactory.fromResource(R.mipmap.iv_marker_stop));
					baiduMap.addOverlay(stopOptions);
				}

				int size = trackPoints.size();

				// Every point except the two ends gets a transparent marker so tapping anywhere on
				// the route can select that point.
				for (int i = 0; i < size; i++) {
					if (i == 0 || i == size - 1) {
						continue;
					} else {
						MarkerOptions clickOptions = new MarkerOptions()
								.position(trackPoints.get(i).getPoint())
								.zIndex(zIndex++)
								.title(String.format("T,%1$d", i))
								.icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_transparency))
								.anchor(.5f, .5f);
						baiduMap.addOverlay(clickOptions);
					}
				}

				// Two dummy points give the overlay line a valid shape until update sets its real
				// points.
				List<LatLng> startLines = new ArrayList<>();
				startLines.add(new LatLng(0, 0));
				startLines.add(new LatLng(0, 0));
				// 5 dp in px rounded, e.g. density 3.0 gives 15.5, truncated to 15 px.
				int w = (int) (5 * context.getResources().getDisplayMetrics().density + .5);
				List<Integer> colors = new ArrayList<>();
				for (TrackPoint trackPoint : trackPoints) {
					float speed = trackPoint.getSpeed();
					// One colour per point by speed: at most 30 is low, up to User.speedLimit is
					// normal, above is overspeed; with a limit of 80, speed 45 is normal and 95 is
					// overspeed.
					if (speed <= 30) {
						colors.add(context.getResources().getColor(R.color.speed_low));
					} else if (speed > 30 && speed <= User.speedLimit) {
						colors.add(context.getResources().getColor(R.color.speed_normal));
					} else {
						colors.add(context.getResources().getColor(R.color.speed_overspeed));
					}
				}

				PolylineOptions polylineOptions = new PolylineOptions().colorsValues(colors).width(w).points(lines).zIndex(0);
				endLine = (Polyline) baiduMap.addOverlay(polylineOptions);
				// The semi-transparent dark line sits above the coloured line and covers the
				// travelled part during playback.
				polylineOptions = new PolylineOptions().color(0xa9000000).points(startLines).zIndex(1).width(w).visible(false);
				startLine = (Polyline) baiduMap.addOverlay(polylineOptions);

				// Frames the whole route using the entity's bounds.
				MapStatusUpdate u2 = MapStatusUpdateFactory.newLatLngBounds(bounds);
				baiduMap.animateMapStatus(u2);
			}

			// Set after drawing; update reads it when it next moves the marker.
			this.icon = entity.getIcon();
		}

		@Override
		public void onMapClick(LatLng point) {
			mapCallback.hideInfo();
			isShowInfoWindow = false;
			baiduMap.hideInfoWindow();
		}

		@Override
		public void onMapPoiClick(MapPoi mapPoi) {
		}

		@Override
		public boolean onMarkerClick(Marker clickedMarker) {
			String title = clickedMarker.getTitle();
			if (title != null) {
				isShowInfoWindow = true;
				String[] array = title.split(",");
				int index = Integer.parseInt(array[1]);
				if (array[0].equals("S")) {
					showStopInfo(stopPoints.get(index));
				} else {
					showOnePoint(Integer.parseInt(array[1]));
				}
			}
			return true;
		}

		/**
		 * Builds the trace info window for a point. The marker bitmap is decoded only to read its
		 * height, used as a negative offset so the window sits above the marker, then recycled.
		 */
		private void showTraceInfo(TrackPoint point, boolean alert) {
			int index = trackPoints.indexOf(point);

			Bitmap bitmap;
			int height;
			// The start icon's height is used for alert, first and last points; other points use
			// the motorcycle icon's height.
			if (alert || index == 0 || index == trackPoints.size() - 1) {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.iv_marker_start);
			} else {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.track_point_motorcycle);
			}
			height = bitmap.getHeight();
			bitmap.recycle();

			traceInfo.update(name, point, index, trackPoints.size());
			// The view is rendered into a bitmap by fromView, so its content must be set before
			// it.
			traceInfo.requestLayout();
			infoHandler.setTracePoint(point, alert);

			InfoWindow infoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(traceInfo),
					point.getPoint(), -height, infoHandler);
			baiduMap.showInfoWindow(infoWindow);
		}

		/**
		 * Same as showTraceInfo for a stop, offset by the stop marker's height; the InfoHandler is
		 * switched to this stop so a tap geocodes it.
		 */
		private void showStopInfo(TrackPoint point) {
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.iv_marker_stop);
			int height = bitmap.getHeight();
			bitmap.recycle();

			stopInfo.update(name, point);
			stopInfo.requestLayout();
			infoHandler.setStopPoint(point);
			InfoWindow infoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(stopInfo),
					point.getPoint(), -height, infoHandler);
			baiduMap.showInfoWindow(infoWindow);
		}

		/**
		 * Routes InfoHandler results back: a lookup start stops playback via GEOCODE, a known
		 * address closes the window, and a fetched address reopens the matching window with it
		 * filled in.
		 */
		private final InfoCallback infoCallback = new InfoCallback() {
			@Override
			public void onStart() {
				mapCallback.onError(MapCallback.GEOCODE);
			}

			@Override
			public void onFinish() {
				baiduMap.hideInfoWindow();
			}

			@Override
			public void onFinish(TrackPoint point, boolean alert) {
				showTraceInfo(point, alert);
			}

			@Override
			public void onFinish(TrackPoint point) {
				// Stops also refresh the fragment's panel, since playback never lands on them.
				mapCallback.onChange(point);
				showStopInfo(point);
			}
		};


		private interface InfoCallback {
			void onStart();

			void onFinish();

			void onFinish(TrackPoint point, boolean alert);

			void onFinish(TrackPoint point);
		}

		/**
		 * onError carries state reports, not only failures: NO_TRACE, ONE_POINT, POINTS after
		 * drawing and GEOCODE when a lookup starts.
		 */
		public interface MapCallback {
			int NO_TRACE = 1;
			int ONE_POINT = 2;
			int POINTS = 3;
			int GEOCODE = 4;

			void onError(int type);

			void onChange(TrackPoint trackPoint);

			void hideInfo();
		}

		/**
		 * Serves as both the info-window click listener and the geocode callback; it tracks
		 * exactly one point, a track point or a stop, set before each window is shown.
		 */
		private static class InfoHandler extends HttpCallback<GeocodeResult> implements InfoWindow.OnInfoWindowClickListener {
			private final Context context;
			private final InfoCallback infoCallback;
			private TrackPoint trackPoint;
			private TrackPoint stopPoint;
			private CtrlHandler ctrlHandler;
			private boolean isAlert;

			public InfoHandler(Context context, InfoCallback infoCallback, CtrlHandler handler) {
				super(context);
				this.context = context;
				this.infoCallback = infoCallback;
				this.ctrlHandler = handler;
			}

			public void setTracePoint(TrackPoint point, boolean alert) {
				trackPoint = point;
				stopPoint = null;
				isAlert = alert;
			}

			public void setStopPoint(TrackPoint point) {
				trackPoint = null;
				stopPoint = point;
			}

			@Override
			public void onInfoWindowClick() {
				// A tap with the address known just closes the window; otherwise it geocodes the
				// point with this object as callback. Expects getAddress to return non-null.
				if (trackPoint != null) {
					// trackPoint
					if (trackPoint.getAddress().length() > 0) {
						infoCallback.onFinish();
					} else {
						infoCallback.onStart();
						GeocodeRequest request = new GeocodeRequest(context);
						request.setLatitude(trackPoint.getLatitude());
						request.setLongitude(trackPoint.getLongitude());
						request.asyncExecute(this);
					}
				} else {
					// stopPoint
					if (stopPoint.getAddress().length() > 0) {
						infoCallback.onFinish();
					} else {
						infoCallback.onStart();
						GeocodeRequest request = new GeocodeRequest(context);
						request.setLatitude(stopPoint.getLatitude());
						request.setLongitude(stopPoint.getLongitude());
						request.asyncExecute(this);
					}
				}
				// Any tap on an info window also pauses playback.
				if (!ctrlHandler.isCancel) {
					ctrlHandler.stop();
				}
			}

			@Override
			public void onSuccess(GeocodeResult result) {
				// The field still set decides which point receives the address, so a window
				// switched before the reply arrives gets it instead.
				if (trackPoint != null) {
					trackPoint.setAddress(result.getAddress().getDescription());
					infoCallback.onFinish(trackPoint, isAlert);
				} else {
					stopPoint.setAddress(result.getAddress().getDescription());
					infoCallback.onFinish(stopPoint);
				}
			}
		}
	}

	/**
	 * Info-window content for a track point: name, position as n/count, time labelled start, end
	 * or plain, and address or placeholder.
	 */
	private static class TraceInfo extends FrameLayout {
		private Context context;
		@InjectView(id = R.id.info_name)
		private TextView nameView;
		@InjectView(id = R.id.info_count)
		private TextView countView;
		@InjectView(id = R.id.info_time)
		private TextView timeView;
		@InjectView(id = R.id.info_address)
		private TextView addressView;

		public TraceInfo(Context context) {
			super(context);
			Inject.init(this, LayoutInflater.from(context).inflate(R.layout.info_trace, this, true));
			this.context = context;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// Width is capped at screen width minus 40 dp, e.g. 1080 px at density 3 gives 960 px,
			// and remeasured exactly at that cap when wider.
			int max = (int) (getResources().getDisplayMetrics().widthPixels - 40 * getResources().getDisplayMetrics().density);
			if (max < getMeasuredWidth()) {
				super.onMeasure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		}

		public void update(String name, TrackPoint point, int index, int count) {
			nameView.setText(name);
			// Displays a 1-based position, e.g. index 0 of 12 shows 1/12.
			countView.setText(String.format("%1$d/%2$d", index + 1, count));

			// Timestamps are in seconds and are converted to milliseconds for formatting.
			String time = TimeFormatter.formatYMDHMS(point.getTimestamp() * 1000L);
			if (index == 0) {
				time = context.getString(R.string.info_time_start, time);
			} else if (index == count - 1) {
				time = context.getString(R.string.info_time_end, time);
			} else {
				time = context.getString(R.string.info_time, time);
			}
			timeView.setText(time);

			if (point.getAddress().length() == 0) {
				addressView.setText(R.string.request_for_address);
			} else {
				addressView.setText(getResources().getString(R.string.info_address, point.getAddress()));
			}
		}
	}

	/**
	 * Info-window content for a stop: name, duration, start and end times, address; its width is
	 * capped like TraceInfo.
	 */
	private static class StopInfo extends FrameLayout {
		@InjectView(id = R.id.info_name)
		private TextView nameView;
		@InjectView(id = R.id.info_stop)
		private TextView stopView;
		@InjectView(id = R.id.info_start)
		private TextView startView;
		@InjectView(id = R.id.info_end)
		private TextView endView;
		@InjectView(id = R.id.info_address)
		private TextView addressView;

		public StopInfo(Context context) {
			super(context);
			Inject.init(this, LayoutInflater.from(context).inflate(R.layout.info_stop, this, true));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int max = (int) (getResources().getDisplayMetrics().widthPixels - 40 * getResources().getDisplayMetrics().density);
			if (max < getMeasuredWidth()) {
				super.onMeasure(MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		}

		public void update(String name, TrackPoint point) {
			nameView.setText(name);
			// Duration is end minus start in seconds, both filled in by buildData.
			stopView.setText(getResources().getString(R.string.info_stop, TimeFormatter.formatTime(getContext(), point.getEndTime() - point.getStartTime())));
			startView.setText(getResources().getString(R.string.info_start, TimeFormatter.formatYMDHMS(point.getStartTime() * 1000L)));
			endView.setText(getResources().getString(R.string.info_end, TimeFormatter.formatYMDHMS(point.getEndTime() * 1000L)));

			if (point.getAddress().length() == 0) {
				addressView.setText(R.string.request_for_address);
			} else {
				addressView.setText(getResources().getString(R.string.info_address, point.getAddress()));
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for the time selector re-queries; missing extras default to 0.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE) {
				mStartTime = data.getLongExtra("start_time", 0);
				mEndTime = data.getLongExtra("end_time", 0);
				onInquiry();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing the fragment stops playback so the Handler posts no steps while off screen.
		if (mCtrlHandler != null) {
			mCtrlHandler.stop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCtrlHandler != null) {
			mCtrlHandler.stop();
		}
	}

	private CtrlHandler mCtrlHandler;

	private MapHandler mapHandler;
	private long mEndTime;
	private long mStartTime;

	/**
	 * The point shown in the info panel; getAddress geocodes it and stores the result on it.
	 */
	private TrackPoint trackPoint;

	@InjectView(id = R.id.layout_info)
	private LinearLayout layoutInfo;

	@InjectView(id = R.id.tv_name)
	private TextView tvName;

	@InjectView(id = R.id.tv_address)
	private TextView tvAddress;

	@InjectView(id = R.id.progress_bar)
	private ProgressBar progressBar;

	@InjectView(id = R.id.tv_stop_info)
	private TextView tvStopInfo;

	@InjectView(id = R.id.img_alert_icon)
	private ImageView imgAlertIcon;

	@InjectView(id = R.id.cb_map_type)
	private ImageButton cbMapType;

	@InjectView(id = R.id.cb_road)
	private CheckBox cbRoad;

	private PopupWindow popVehicleSelect;
	private TextView tvVehicle, tvNotice1, tvNotice2;
	private HeightLimitListView listVehicle;
	private View vehicleSettingView;
	/**
	 * Index into trackEntities of the terminal drawn in full; reset to 0 per response and set by
	 * the popup list.
	 */
	private int selectedTerminalIndex;

	private Vehicle mVehicle;

	private final MapHandler.MapCallback mapCallback = new MapHandler.MapCallback() {
		@Override
		public void onError(int type) {
			// NO_TRACE hides the controls and panel and tells the user; POINTS shows the controls;
			// GEOCODE pauses playback so the lookup's point stays current.
			switch (type) {
				case NO_TRACE:
					mCtrlHandler.dismiss();
					showLongToast(R.string.trace_toast_no_trace);
					layoutInfo.setVisibility(View.INVISIBLE);
					break;
				case ONE_POINT:
					break;
				case POINTS:
					mCtrlHandler.show();
					break;
				case GEOCODE:
					mCtrlHandler.stop();
					break;
			}
		}

		@Override
		public void onChange(TrackPoint trackPoint) {
			// Called for every playback step and for stops after geocoding; makes the panel
			// visible, records the point and shows its address or the placeholder.
			if (!layoutInfo.isShown()) {
				layoutInfo.setVisibility(View.VISIBLE);
			}
			TrackFragment.this.trackPoint = trackPoint;
			String address = trackPoint.getAddress();
			if (address.length() > 0) {
				tvAddress.setText(address);
			} else {
				tvAddress.setText(R.string.request_for_address);
			}

			// Type 2 is a stop from buildData: the panel adds its duration in seconds and the
			// start and end times on three lines.
			if (trackPoint.getPoint_type() == 2) {
				if (!tvStopInfo.isShown()) {
					tvStopInfo.setVisibility(View.VISIBLE);
				}

				StringBuffer buffer = new StringBuffer();
				buffer.append("停留：").append(Tools.formatSecond((int) (trackPoint.getEndTime() - trackPoint.getStartTime()))).append("\n");
				buffer.append("自 ").append(TimeFormatter.formatYMDHMS(new Date(trackPoint.getStartTime() * 1000L))).append("\n");
				buffer.append("至 ").append(TimeFormatter.formatYMDHMS(new Date(trackPoint.getEndTime() * 1000L)));
				tvStopInfo.setText(buffer.toString());
			} else {
				if (tvStopInfo.isShown()) {
					tvStopInfo.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void hideInfo() {
			if (layoutInfo.isShown()) {
				layoutInfo.setVisibility(View.INVISIBLE);
			}
		}
	};

	private final CtrlHandler.CtrlCallback ctrlCallback = new CtrlHandler.CtrlCallback() {
		@Override
		public void onNext(boolean play) {
			// When next fails: if called from play, rewind to point 0 and keep playing; if paused,
			// a manual step past the end only shows a toast; if a timed step reached the end,
			// playback stops with a finish toast.
			if (!mapHandler.next()) {
				if (play) {
					mapHandler.stop();
				} else if (mCtrlHandler.isCancel()) {
					showLongToast(R.string.trace_toast_end);
				} else {
					mCtrlHandler.stop();
					showLongToast(R.string.trace_toast_finish);
				}
			}
		}

		@Override
		public void onPre() {
			// At the first point a toast says so; pre has already redrawn point 0.
			if (!mapHandler.pre()) {
				showLongToast(R.string.trace_toast_start);
			}
		}

		@Override
		public void showPopVehicle() {
			// The popup exists only to switch between several terminals, so with one it stays
			// closed.
			if (trackEntities.size() > 1) {
				popVehicleSelect.showAtLocation(vehicleSettingView, Gravity.CENTER, 0, 0);
			}
		}

		@Override
		public void reset() {
			// Redraws the selected track from scratch, which sets the index back to -1 and hides
			// the vehicle marker.
			showTrack();
		}
	};
}
