/*
 * Shows one vehicle's track on a map for a chosen time range and lets the user replay it point by
 * point. InquiryHandler turns a preset or custom range into start and end seconds and calls
 * onInquiry, which sends a TrackRequest. buildData sorts the reply, groups the points by terminal
 * id into TrackEntity objects, and then either draws the only terminal or opens a popup to pick
 * one. showTrack hands the picked entity to MapHandler, which draws markers and two polylines and
 * moves an index cursor; CtrlHandler's buttons and Handler timer drive that cursor, and
 * MapCallback fills the info panel for each current point. Everything after reading the intent
 * runs only when it carries a "vehicle" extra.
 */
package com.calvilia.vehicle.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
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
import com.baidu.mapapi.map.OverlayOptions;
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
import com.calvilia.vehicle.adapter.TerminalSelectAdapter;
import com.calvilia.vehicle.dialog.MapTypeDialog;
import com.calvilia.vehicle.dialog.TimePickerDialog;
import com.calvilia.vehicle.bean.TrackEntity;
import com.calvilia.vehicle.bean.TrackPoint;
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.GeocodeRequest;
import com.calvilia.vehicle.net.request.TrackRequest;
import com.calvilia.vehicle.net.result.GeocodeResult;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.utils.DateComparator;
import com.calvilia.vehicle.utils.TimeFormatter;
import com.calvilia.vehicle.utils.Tools;
import com.calvilia.vehicle.view.HeightLimitListView;
import com.calvilia.vehicle.view.ScaleView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *车辆轨迹查询
 */
@InjectContentView(layout = R.layout.app_track)
public class TrackApp extends BaseApp implements BaiduMap.OnMapStatusChangeListener {

	//弹出窗实现车辆轨迹多个终端选择和显示
	private PopupWindow popVehicleSelect;
	/**
	 * Content view of the terminal popup, inflated once in initPop; it is also the anchor passed
	 * to showAtLocation.
	 */
	private View vehicleSettingView;
	private TextView tvVehicle;
	private HeightLimitListView listVehicle;
	private TextView tvNotice1;
	private TextView tvNotice2;

	/**
	 * The three handlers are created in init only when a vehicle is present and stay null
	 * otherwise, so lifecycle methods must null-check them.
	 */
	private CtrlHandler ctrlHandler;
	private MapHandler mapHandler;
	private InquiryHandler inquiryHandler;

	/**
	 * One entity per terminal id from the last successful query, rebuilt by buildData on every
	 * reply; null until the first reply arrives.
	 */
	private List<TrackEntity> trackEntities;
	/**
	 * Index into trackEntities of the terminal that MapHandler animates; buildData sets it back to
	 * 0, popup taps change it, and showTrack and reset read it.
	 */
	private int selectedTerminalIndex;

	@InjectView(id = R.id.mapview)
	private MapView mMapView;
	@InjectView(id = R.id.scale_view)
	private ScaleView scaleView;
	@InjectView(id = R.id.tv_name)
	private TextView tvName;
	@InjectView(id = R.id.tv_stop_info)
	private TextView tvStopInfo;
	@InjectView(id = R.id.tv_address)
	private TextView tvAddress;
	@InjectView(id = R.id.progress_bar)
	private ProgressBar progressBar;
	@InjectView(id = R.id.layout_info)
	private LinearLayout layoutInfo;

	private Vehicle vehicle;
	/**
	 * Point whose details the info panel shows. showTrack sets it to the first point and
	 * mapCallback.onChange sets it later; getAddress geocodes it.
	 */
	private TrackPoint trackPoint;
	private BaiduMap baiduMap;
	@InjectView(id = R.id.cb_map_type)
	private CheckBox cbMapType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Matches InquiryHandler's default id R.id.today, so the title agrees with the first
		// query.
		titleView.setText(getString(R.string.time_today));
		init();
	}

	private void init() {
		// Without the extra nothing below runs: no map listener, no handlers and no query.
		vehicle = (Vehicle) getIntent().getSerializableExtra("vehicle");
		if (vehicle != null) {
			tvName.setText(vehicle.getName());
			mMapView.showZoomControls(false);
			mMapView.showScaleControl(false);
			baiduMap = mMapView.getMap();
			baiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
			baiduMap.getUiSettings().setRotateGesturesEnabled(false);
			baiduMap.setOnMapStatusChangeListener(this);
			View rootView = getWindow().getDecorView();
			inquiryHandler = new InquiryHandler(rootView, inquiryCallback);
			ctrlHandler = new CtrlHandler(rootView, ctrlCallback);
			mapHandler = new MapHandler(this, baiduMap, mapCallback, rootView);
			// Hides the playback controls and stops the timer until data arrives; the request's
			// onSuccess shows them again.
			ctrlHandler.dismiss();
			initPop();
			// Fires the first request during onCreate, using the default range from the start of
			// today to now.
			inquiryHandler.inquiry();
			Drawable drawable = rootView.getContext().getResources().getDrawable(R.drawable.date_arrow_down);
			// setCompoundDrawables uses the drawable's bounds as they are, so they must be set
			// first or the arrow would not appear.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			titleView.setCompoundDrawables(null, null, drawable, null);
			//保持地图缩放级别不变
			float zoomLevel = Settings.getZoomLevel();
			MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(zoomLevel);
			baiduMap.animateMapStatus(u);
			scaleView.setScale(zoomLevel);
		}
	}

	@InjectClick(id = R.id.title_view)
	public void actionTitle(View v) {
		// The dialog opens with the current range preselected, and the user's choice comes back
		// through timeCallback.
		new TimeDialog(this, inquiryHandler.getId(), timeCallback).show();
	}

	@InjectClick(id = R.id.tv_address)
	public void actionAddress(View v) {
		// The check compares against the placeholder text, so a tap on a label that already shows
		// an address does nothing.
		if (tvAddress.getText().toString().equals(getString(R.string.info_address_none))) {
			getAddress();
		}
	}

	/**
	 * Parses the "track" array, sorts it and walks it once. Type 1 points are moving reports and
	 * go into trackPointMap by tid. Type 2 points are stops: each one goes into stopPointMap, and
	 * a clone retyped to 1 also goes into the moving list, so the replay path passes through every
	 * stop. Stop start and end times are filled in from the neighbouring points in this order.
	 */
	private void buildData(JsonObject jo) {
		List<TrackPoint> tps = new ArrayList<TrackPoint>();
		Map<String, List<TrackPoint>> trackPointMap = new HashMap<String, List<TrackPoint>>();
		Map<String, List<TrackPoint>> stopPointMap = new HashMap<String, List<TrackPoint>>();
		Gson gson = new Gson();
		JsonArray array = jo.getAsJsonArray("track");
		// True while the last handled point was a moving one, or before any point; a stop sets it
		// to false.
		boolean save = true;
		TrackPoint lastStopPoint = null;
		TrackPoint lastTrackPoint = null;
		// A new query always starts with the first terminal selected.
		selectedTerminalIndex = 0;
		// 装换为类
		for (int i = 0; i < array.size(); i++) {
			// Each element is turned back into text and read by Gson into a TrackPoint.
			TrackPoint point = gson.fromJson(array.get(i).toString(), TrackPoint.class);
			tps.add(point);
		}
		// 排序 筛选
		Collections.sort(tps, new DateComparator());
		for (TrackPoint point : tps) {
			if (point.getPoint_type() == 1) {
				classifyTrackPoint(trackPointMap, point);
				lastTrackPoint = point;
				save = true;
				// A moving point of the same terminal closes the open stop. Example: a stop at
				// 1300 followed by a move at 1900 gets end time 1900 and no stop stays open.
				if (lastStopPoint != null) {
					if (lastStopPoint.getTid().equals(point.getTid())) {
						lastStopPoint.setEndTime(point.getTimestamp());
						lastStopPoint = null;
					}
				}
			} else if (point.getPoint_type() == 2) {
				// A stop report right after another stop report of the same tid, with no moving
				// point between them and a stop already recorded for this tid, is folded into the
				// open stop by pushing its end time forward instead of adding a new stop marker.
				if (!save && stopPointMap.containsKey(point.getTid())
						&& lastStopPoint.getTid().equals(point.getTid())) {
					lastStopPoint.setEndTime(point.getTimestamp());
					continue;
				}
				// A new stop starts with its end time equal to its own timestamp; a later folded
				// stop or the next moving point of its tid pushes the end time forward.
				save = false;
				lastStopPoint = point;
				lastStopPoint.setEndTime(point.getTimestamp());
				// The start time comes from the previous moving point of the same terminal.
				// Example: move at 1000, stop at 1300, move at 1900 gives a stop from 1000 to
				// 1900, shown as 900 seconds.
				if (lastTrackPoint != null) {
					if (lastTrackPoint.getTid().equals(point.getTid())) {
						point.setStartTime(lastTrackPoint.getTimestamp());
					}
				}

				// The retyped clone becomes the last moving point, so a following stop takes its
				// start time from this location. The stop point itself goes to stopPointMap, where
				// its list index becomes its "S,j" marker title.
				lastTrackPoint = point.clone();
				lastTrackPoint.setPoint_type(1);
				classifyTrackPoint(trackPointMap, lastTrackPoint);
				classifyTrackPoint(stopPointMap, point);
			}
		}
		// 生成运动轨迹列表
		trackEntities = new ArrayList<TrackEntity>();
		Iterator<Map.Entry<String, List<TrackPoint>>> iter = trackPointMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, List<TrackPoint>> entry = iter.next();
			TrackEntity trackEntity = new TrackEntity();
			trackEntity.setName(vehicle.getName());
			// MapHandler later uses the entity's icon as an index into its four-entry images
			// array, so the vehicle's icon is shifted down by one.
			trackEntity.setIcon(vehicle.getIcon() - 1);
			String key = entry.getKey();
			// The list for a key is never empty, because classifyTrackPoint creates a key only
			// together with its first point.
			trackEntity.setDevType(trackPointMap.get(key).get(0).getDevType());
			trackEntity.setTrackPoints(entry.getValue());
			if (stopPointMap.containsKey(key)) {
				trackEntity.setStopPoints(stopPointMap.get(key));
			}
			trackEntity.init();
			trackEntities.add(trackEntity);
		}
		// The settings button, which reopens the terminal popup, is shown only when more than one
		// terminal was found.
		ctrlHandler.showSettingBtn(false);
		// 显示规则：一个终端直接显示，多个终端让用户选择
		if (trackEntities.size() > 1) {
			ctrlHandler.showSettingBtn(true);
			adapter = new TerminalSelectAdapter(trackEntities, this);
			listVehicle.setAdapter(adapter);
			// With several terminals nothing is drawn until the user confirms a choice in the
			// popup.
			popVehicleSelect.showAtLocation(vehicleSettingView, Gravity.CENTER, 0, 0);
		} else if (trackEntities.size() == 1) {
			showTrack(0);
		} else {
			// No points at all hides the controls and shows the no-track toast.
			mapCallback.onError(MapHandler.MapCallback.NO_TRACE);
		}
	}

	/**
	 * 绘制轨迹
	 * 
	 * @param position
	 */
	private void showTrack(int position) {
		// Clearing first removes every overlay and resets the cursor. The selected entity then
		// gets full playback overlays through MapHandler, and every other entity gets a static
		// line through showOtherTrack; the selection is read from selectedTerminalIndex.
		mapHandler.clean();
		// The panel stays hidden until the first mapCallback.onChange.
		layoutInfo.setVisibility(View.INVISIBLE);
		for (int i = 0, len = trackEntities.size(); i < len; i++) {
			if (selectedTerminalIndex == i) {
				TrackEntity trackEntity = trackEntities.get(i);
				mapHandler.updateData(trackEntity);
				// The info panel's point starts at the first point of the selected track.
				trackPoint = trackEntity.getTrackPoints().get(0);
				String address = trackPoint.getAddress();
				if (address.length() > 0) {
					tvAddress.setText(address);
				} else {
					tvAddress.setText(R.string.info_address_none);
				}
			} else {
				showOtherTrack(trackEntities.get(i));
			}
		}
	}

	/**
	 * 绘制其他终端轨迹
	 * 
	 * @param trackEntity
	 */
	private void showOtherTrack(TrackEntity trackEntity) {
		// 组装数据
		List<LatLng> lines = trackEntity.getLines();
		// The start marker is added hidden at (0,0), then moved to the first point and shown. The
		// end marker and the line are drawn only when there are at least two points.
		MarkerOptions options = new MarkerOptions().anchor(0.5f, 0.5f).position(new LatLng(0, 0))
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.track_point_start)).zIndex(1).visible(false);
		Marker marker = (Marker) baiduMap.addOverlay(options);
		marker.setPosition(lines.get(0));
		marker.setVisible(true);
		if (lines.size() > 1) {
			options = new MarkerOptions().anchor(0.5f, 0.5f).position(new LatLng(0, 0))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.track_point_end)).zIndex(1).visible(false);
			marker = (Marker) baiduMap.addOverlay(options);
			marker.setPosition(lines.get(lines.size() - 1));
			marker.setVisible(true);
			// Converts 3 dp to pixels, rounded: a density of 2.0 gives 6.5, cast to 6 px; a
			// density of 1.5 gives 5 px.
			int width = (int) (3 * getResources().getDisplayMetrics().density + 0.5);
			OverlayOptions trackLine = new PolylineOptions().width(width).color(0xAA7E90EC).points(lines);
			baiduMap.addOverlay(trackLine);
		}
	}

	private void initPop() {
		vehicleSettingView = getLayoutInflater().inflate(R.layout.pop_select_vehicle_trace, null);
		tvVehicle = (TextView) vehicleSettingView.findViewById(R.id.tv_vehicle);
		tvNotice1 = (TextView) vehicleSettingView.findViewById(R.id.tv_notice1);
		tvNotice2 = (TextView) vehicleSettingView.findViewById(R.id.tv_notice2);
		listVehicle = (HeightLimitListView) vehicleSettingView.findViewById(R.id.list_vehicle);
		View btnCancel = vehicleSettingView.findViewById(R.id.btn_cancle);
		View btnConfirm = vehicleSettingView.findViewById(R.id.btn_confirm);
		// Caps the list at 300 dp so a long terminal list scrolls inside the popup.
		listVehicle.setListViewHeight(Tools.dip2px(this, 300));
		tvVehicle.setText(getString(R.string.pop_vehicle, vehicle.getName()));
		btnCancel.setOnClickListener(clickListener);
		btnConfirm.setOnClickListener(clickListener);
		popVehicleSelect = new PopupWindow(vehicleSettingView, Tools.dip2px(this, 300), ViewGroup.LayoutParams.WRAP_CONTENT);
		popVehicleSelect.setAnimationStyle(R.style.PopupAnimation);
		// Focusable together with outsideTouchable false means outside touches do not close the
		// popup; only its buttons do, since onBackPressed ignores Back while it shows.
		popVehicleSelect.setFocusable(true);
		popVehicleSelect.setOutsideTouchable(false);
		// A tap only records and highlights the choice; nothing is drawn until confirm.
		listVehicle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedTerminalIndex = position;
				adapter.changeBg(position);
			}
		});
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_cancle:
				// Cancel works only after the notices were hidden by a first confirm, so the first
				// time the popup opens a terminal must be confirmed.
				if (!tvNotice1.isShown()) {
					popVehicleSelect.dismiss();
				}
				break;
			case R.id.btn_confirm:
				// Confirm draws the chosen terminal and hides both notices, which lets later
				// openings be cancelled.
				popVehicleSelect.dismiss();
				showTrack(selectedTerminalIndex);
				if (tvNotice1.getVisibility() == View.VISIBLE) {
					tvNotice1.setVisibility(View.GONE);
					tvNotice2.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Recreated in buildData for every reply that has more than one terminal.
	 */
	private TerminalSelectAdapter adapter;

	private final InquiryHandler.InquiryCallback inquiryCallback = new InquiryHandler.InquiryCallback() {
		@Override
		public void onInquiry(long start, long end) {
			if (vehicle == null) {
				return;
			}
			// The old track, the controls (whose dismiss also stops the timer) and the info panel
			// are cleared before the request goes out.
			mapHandler.clean();
			ctrlHandler.dismiss();
			layoutInfo.setVisibility(View.INVISIBLE);
			// Controls are shown before buildData, which may hide them again through NO_TRACE when
			// the reply has no points.
			HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(TrackApp.this) {
				@Override
				public void onSuccess(HttpResult result) {
					ctrlHandler.show();
					buildData(result.getData());
					InquiryView inquiryView = inquiryHandler.getRootView();
					// Collapses the custom range panel after a successful query, if it is on
					// screen.
					if (inquiryView.isShown()) {
						inquiryView.dismiss();
					}
				}
			};
			TrackRequest request = new TrackRequest(TrackApp.this);
			request.setCarId(vehicle.getId());
			request.setStartTime(start);
			request.setEndTime(end);
			// Start and end are in seconds, as produced by InquiryHandler.inquiry.
			request.asyncExecute(callback);
		}

		@Override
		public void onError(int msgId) {
			// Receives the time picker range messages and shows them as toasts.
			showLongToast(msgId);
		}
	};

	//地图轨迹回调
	private final MapHandler.MapCallback mapCallback = new MapHandler.MapCallback() {
		@Override
		public void onError(int type) {
			// There is no ONE_POINT case, so a one-point track leaves the controls as onSuccess
			// set them. GEOCODE stops the playback timer while an address lookup runs.
			switch (type) {
			case NO_TRACE:
				ctrlHandler.dismiss();
				showLongToast(R.string.trace_toast_no_trace);
				layoutInfo.setVisibility(View.INVISIBLE);
				break;
			case POINTS:
				ctrlHandler.show();
				break;
			case GEOCODE:
				ctrlHandler.stop();
				break;
			}

		}

		@Override
		public void onChange(TrackPoint trackPoint) {
			if (!layoutInfo.isShown()) {
				layoutInfo.setVisibility(View.VISIBLE);
			}
			// Keeps the activity's current point in step, so a tap on the address label geocodes
			// the point on screen.
			TrackApp.this.trackPoint = trackPoint;
			String address = trackPoint.getAddress();
			if (address.length() > 0) {
				tvAddress.setText(address);
			} else {
				tvAddress.setText(R.string.info_address_none);
			}
			if (trackPoint.getPoint_type() == 2) {
				// 设置停留点内容
				if (!tvStopInfo.isShown()) {
					tvStopInfo.setVisibility(View.VISIBLE);
				}
				StringBuffer sb = new StringBuffer();
				// Times are in seconds: a stop from 1000 to 1900 shows formatSecond(900), and each
				// time is multiplied by 1000 to build its Date.
				sb.append("停留：").append(Tools.formatSecond((int) (trackPoint.getEndTime() - trackPoint.getStartTime()))).append("\n");
				sb.append("自 ")
						.append(TimeFormatter.formatYMDHMS(new Date(trackPoint.getStartTime() * 1000L)))
						.append("\n");
				sb.append("至 ").append(
						TimeFormatter.formatYMDHMS(new Date(trackPoint.getEndTime() * 1000L)));
				tvStopInfo.setText(sb.toString());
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
		public void onNext(boolean isStart) {
			// When the cursor is already at the last point, the outcome depends on the caller.
			// From start() the cursor goes back to the first point, so Play restarts the track.
			// From a manual step (timer cancelled) it shows the end toast. From a timer tick it
			// stops playback and shows the finished toast.
			if (!mapHandler.next()) {
				if (isStart) {
					mapHandler.stop();
				} else if (ctrlHandler.isCancel()) {
					showLongToast(R.string.trace_toast_end);
				} else {
					ctrlHandler.stop();
					showLongToast(R.string.trace_toast_finish);
				}
			}
		}

		@Override
		public void onPre() {
			// Returns false at the first point, where pre has already reset the cursor to 0.
			if (!mapHandler.pre()) {
				showLongToast(R.string.trace_toast_start);
			}
		}

		@Override
		public void showPopVehicle() {
			if (trackEntities.size() > 1) {
				popVehicleSelect.showAtLocation(vehicleSettingView, Gravity.CENTER, 0, 0);
			}
		}

		@Override
		public void reset() {
			// Redraws the selected track, which also clears the overlays and moves the cursor back
			// to -1.
			showTrack(selectedTerminalIndex);
		}
	};

	private final TimeDialog.TimeCallback timeCallback = new TimeDialog.TimeCallback() {
		@Override
		public void onChange(int id) {
			// setTime either queries at once or, for R.id.other, opens the custom range panel.
			inquiryHandler.setTime(id);
			switch (id) {
			case R.id.last_hour:
				titleView.setText(getString(R.string.time_last_hour));
				break;
			case R.id.today:
				titleView.setText(getString(R.string.time_today));
				break;
			case R.id.yesterday:
				titleView.setText(getString(R.string.time_yesterday));
				break;
			case R.id.this_week:
				titleView.setText(getString(R.string.time_this_week));
				break;
			case R.id.other:
				// A custom range sends no query until the user presses inquiry, so the old track
				// is cleared here.
				mapHandler.clean();
				ctrlHandler.dismiss();
				layoutInfo.setVisibility(View.INVISIBLE);
				titleView.setText(getString(R.string.time_other_time));
				break;
			}
		}
	};

	/**
	 * Full-screen dialog whose content is MyViewGroup, which draws a dim backdrop and the range
	 * menu below the header. A menu button reports its own id and closes the dialog; any other
	 * touch just closes it.
	 */
	private static class TimeDialog extends Dialog {
		public TimeDialog(Context context, int id, TimeCallback timeCallback) {
			super(context, R.style.MyDialogGuid);
			MyViewGroup viewGroup = new MyViewGroup(context, id, timeCallback, this);
			ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			viewGroup.setLayoutParams(params);
			setContentView(viewGroup);
		}

		private interface TimeCallback {
			void onChange(int id);
		}

		private static class MyViewGroup extends RelativeLayout {
			private TimeCallback timeCallback;
			private Dialog dialog;

			public MyViewGroup(Context context, int id, TimeCallback timeCallback, Dialog dialog) {
				super(context);
				this.timeCallback = timeCallback;
				this.dialog = dialog;
				View view = LayoutInflater.from(context).inflate(R.layout.trace_view_time, this, false);
				Inject.init(this, view);
				// Marks the current range. The id must be one of the five menu ids, which
				// InquiryHandler guarantees.
				view.findViewById(id).setSelected(true);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.setMargins(0, context.getResources().getDimensionPixelOffset(R.dimen.head_height), 0, 0);
				// Grows from zero to full size over 150 ms, pivoting on the top centre, so the
				// menu unfolds down from the title.
				ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0);
				scaleAnimation.setDuration(150);
				view.startAnimation(scaleAnimation);
				addView(view, params);
			}

			@InjectClick(id = R.id.last_hour)
			public void actionLastHour(View v) {
				timeCallback.onChange(v.getId());
				dialog.dismiss();
			}

			@InjectClick(id = R.id.today)
			public void actionToday(View v) {
				timeCallback.onChange(v.getId());
				dialog.dismiss();
			}

			@InjectClick(id = R.id.yesterday)
			public void actionYesterday(View v) {
				timeCallback.onChange(v.getId());
				dialog.dismiss();
			}

			@InjectClick(id = R.id.this_week)
			public void actionThisWeek(View v) {
				timeCallback.onChange(v.getId());
				dialog.dismiss();
			}

			@InjectClick(id = R.id.other)
			public void actionOtherTime(View v) {
				timeCallback.onChange(v.getId());
				dialog.dismiss();
			}

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// Touches that the menu's views do not consume reach this view and close the
				// dialog.
				dialog.dismiss();
				return super.onTouchEvent(event);
			}

			@Override
			protected void dispatchDraw(Canvas canvas) {
				// Half-transparent black drawn before the children, so the menu sits on the dim
				// backdrop.
				canvas.drawColor(0x80000000);
				super.dispatchDraw(canvas);
			}
		}
	}

	/**
	 * Holds the query range as two Calendars plus the chosen menu id, and drives the custom range
	 * panel. Its views are injected from the activity's root view.
	 */
	private static class InquiryHandler {
		@InjectView(id = R.id.trace_inquiry_root)
		private InquiryView rootView;
		@InjectView(id = R.id.trace_start)
		private TextView startView;
		@InjectView(id = R.id.trace_end)
		private TextView endView;
		private InquiryCallback inquiryCallback;
		private int id;
		private Calendar startCalendar;
		private Calendar endCalendar;
		private long startInquiry;
		private long endInquiry;

		private interface InquiryCallback {
			void onInquiry(long start, long end);

			void onError(int msgId);
		}

		public InquiryHandler(View v, InquiryCallback inquiryCallback) {
			Inject.init(this, v);
			rootView.setVisibility(View.INVISIBLE);
			this.inquiryCallback = inquiryCallback;
			// Default range runs from the start of today to now with the seconds cleared. Example:
			// at 14:37:52 the range is 00:00 to 14:37.
			id = R.id.today;
			endCalendar = Calendar.getInstance();
			endCalendar.set(Calendar.SECOND, 0);
			startCalendar = Calendar.getInstance();
			startCalendar.setTimeInMillis(endCalendar.getTimeInMillis());
			startCalendar.set(Calendar.HOUR_OF_DAY, 0);
			startCalendar.set(Calendar.MINUTE, 0);
		}

		public int getId() {
			return id;
		}

		public void setTime(int id) {
			switch (id) {
			case R.id.last_hour:
				endCalendar = Calendar.getInstance();
				endCalendar.set(Calendar.SECOND, 0);
				// One hour back from now: 14:37 gives 13:37 to 14:37.
				startCalendar.setTimeInMillis(endCalendar.getTimeInMillis());
				startCalendar.add(Calendar.HOUR_OF_DAY, -1);
				break;
			case R.id.today:
				endCalendar = Calendar.getInstance();
				endCalendar.set(Calendar.SECOND, 0);
				startCalendar.setTimeInMillis(endCalendar.getTimeInMillis());
				startCalendar.set(Calendar.HOUR_OF_DAY, 0);
				startCalendar.set(Calendar.MINUTE, 0);
				break;
			case R.id.yesterday:
				endCalendar = Calendar.getInstance();
				endCalendar.set(Calendar.HOUR_OF_DAY, 0);
				endCalendar.set(Calendar.MINUTE, 0);
				endCalendar.set(Calendar.SECOND, 0);
				// Start copies today 00:00 before end is moved back one minute, so the range is
				// yesterday 00:00 to 23:59.
				startCalendar.setTimeInMillis(endCalendar.getTimeInMillis());
				endCalendar.add(Calendar.MINUTE, -1);
				startCalendar.add(Calendar.DATE, -1);
				break;
			case R.id.this_week:
				endCalendar = Calendar.getInstance();
				endCalendar.set(Calendar.SECOND, 0);
				startCalendar.setTimeInMillis(endCalendar.getTimeInMillis());
				startCalendar.set(Calendar.HOUR_OF_DAY, 0);
				startCalendar.set(Calendar.MINUTE, 0);
				startCalendar.set(Calendar.SECOND, 0);
				int day = startCalendar.get(Calendar.DAY_OF_WEEK);
				// Counts back to Monday using Calendar's SUNDAY=1 and MONDAY=2: Monday gives 0,
				// Wednesday gives -2, Sunday gives -6.
				day = -(day == Calendar.SUNDAY ? 6 : day - 2);
				startCalendar.add(Calendar.DATE, day);
				break;
			case R.id.other:
				// Choosing custom again keeps the range already set. Otherwise the case falls
				// through to default, so the panel opens with today's range.
				if (this.id == R.id.other) {
					break;
				}
			default:
				endCalendar = Calendar.getInstance();
				endCalendar.set(Calendar.SECOND, 0);
				startCalendar.setTimeInMillis(endCalendar.getTimeInMillis());
				startCalendar.set(Calendar.HOUR_OF_DAY, 0);
				startCalendar.set(Calendar.MINUTE, 0);
				break;
			}
			this.id = id;
			// Custom shows the panel and waits for the inquiry button; presets query at once.
			if (this.id == R.id.other) {
				rootView.setVisibility(View.VISIBLE);
				startView.setText(TimeFormatter.formatYMDHM(startCalendar));
				endView.setText(TimeFormatter.formatYMDHM(endCalendar));
				rootView.show();
			} else {
				rootView.setVisibility(View.INVISIBLE);
				inquiry();
			}
		}

		public void inquiry() {
			// Milliseconds become whole seconds, and the remainder is dropped.
			startInquiry = startCalendar.getTimeInMillis() / 1000;
			endInquiry = endCalendar.getTimeInMillis() / 1000;
			inquiryCallback.onInquiry(startInquiry, endInquiry);
		}

		@InjectClick(id = R.id.trace_inquiry)
		public void actionInquiry(View v) {
			inquiry();
		}

		@InjectClick(id = R.id.trace_start)
		public void actionStart(View v) {
			new TimePickerDialog.Builder(v.getContext()).setMillis(startCalendar.getTimeInMillis())
					.setListener(startListener).build().show();
		}

		@InjectClick(id = R.id.trace_end)
		public void actionEnd(View v) {
			new TimePickerDialog.Builder(v.getContext()).setMillis(endCalendar.getTimeInMillis())
					.setListener(endListener).build().show();
		}

		private final TimePickerDialog.OnClickListener startListener = new TimePickerDialog.OnClickListener() {
			@Override
			public void onClick(Dialog dialog, long millis) {
				// A start after the end is rejected and changes nothing. Otherwise a span over 7
				// days (604,800,000 ms, which still fits in an int) pulls the end to start plus 7
				// days: a start 10 days before the end keeps the start and moves the end.
				if (millis > endCalendar.getTimeInMillis()) {
					inquiryCallback.onError(R.string.trace_toast_timestart_less_timeend);
				} else {
					startCalendar.setTimeInMillis(millis);
					startView.setText(TimeFormatter.formatYMDHM(startCalendar));
					if (endCalendar.getTimeInMillis() - millis > 7 * 24 * 60 * 60 * 1000) {
						inquiryCallback.onError(R.string.trace_toast_time_is_out_of_range);
						endCalendar.setTimeInMillis(millis + 7 * 24 * 60 * 60 * 1000);
						endView.setText(TimeFormatter.formatYMDHM(endCalendar));
					}
				}
			}
		};

		private final TimePickerDialog.OnClickListener endListener = new TimePickerDialog.OnClickListener() {
			@Override
			public void onClick(Dialog dialog, long millis) {
				// Mirrors startListener: an end before the start is rejected, and a span over 7
				// days moves the start to end minus 7 days.
				if (millis < startCalendar.getTimeInMillis()) {
					inquiryCallback.onError(R.string.trace_toast_timeend_greater_timestart);
				} else {
					endCalendar.setTimeInMillis(millis);
					endView.setText(TimeFormatter.formatYMDHM(endCalendar));
					if (millis - startCalendar.getTimeInMillis() > 7 * 24 * 60 * 60 * 1000) {
						inquiryCallback.onError(R.string.trace_toast_time_is_out_of_range);
						startCalendar.setTimeInMillis(millis - 7 * 24 * 60 * 60 * 1000);
						startView.setText(TimeFormatter.formatYMDHM(startCalendar));
					}
				}
			}
		};

		public InquiryView getRootView() {
			return rootView;
		}
	}

	/**
	 * Playback controls. isCancel true means stopped. While playing, the class posts itself on a
	 * main-thread Handler and each run steps the track once. speed is the delay in ms between
	 * steps: 2000 slow, 1000 mid, 500 fast.
	 */
	private static class CtrlHandler implements Runnable {
		@InjectView(id = R.id.trace_ctrl_root)
		private View rootView;
		@InjectView(id = R.id.trace_play)
		private ImageView playView;
		@InjectView(id = R.id.trace_stop)
		private ImageView stopView;

		@InjectView(id = R.id.btn_setting)
		private ImageView btnSetting;
		@InjectView(id = R.id.cb_speed_slow)
		private CheckBox cbSpeedSlow;
		@InjectView(id = R.id.cb_speed_mid)
		private CheckBox cbSpeedMid;
		@InjectView(id = R.id.cb_speed_fast)
		private CheckBox cbSpeedFast;
		private CtrlCallback ctrlCallback;

		private Handler handler = new Handler();
		private boolean isCancel = true;
		private int speed = 1000;

		public CtrlHandler(View v, CtrlCallback ctrlCallback) {
			Inject.init(this, v);
			this.ctrlCallback = ctrlCallback;
		}

		@InjectClick(id = R.id.trace_next)
		public void actionNext(View v) {
			ctrlCallback.onNext(false);
		}

		@InjectClick(id = R.id.trace_pre)
		public void actionPre(View v) {
			ctrlCallback.onPre();
		}

		@InjectClick(id = R.id.trace_play)
		public void actionPlay(View v) {
			// One button toggles between play and pause.
			if (isCancel) {
				start();
			} else {
				stop();
			}
		}

		@InjectClick(id = R.id.trace_stop)
		public void actionStop(View v) {
			// Stop always returns the map to the start of the selected track, whether or not it
			// was playing.
			if (!isCancel) {
				stop();
			}
			ctrlCallback.reset();
		}

		@InjectClick(id = R.id.btn_setting)
		public void actionSetting(View v) {
			ctrlCallback.showPopVehicle();

		}

		@InjectClick(id = R.id.cb_speed_slow)
		public void actionSlow(View v) {
			// The three boxes act as a radio group: clicking the checked box unchecks it, so it is
			// checked again and speed stays as it was.
			if (cbSpeedSlow.isChecked()) {
				cbSpeedMid.setChecked(false);
				cbSpeedFast.setChecked(false);
				speed = 2000;
			} else {
				cbSpeedSlow.setChecked(true);
			}
		}

		@InjectClick(id = R.id.cb_speed_mid)
		public void actionMid(View v) {
			if (cbSpeedMid.isChecked()) {
				cbSpeedSlow.setChecked(false);
				cbSpeedFast.setChecked(false);
				speed = 1000;
			} else {
				cbSpeedMid.setChecked(true);
			}
		}

		@InjectClick(id = R.id.cb_speed_fast)
		public void actionFast(View v) {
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

		public void dismiss() {
			rootView.setVisibility(View.GONE);
			stop();
		}

		public void start() {
			isCancel = false;
			// Removing pending posts first keeps two timer chains from running at once. The first
			// tick comes after 1000 ms whatever the speed, and one step happens right away through
			// onNext(true).
			handler.removeCallbacks(this);
			handler.postDelayed(this, 1000);
			ctrlCallback.onNext(true);
			playView.setSelected(false);
		}

		public void stop() {
			isCancel = true;
			// Removing the posted runnable is what halts the loop; run also checks isCancel in
			// case a tick is already running.
			handler.removeCallbacks(this);
			// playView's selected state shows the stopped icon; start clears it.
			playView.setSelected(true);
		}

		public void showSettingBtn(boolean show) {
			btnSetting.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		@Override
		public void run() {
			if (!isCancel) {
				ctrlCallback.onNext(false);
				handler.postDelayed(this, speed);
			}
		}

		private interface CtrlCallback {
			void onNext(boolean isStart);

			void onPre();

			void reset();

			void showPopVehicle();
		}
	}

	/**
	 * Collapsible panel that hides its contents by scrolling up by their measured height. Scroll Y
	 * 0 means open and Y equal to that height means closed; the Scroller animates between them.
	 */
	public static class InquiryView extends LinearLayout {
		@InjectView(id = R.id.trace_inquiry_ctrl)
		private ImageView ctrlView;
		@InjectView(id = R.id.trace_inquiry_contents)
		private View contentsView;
		private Scroller scroller;

		public InquiryView(Context context, AttributeSet attrs) {
			super(context, attrs);
			scroller = new Scroller(context);
		}

		@Override
		protected void onFinishInflate() {
			super.onFinishInflate();
			// Injection waits until inflation has finished, when the child views exist.
			Inject.init(this, this);
		}

		@InjectClick(id = R.id.trace_inquiry_ctrl)
		public void actionCtrl(View v) {
			if (getScrollY() == 0) {
				dismiss();
			} else {
				show();
			}
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			if (t == 0) {
				// The arrow icon changes only at the two end positions, not mid-animation.
				ctrlView.setImageResource(R.drawable.inquiry_up);
			} else if (t == contentsView.getMeasuredHeight()) {
				ctrlView.setImageResource(R.drawable.inquiry_down);
			}
		}

		@Override
		public void computeScroll() {
			if (scroller.computeScrollOffset()) {
				scrollTo(scroller.getCurrX(), scroller.getCurrY());
				postInvalidate();
			}
		}

		public void show() {
			int y = getScrollY();
			// The duration equals the distance in ms: closed at 300 px, it opens over 300 ms.
			scroller.startScroll(0, y, 0, -y, y);
			postInvalidate();
		}

		public void dismiss() {
			int y = getScrollY();
			// Scrolls the rest of the way to the contents height; from fully open at 300 px it
			// moves 300 px over 300 ms.
			int dy = contentsView.getMeasuredHeight() - y;
			scroller.startScroll(0, y, 0, dy, dy);
			postInvalidate();
		}
	}

	//地图操作
	private static class MapHandler implements BaiduMap.OnMapClickListener, BaiduMap.OnMarkerClickListener {
		private final Context context;
		private final BaiduMap baiduMap;
		private final MapCallback mapCallback;
		private List<TrackPoint> trackPoints;
		private List<TrackPoint> stopPoints;
		private LatLngBounds bounds;
		private List<LatLng> lines;
		private int icon;
		/**
		 * -1 means no current point; otherwise the index is 0 to trackPoints.size()-1.
		 */
		private int index = -1;
		private Polyline startLine;
		private Polyline endLine;
		private Marker marker;
		/**
		 * Root view whose measured size bounds the on-screen check in isPointInVisible.
		 */
		private View view;

		/**
		 * When true, update also routes the current marker through onMarkerClick. A map tap away
		 * from the track clears it, and clean or a tap on the moving marker sets it again.
		 */
		private boolean isShowInfoWindow;
		// 车辆icon
		private int[] images = {
				R.drawable.track_point_motorcycle,
				R.drawable.track_point_vehicle,
				R.drawable.track_point_truck,
				R.drawable.track_point_bus
		};

		public MapHandler(Context context, BaiduMap baiduMap, MapCallback mapCallback, View v) {
			this.context = context;
			this.baiduMap = baiduMap;
			this.mapCallback = mapCallback;
			this.baiduMap.setOnMapClickListener(this);
			this.baiduMap.setOnMarkerClickListener(this);
			this.view = v;
			new InfoHandler(context, infoCallback);
		}

		public void clean() {
			index = -1;
			// Removes every overlay on the map, including those drawn by showOtherTrack.
			baiduMap.clear();
			isShowInfoWindow = true;
		}

		public void stop() {
			index = 0;
			update();
		}

		public boolean pre() {
			// Example: at index 0 the cursor drops to -1, is put back to 0 and redrawn, and false
			// is returned.
			index--;
			if (index < 0) {
				index = 0;
				update();
				return false;
			} else {
				update();
			}
			return true;
		}

		public boolean next() {
			// From the -1 state the first call moves to point 0.
			if (index >= trackPoints.size() - 1) {
				return false;
			}
			index++;
			update();
			return true;
		}

		//front和end的起点位置变化，确保地图更新
		private void update() {
			// subList's end index is exclusive, so index+1 keeps the current point in the
			// travelled line, and both lines share it. Example: five points at index 2 give start
			// [0,1,2] and end [2,3,4]. The start line is hidden below index 1 and the end line at
			// the last point, because one point makes no line.
			if (startLine == null) {
				// a one-point track has no lines
			} else if (index < 1) {
				startLine.setVisible(false);
			} else {
				startLine.setVisible(true);
				startLine.setPoints(lines.subList(0, index + 1));
			}
			if (endLine == null) {
				// a one-point track has no lines
			} else if (index >= lines.size() - 1) {
				endLine.setVisible(false);
			} else {
				endLine.setVisible(true);
				endLine.setPoints(lines.subList(index, lines.size()));
			}
			//data赋值
			if (index >= 0 && index < trackPoints.size()) {
				TrackPoint trackPoint = trackPoints.get(index);
				mapCallback.onChange(trackPoint);
				marker.setIcon(BitmapDescriptorFactory.fromResource(images[icon]));
				// The moving marker takes the current index as its title, so a tap on it reports
				// this point.
				marker.setTitle(String.format("T,%1$d", index));
				marker.setVisible(true);
				marker.setPosition(trackPoint.getPoint());
				if (isShowInfoWindow) {
					onMarkerClick(marker);
				}
				//Point 2d位点
				Point point = baiduMap.getProjection().toScreenLocation(new LatLng(trackPoint.getLatitude(), trackPoint.getLongitude()));
				//地图移动到可视范围
				if (isPointInVisible(point)) {
					// The map recentres only when the current point has left the visible area, so
					// playback does not pan on every step.
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(new LatLng(trackPoint.getLatitude(), trackPoint.getLongitude()));
					baiduMap.animateMapStatus(u);
				}
			} else {
				marker.setVisible(false);
			}

		}

		private boolean isPointInVisible(Point point) {
			// Returns true when the screen point lies outside the root view's measured area.
			return point.x < 0 || point.x > view.getMeasuredWidth() || point.y < 0 || point.y > view.getMeasuredHeight();
		}

		public void updateData(TrackEntity trackEntity) {
			trackPoints = trackEntity.getTrackPoints();
			stopPoints = trackEntity.getStopPoints();
			bounds = trackEntity.getBounds();
			lines = trackEntity.getLines();
			// Empty, one-point and multi-point tracks are handled apart; MapCallback hears which
			// case applies.
			if (trackPoints.size() == 0) {
				mapCallback.onError(MapCallback.NO_TRACE);
			} else if (trackPoints.size() == 1) {
				mapCallback.onError(MapCallback.ONE_POINT);
				//轨迹点object
				TrackPoint point = trackPoints.get(0);
				LatLng latLng = point.getPoint();
				MarkerOptions markerOption = new MarkerOptions().position(latLng).title(String.format("T,%1$d", 0))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.iv_marker_end));
				marker = (Marker) baiduMap.addOverlay(markerOption);
				// A single point has no bounds to fit, so the map zooms to level 17 on it.
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(latLng, 17);
				baiduMap.animateMapStatus(u);
			} else {
				mapCallback.onError(MapCallback.POINTS);
				//轨迹起点
				TrackPoint firstPoint = trackPoints.get(0);
				// The start and end markers use the two highest z indexes so they stay above the
				// moving marker (2) and the stop markers (3 and up).
				MarkerOptions overlay = new MarkerOptions().position(firstPoint.getPoint()).zIndex(Integer.MAX_VALUE - 1).title(String.format("T,%1$d", 0))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.iv_marker_start));
                baiduMap.addOverlay(overlay);
				//轨迹终点
				TrackPoint endPoint = trackPoints.get(trackPoints.size() - 1);
				overlay = new MarkerOptions().position(endPoint.getPoint()).zIndex(Integer.MAX_VALUE).title(String.format("T,%1$d", trackPoints.size() - 1))
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.iv_marker_end));
                baiduMap.addOverlay(overlay);
				//轨迹车辆
				overlay = new MarkerOptions().position(new LatLng(0, 0)).zIndex(2).visible(false)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.track_point_vehicle));
				// startLine and endLine are created only in this branch; a one-point track's moving
				// marker is its end marker.
				marker = (Marker) baiduMap.addOverlay(overlay);
				int i = 3;
				int j = 0;
				for (TrackPoint point : stopPoints) {
					overlay = new MarkerOptions().position(point.getPoint()).zIndex(i++).title(String.format("S,%1$d", j++))
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.iv_marker_stop));
                    baiduMap.addOverlay(overlay);
				}
				List<LatLng> points = new ArrayList<LatLng>();
				points.add(new LatLng(0, 0));
				points.add(new LatLng(0, 0));
				// Same 3 dp to pixels rounding as in showOtherTrack.
				int width = (int) (3 * context.getResources().getDisplayMetrics().density + 0.5);
				//轨迹线 (以前的，以后的)
				OverlayOptions options = new PolylineOptions().color(0x99F10A52).points(points).zIndex(0).width(width).visible(false);
				// Created hidden; update gives it points 0..index and shows it from index 1.
				startLine = (Polyline) baiduMap.addOverlay(options);
				options = new PolylineOptions().color(0x9900A0E9).width(width).points(lines).zIndex(1);
				endLine = (Polyline) baiduMap.addOverlay(options);
				//地图移动并缩放到轨迹范围
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLngBounds(bounds);
				baiduMap.animateMapStatus(u);
			}
			// Read by update as the index into images.
			icon = trackEntity.getIcon();
		}

		private interface MapCallback {
			int NO_TRACE = 0x01;
			int ONE_POINT = 0x02;
			int POINTS = 0x03;
			int GEOCODE = 0x04;

			void onError(int type);

			void onChange(TrackPoint trackPoint);

			void hideInfo();
		}

		//离车辆轨线较近的位置被点击触发，地图移动到可视区域
		@Override
		public void onMapClick(LatLng latLng) {
			mapCallback.hideInfo();
			// Needs at least three points, because only the points between the first and the last
			// are candidates.
			if (lines == null || lines.size() < 3) {
				return;
			}
			double dis = Double.MAX_VALUE;
			LatLng other;
			int minIndex = 0;
			int size = lines.size() - 1;
			for (int i = 1; i < size; i++) {
				other = lines.get(i);
				// Sum of the latitude and longitude differences in degrees; it is used only to
				// pick the nearest point.
				double dix = Math.abs(other.latitude - latLng.latitude) + Math.abs(other.longitude - latLng.longitude);
				if (dix < dis) {
					dis = dix;
					minIndex = i;
				}
			}
			other = lines.get(minIndex);
			Point p1 = baiduMap.getProjection().toScreenLocation(latLng);
			Point p2 = baiduMap.getProjection().toScreenLocation(other);
			dis = Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
			// The pick counts only if the tap is within 40 screen pixels of that point: a tap 30
			// px from point 4 moves the cursor to 4, while a tap farther off hides the info window
			// and stops its refresh.
			if (dis < 40) {
				index = minIndex;
				update();
			} else {
				isShowInfoWindow = false;
				baiduMap.hideInfoWindow();
			}
		}

		@Override
		public void onMapPoiClick(MapPoi mapPoi) {
		}

		@Override
		public boolean onMarkerClick(Marker marker) {
			// Untitled markers, such as those from showOtherTrack, are consumed with no effect.
			if (marker.getTitle() == null) {
				return true;
			}
			String[] parts = marker.getTitle().split(",");
			// "S,2" shows stopPoints[2] and "T,5" shows trackPoints[5]; returning true stops the
			// map's default marker handling.
			int i = Integer.parseInt(parts[1]);
			if (parts[0].equals("S")) {
				TrackPoint trackPoint = stopPoints.get(i);
				mapCallback.onChange(trackPoint);
			} else {
				TrackPoint trackPoint = trackPoints.get(i);
				mapCallback.onChange(trackPoint);
			}
			if (marker == this.marker) {
				isShowInfoWindow = true;
			}
			return true;
		}

		private interface InfoCallback {
			void onStart();

			void onFinish();

			void onFinish(TrackPoint trackPoint, boolean isAlert);

			void onFinish(TrackPoint trackPoint);
		}

		private final InfoCallback infoCallback = new InfoCallback() {
			@Override
			public void onStart() {
				// A running address lookup pauses playback through the GEOCODE case.
				mapCallback.onError(MapCallback.GEOCODE);
			}

			@Override
			public void onFinish() {
				baiduMap.hideInfoWindow();
			}

			@Override
			public void onFinish(TrackPoint trackPoint, boolean isAlert) {

			}

			@Override
			public void onFinish(TrackPoint trackPoint) {
				mapCallback.onChange(trackPoint);
			}
		};

		/**
		 * Info window click handler that looks up an address only when the point has none yet. On
		 * success it stores the address on the point and reports it through InfoCallback.
		 * trackPoint is checked before stopPoint.
		 */
		private static class InfoHandler extends HttpCallback<GeocodeResult> implements
				InfoWindow.OnInfoWindowClickListener {
			private final Context context;
			private TrackPoint trackPoint;
			private TrackPoint stopPoint;
			private final InfoCallback infoCallback;
			private boolean isAlert;

			public InfoHandler(Context context, InfoCallback infoCallback) {
				super(context);
				this.context = context;
				this.infoCallback = infoCallback;
			}

			@Override
			public void onInfoWindowClick() {
				if (trackPoint != null) {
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
			}

			@Override
			public void onSuccess(GeocodeResult result) {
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

	@Override
	public void onBackPressed() {
		// Back is ignored while the terminal popup is open, so a terminal has to be picked. Without
		// a vehicle there is no popup.
		if (popVehicleSelect != null && popVehicleSelect.isShowing()) {
			return;
		}
		// Closes with the zoom-out transition.
		finish();
		overridePendingTransition(R.anim.zoomout_open, R.anim.zoomout);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause for MobclickAgent page tracking.
		MobclickAgent.onPageStart(getClass().getSimpleName());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the timer so playback does not keep posting while the page is hidden. Without a
		// vehicle there are no controls.
		if (ctrlHandler != null) {
			ctrlHandler.stop();
		}
		MobclickAgent.onPageEnd(getClass().getSimpleName());
	}

	@Override
	public void onDestroy() {
		// Stopping removes the pending timer post before the activity goes away.
		if (ctrlHandler != null) {
			ctrlHandler.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onMapStatusChangeStart(MapStatus mapStatus) {

	}

	@Override
	public void onMapStatusChange(MapStatus mapStatus) {
	}

	@Override
	public void onMapStatusChangeFinish(MapStatus mapStatus) {
		// Only whole zoom levels are compared: 15.2 to 15.8 leaves the scale alone, while 15.8 to
		// 16.1 updates it.
		if ((int) scaleView.getZoomLevel() != (int) mapStatus.zoom) {
			scaleView.setScale(mapStatus.zoom);
		}
	}

	@InjectClick(id = R.id.cb_map_type)
	private void actionMapType(View v) {
		int[] vLoc = new int[2];
		Rect rect = new Rect();
		cbMapType.getLocationOnScreen(vLoc);
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		// Places the dialog from the checkbox's screen position relative to the visible window
		// frame.
		MapTypeDialog mapTypeDialog = new MapTypeDialog(this, baiduMap, vLoc[1] - rect.top - 25, rect.width() - vLoc[0]);
		mapTypeDialog.show();
		cbMapType.setChecked(true);
		// The checkbox stays checked while the dialog shows; DialogMonitor clears it once the
		// dialog closes.
		new Thread(new DialogMonitor(mapTypeDialog)).start();
	}

	@InjectClick(id = R.id.bt_zoom_in)
	private void zoomIn(View v) {
		MapStatus ms = baiduMap.getMapStatus();
		float level = ms.zoom;
		// One level per tap, within 3 to 19.
		if (level < 19) {
			MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(level + 1);
			baiduMap.animateMapStatus(u);
		}
	}

	@InjectClick(id = R.id.bt_zoom_out)
	private void zoomOut(View v) {
		MapStatus ms = baiduMap.getMapStatus();
		float level = ms.zoom;
		if (level > 3) {
			MapStatusUpdate u = MapStatusUpdateFactory.zoomTo(level - 1);
			baiduMap.animateMapStatus(u);
		}
	}


	/**
	 * Background poller that checks every 200 ms whether the map type dialog is still showing,
	 * then unchecks the checkbox on the UI thread with post, since views may be touched only
	 * there.
	 */
	class DialogMonitor implements Runnable {
		MapTypeDialog mapTypeDialog;

		public DialogMonitor(MapTypeDialog mapTypeDialog) {
			this.mapTypeDialog = mapTypeDialog;
		}

		@Override
		public void run() {
			while (mapTypeDialog.isShowing()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			cbMapType.post(new Runnable() {
				@Override
				public void run() {
					cbMapType.setChecked(false);
				}
			});
		}
	}

	/**
	 * Appends to the list for the point's tid, creating it on first use, so each list keeps the
	 * sorted order of buildData.
	 */
	private void classifyTrackPoint(Map<String, List<TrackPoint>> trackPointMap, TrackPoint point) {
		String tid = point.getTid();
		if (trackPointMap.containsKey(tid)) {
			trackPointMap.get(tid).add(point);
		} else {
			List<TrackPoint> points = new ArrayList<TrackPoint>();
			points.add(point);
			trackPointMap.put(tid, points);
		}
	}

	/**
	 * 获取地址
	 */
	private void getAddress() {

		// The point asked about; playback may move trackPoint on before the reply arrives.
		final TrackPoint point = trackPoint;
		// The spinner replaces the label while the request runs; onEnd puts the label back on both
		// success and error.
		progressBar.setVisibility(View.VISIBLE);
		tvAddress.setVisibility(View.GONE);
		HttpCallback<GeocodeResult> callback = new HttpCallback<GeocodeResult>(this) {

			@Override
			public void onEnd() {
				super.onEnd();
				progressBar.setVisibility(View.GONE);
				tvAddress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onError(String result, int errCode, String desc) {
				super.onError(result, errCode, desc);
				// On failure the placeholder returns, so a later tap on the label can retry.
				tvAddress.setText(R.string.info_address_none);
			}

			@Override
			public void onSuccess(GeocodeResult result) {
				String address = result.getAddress().getDescription();
				// Shown only while its point is still the current one.
				if (point == trackPoint) {
					tvAddress.setText(address);
				}
				// The address is kept on the point even if it is no longer shown, so that point
				// later shows it without a new request.
				point.setAddress(address);
			}
		};

		GeocodeRequest request = new GeocodeRequest(this);
		request.setLatitude(trackPoint.getLatitude());
		request.setLongitude(trackPoint.getLongitude());

		// The inline progress bar is used here, so the shared progress dialog is turned off.
		callback.setShowProgressDialog(false);
		request.asyncExecute(callback);
	}


}
