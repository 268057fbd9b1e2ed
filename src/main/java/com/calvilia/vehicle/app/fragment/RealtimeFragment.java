/*
 * Shows one vehicle on a Baidu map and keeps it current. init sets up the map, the location client
 * and the first load. getVehicle stores the server's answer in mVehicle, and update redraws the
 * marker, accuracy circle, address and button states from it. Push and app broadcasts arrive
 * through onReceive, which patches mVehicle or reloads it. Tracking keeps a capped point list, a
 * polyline and an end marker per terminal id in maps that startTrack, stopTrack, onShow and
 * onActivityResult keep in step. Finding a car turns on phone location, and fixes may start
 * driving route searches drawn by MyDrivingRouteOverlay.
 */
package com.calvilia.vehicle.app.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.overlayutil.OverlayManager;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.Constants;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.Windows;
import com.calvilia.vehicle.adapter.TerminalInfoAdapter;
import com.calvilia.vehicle.bean.Alert;
import com.calvilia.vehicle.bean.S13;
import com.calvilia.vehicle.bean.Terminal;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.db.HistoryDao;
import com.calvilia.vehicle.dialog.AlertDialog;
import com.calvilia.vehicle.dialog.InputDialog;
import com.calvilia.vehicle.dialog.MapTypeDialog;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.GeocodeRequest;
import com.calvilia.vehicle.net.request.VehicleInfoRequest;
import com.calvilia.vehicle.net.request.GetWarningRequest;
import com.calvilia.vehicle.net.request.ModifyVehicleRequest;
import com.calvilia.vehicle.net.request.TerminalSwitchRequest;
import com.calvilia.vehicle.net.result.GeocodeResult;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.utils.GPSUtil;
import com.calvilia.vehicle.utils.TimeFormatter;
import com.calvilia.vehicle.utils.Tools;
import com.calvilia.vehicle.view.HeightLimitListView;
import com.calvilia.vehicle.view.popupWindow.PopUseMapMenu;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时位置应用
 */
@InjectContentView(layout = R.layout.fragment_realtime)
public class RealtimeFragment extends MapFragment implements BaiduMap.OnMapStatusChangeListener {
    
    /**
     * The progress bar takes tvAddress's place while a geocode request started from getAddress is
     * running; that request's onEnd swaps the two back.
     */
    @InjectView(id = R.id.progress_bar) private ProgressBar progressBar;
    /**
     * The traffic box's checked state drives the traffic layer: init reads it, actionRoad saves it
     * to Settings, and onShow restores it from Settings.
     */
    @InjectView(id = R.id.cb_road) private CheckBox cbRoad;
    @InjectView(id = R.id.cb_info) private CheckBox cbInfo;
    @InjectView(id = R.id.cb_remark) private CheckBox cbRemark;
    /**
     * Marked selected while the map type dialog is open and unselected again from the dialog's
     * dismiss listener.
     */
    @InjectView(id = R.id.cb_map_type) private ImageButton cbMapType;
    @InjectView(id = R.id.tv_car_name) private TextView tvCarName;
    @InjectView(id = R.id.tv_remark) private TextView tvRemark;
    /**
     * Its icon reflects the terminals' online and device mode state and is chosen at the end of
     * every update.
     */
    @InjectView(id = R.id.img_terminal_operation) private ImageButton btnOperation;
    @InjectView(id = R.id.tv_address) private TextView tvAddress;
    @InjectView(id = R.id.tv_warning) private TextView tvWarning;
    /**
     * Terminal list, filled with a new adapter each time actionInfo opens it and capped at 170dp
     * high in init; a map tap or a change of vehicle hides it.
     */
    @InjectView(id = R.id.list_info) private HeightLimitListView lvTerminalInfo;
    @InjectView(id = R.id.layout_info) private RelativeLayout layoutInfo;
    @InjectView(id = R.id.layout_search) private LinearLayout layoutSearch;
    @InjectView(id = R.id.layout_warning) private LinearLayout layoutWarning;
    /**
     * Banner offering to switch off wifi on terminals; its visibility is decided in update only
     * while mIsShowWifiHint is true.
     */
    @InjectView(id = R.id.layout_turn_off_wifi) private LinearLayout layoutTurnOffWifi;
    @InjectView(id = R.id.layout_zoom) private LinearLayout layoutZoom;
    @InjectView(id = R.id.layout_widgets_bottom) private LinearLayout layoutWidgetsBottom;
    @InjectView(id = R.id.layout_widgets_top) private LinearLayout layoutWidgetsTop;
    /**
     * Selected means the map is centred on the vehicle, or the vehicle has no usable point;
     * actionLocation then reloads the vehicle instead of re-centring.
     */
    @InjectView(id = R.id.btn_location) private ImageButton btnLocation;

    /**
     * Accuracy circle of the current position. update removes it before redrawing, startTrack
     * removes it when tracking begins, and onShow adds a new one after clearing the map.
     */
    private Overlay circleOverlay; // 精度圆圈
    
    /**
     * Set by startFind so only the first phone fix after finding starts moves the map to the
     * phone.
     */
    private boolean isFirstLoc ; // 是否第一次定位
    /**
     * Width in pixels of track lines and route lines, computed in init from 3dp.
     */
    private int lineWidth;
    /**
     * Phone fix that started the last driving route search; null makes the next fix far enough
     * from the target start a new search.
     */
    private BDLocation mLastLocation;
    
    /**
     * Find mode: with mOnFindingLatLng as target and mOnFindingDeviceId as the terminal, set in
     * startFind, moved by S13 pushes and onActivityResult, and cleared in stopFind.
     */
    private boolean mIsOnFinding;
    /**
     * While true, update leaves the vehicle marker and circle alone and S13 pushes extend the
     * per-terminal track lines instead.
     */
    private boolean mIsOnTracking;
    private LatLng mOnFindingLatLng;
    private String mOnFindingDeviceId;
    private Vehicle mVehicle;
    /**
     * Turned on when update first centres a vehicle, and off when the user hides the wifi banner
     * or a wifi switch-off succeeds.
     */
    private boolean mIsShowWifiHint;
    /**
     * True while the show or hide animation of the search bar runs; map taps and opening the
     * terminal list are ignored meanwhile.
     */
    private boolean isWidgetsMoving;

    /**
     * A track list that grows past this size loses its oldest point, so each line shows at most
     * the latest 100 fixes.
     */
    private final int MAX_POINTS_SIZE = 100; // 轨迹保留最大的点数
    /**
     * When non-null, S13 packets with a different t_type are dropped; it is reset to null whenever
     * the shown vehicle changes.
     */
    private String trackType = null; // 是否在轨迹模式下ACC点火型：S13.t_type
    /**
     * These four maps share terminal ids as keys. onHide clears only markers and trackLines, so
     * trackPoints and trackTerminals survive a hide and onShow redraws from trackPoints.
     */
    private Map<String, Terminal> trackTerminals = new HashMap<String, Terminal>(); // 正在轨迹的终端
    private Map<String, Marker> markers = new HashMap<String, Marker>(); // tid和marker的map
    private Map<String, Polyline> trackLines = new HashMap<String, Polyline>(); // 正在追踪终端的tid和polyline
    private Map<String, List<LatLng>> trackPoints = new HashMap<String, List<LatLng>>();
    /**
     * Find target as it was when the last route search was allowed; a target that has since moved
     * more than NAVIGATION_INTERVAL from it forces a new search.
     */
    private LatLng mLastLatLng;
    
    /**
     * Phone location client; it runs only while finding a car, started by startFind and onStart,
     * stopped by stopFind, onHide and onStop.
     */
    protected LocationClient mLocationClient;
    /**
     * Scan interval in seconds; init multiplies it by 1000 for the client option.
     */
    private final int LOCATE_INTERVAL = 3;
    private Marker vehicleMarker;
    private Marker onFindingMarker;
    /**
     * Distance, as measured by DistanceUtil, that the phone or the target must move before the
     * driving route is searched again.
     */
    private final int NAVIGATION_INTERVAL = 20;
    /**
     * Route search in use; destroyed before each replacement, in stopFind and in onDestroy.
     */
    private RoutePlanSearch mSearch;
    /**
     * Draws the driving route while finding; removed when the phone comes within 500 of the
     * target, when finding stops, and in update while the location layer is on.
     */
    private OverlayManager routeOverlay = null;

    /**
     * False while the fragment is hidden; update then draws nothing and map taps do not toggle the
     * widgets.
     */
    private boolean pageOnShow = true;
    /**
     * Map-app menu opened from the find button; cleared to null by its dismiss listener.
     */
    private PopUseMapMenu mPopUseMapMenu;
    /**
     * Button window shown at the find target; kept so a marker tap while finding can show it
     * again.
     */
    private InfoWindow mUseMapAppInfoWindow;

    /**
     * One view reused for every terminal info window; it is rendered to a bitmap each time a
     * window is shown.
     */
    private TraceInfo traceInfo;
    /**
     * Terminal whose info window is open. Together with showInfoWindow it lets S13 pushes refresh
     * that window and stops a repeat click from rebuilding it.
     */
    private String selectedTid;
    private boolean showInfoWindow;
    /**
     * Height in pixels of the track end marker image, used as a negative y offset so info windows
     * sit above the marker.
     */
    private int trackMarkerOffset;
    
    /**
     * Each icon pair holds the normal icon at index 0 and the abnormal one at index 1, as
     * getIconRes picks them.
     */
    private final int[] busRes = {R.mipmap.icon_bus_normal, R.mipmap.icon_bus_abnormal};
    private final int[] carRes = {R.mipmap.icon_car_normal, R.mipmap.icon_car_abnormal};
    private final int[] motorcycleRes = {R.mipmap.icon_moto_normal, R.mipmap.icon_moto_abnormal};
    private final int[] truckRes = {R.mipmap.icon_truck_normal, R.mipmap.icon_truck_abnormal};

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init needs the map and the injected views, so it runs once here after the superclass has
        // set up the activity side.
        init();
    }

    /**
     * Sets zoom, click listeners and map type from Settings, configures but does not start the
     * location client, loads the saved vehicle if there is one, and asks for the notice banner.
     */
    private void init() {
        MapStatusUpdate zoom = MapStatusUpdateFactory.zoomTo(Settings.getZoomLevel());
        mBaiduMap.animateMapStatus(zoom);
        mBaiduMap.setOnMapClickListener(mapClickListener);
        mBaiduMap.setOnMarkerClickListener(markerClickListener);

        int type = Settings.getMapType();
        // Map type 1 gives a flat satellite map and 2 a flat normal map; any other value gives a
        // normal map tilted with overlook -45.
        if (type == 1) {
            MapStatusUpdate overlook = MapStatusUpdateFactory
                    .newMapStatus(new MapStatus.Builder(mBaiduMap.getMapStatus()).overlook(0).build());
            mBaiduMap.animateMapStatus(overlook);
            mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
        } else if(type == 2) {
            MapStatusUpdate overlook = MapStatusUpdateFactory
                    .newMapStatus(new MapStatus.Builder(mBaiduMap.getMapStatus()).overlook(0).build());
            mBaiduMap.animateMapStatus(overlook);
            mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        } else {
            MapStatusUpdate overlook = MapStatusUpdateFactory
                    .newMapStatus(new MapStatus.Builder(mBaiduMap.getMapStatus()).overlook(-45).build());
            mBaiduMap.animateMapStatus(overlook);
            mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        }
        
        // Without the terminal authority the terminal list box is removed from the layout
        // entirely.
        if (!User.hasShowTerminalAuthority) {
            cbInfo.setVisibility(View.GONE);
        }
        // INVISIBLE keeps the panel's space; update makes it visible once a vehicle is known and
        // the widget bar is shown.
        layoutInfo.setVisibility(View.INVISIBLE);
        
        // Traffic layer follows the box as laid out; onShow later sets the box from Settings.
        mBaiduMap.setTrafficEnabled(cbRoad.isChecked());

        // The route overlay is created once here and only gets new route data later.
        routeOverlay = new MyDrivingRouteOverlay(mBaiduMap, mainApp);
        mLocationClient = new LocationClient(mainApp);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Fixes are requested in bd09ll, the coordinate type the Baidu map uses, so they can be
        // drawn and measured against map points directly.
        option.setCoorType("bd09ll");
        option.setProdName("locSDKDemo2");
        // 3 seconds times 1000 gives a 3000 ms scan span.
        option.setScanSpan(LOCATE_INTERVAL * 1000);
        // The earlier setOpenGps(true) is replaced below by whether the GPS provider is enabled at
        // this moment.
        LocationManager locationManager = (LocationManager) mainApp.getSystemService(Context.LOCATION_SERVICE);
        // 是否开启了GPS
        option.setOpenGps(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        mLocationClient.setLocOption(option);
        // The listener is registered once; fixes only arrive after mLocationClient.start in
        // startFind or onStart.
        mLocationClient.registerLocationListener(bdLocationListener);
        
        mBaiduMap.setOnMapStatusChangeListener(this);
        // 3dp converted to pixels and rounded; at density 2.0 this is 6.5, cast down to 6.
        lineWidth = (int) (getResources().getDisplayMetrics().density * 3 + 0.5);

        String vid = Settings.getVehicleId();
        // An empty saved id skips the load; a vehicle then arrives only through a map action
        // broadcast in onReceive.
        if (vid.length() > 0) {
            getVehicle(vid, true);
        }
        
        traceInfo = new TraceInfo(mainApp);
        // The marker image is decoded only to read its height and is recycled at once.
        Bitmap traceMarker = BitmapFactory.decodeResource(getResources(), R.mipmap.track_point_end);
        trackMarkerOffset = traceMarker.getHeight();
        traceMarker.recycle();

        // The terminal list is capped at 170dp converted to pixels.
        lvTerminalInfo.setListViewHeight(Tools.dip2px(mainApp, 170));
        
        //缩放条位置
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                // Puts the map scale 20 px right of the search bar's left edge and 50 px below its
                // bottom.
                mainApp.setScalePosition(new Point(layoutSearch.getLeft() + 20, layoutSearch.getBottom() + 50));
                layoutSearch.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        };
        // The listener removes itself after the first layout, when layoutSearch has real bounds,
        // so later layouts do not move the scale again.
        layoutSearch.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        
        // The notice banner is requested once per init.
        getWarning();
    }
    
    /**
     * 加载当前车辆信息
     */
    private void getVehicle(String vid, boolean showLoading) {
        // The answer replaces mVehicle only on success, and update and broadcastTerminals run only
        // when it has a terminal list. A null vid sends the request without a vehicle id, as
        // onReceive does after a delete.
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(mainApp) {
            @Override
            public void onSuccess(HttpResult result){
                Gson gson = new Gson();
                mVehicle = gson.fromJson(result.getData(), Vehicle.class);
                // A parsed vehicle without terminals is stored but not drawn until something else
                // calls update.
                if (mVehicle != null && mVehicle.getTerminals() != null) {
                    update();
                    broadcastTerminals();
                }
            }
            
            @Override
            public void onError(String error, int code) {
                // Error handling differs only while no vehicle has been loaded; with a vehicle
                // shown, the old data stays and only default handling runs.
                if (mVehicle == null) {
                    // A vehicle-missing error starts a second request without an id, and the id in
                    // its answer is loaded in turn; returning early skips the default error
                    // handling for the first request.
                    if ("车辆不存在".equals(error)) {
                        // The first request's loading dialog is closed before the second request
                        // starts.
                        getProgressDialog().dismiss();
                        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(context) {
                            @Override
                            public void onSuccess(HttpResult result) {
                                try {
                                    String vid = result.getData().get("id").getAsString();
                                    RealtimeFragment.this.getVehicle(vid, true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        new VehicleInfoRequest(context).asyncExecute(callback);
                        return;
                    } else {
                        // Other errors with no vehicle show the no-location text in the address
                        // line.
                        tvAddress.setText(R.string.location_null);
                    }
                }
                super.onError(error, code);
            }
        };
        // Quiet reloads from push packets pass false so no loading dialog appears.
        callback.setShowProgressDialog(showLoading);
        VehicleInfoRequest request = new VehicleInfoRequest(mainApp);
        if (vid != null)
            request.setVehicleId(vid);
        request.asyncExecute(callback);
    }
    
    /** 
     * 更新当前车辆的相关信息
     */ 
    public void update() {
        // Nothing is drawn while hidden, nor once the view is gone before an answer comes; onShow
        // rebuilds the map from mVehicle.
        if (!pageOnShow || getView() == null) {
            return;
        }
        // The old circle goes before any early return, so it never outlives the vehicle; a new one
        // is added below only for a positive error radius.
        if (circleOverlay != null) {
            circleOverlay.remove();
        }
        
        if (mVehicle == null) {
            layoutInfo.setVisibility(View.INVISIBLE);
            return;
        }
        //至少显示车辆名称
        if (layoutSearch.isShown()) {
            // The info panel appears only while the search bar is shown; with the widgets hidden,
            // showWidgets brings it back.
            layoutInfo.setVisibility(View.VISIBLE);
        }
        tvCarName.setText(mVehicle.getName());
        // A null remark is shown as an empty value in the remark template.
        String remark = mVehicle.getRemark() != null ? mVehicle.getRemark() : "";
        tvRemark.setText(getString(R.string.info_remark, remark));

        // A usable point leads to drawing the marker and address; otherwise the no-location state
        // is shown.
        if (Tools.isAvailablePoint(mVehicle.getPoint())) {
            // During tracking or finding the vehicle marker stays hidden and the circle is not
            // redrawn, since those modes draw their own markers.
            if (!mIsOnTracking && !mIsOnFinding) {
                /*获取车辆位置*/
                if (vehicleMarker == null) {
                    // Created lazily at 0,0 with a placeholder icon; the real position and icon
                    // are set just below, and onShow replaces it after clearing the map.
                    MarkerOptions opt = new MarkerOptions().position(new LatLng(0, 0)).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_car_normal)).zIndex(1);
                    vehicleMarker = (Marker) mBaiduMap.addOverlay(opt);
                }
                
                LatLng latLng = mVehicle.getPoint();
                vehicleMarker.setPosition(latLng);
                vehicleMarker.setIcon(BitmapDescriptorFactory.fromResource(getIconRes(mVehicle.getIcon(), mVehicle.isNormal())));
                vehicleMarker.setVisible(true);
                // An empty address text, as left after a change of vehicle, means the first
                // position for this vehicle: the map centres on it and the wifi hint may show.
                // Later updates only re-centre when the point has left the screen.
                if (tvAddress.getText().toString().length() == 0) {
                    setMapCenter(latLng);
                    mIsShowWifiHint = true;
                } else if (isPointInvisible(mBaiduMap.getProjection().toScreenLocation(latLng))) {
                    MapStatusUpdate center = MapStatusUpdateFactory.newLatLng(latLng);
                    mBaiduMap.animateMapStatus(center);
                }
                Vehicle.Position pos = mVehicle.getPosition();
                String address = pos.getOnShowAddress(User.hasShowLocationTypeAuthority);
                // When the composed address still holds the request-for-address placeholder,
                // geocoding is asked for instead, and getAddress fills in the text later.
                if (!address.contains(getString(R.string.request_for_address))) {
                    tvAddress.setVisibility(View.VISIBLE);
                    tvAddress.setText(address);
                } else {
                    getAddress();
                }

                // The circle radius comes straight from the position's locate_error; zero or less
                // draws no circle.
                int radius = mVehicle.getPosition().locate_error;
                if (radius > 0) {
                    CircleOptions circleOptions = new CircleOptions()
                            .fillColor(0x550166ff). // 填充颜色
                            center(latLng). // 圆心
                            radius(radius); // 半径
                    circleOverlay = mBaiduMap.addOverlay(circleOptions);
                }
            }
        } else {
            // Without a usable point the marker is hidden, not removed, and the location button is
            // marked selected so a tap reloads the vehicle.
            if (vehicleMarker != null) {
                vehicleMarker.setVisible(false);
            }
            tvAddress.setVisibility(View.VISIBLE);
            tvAddress.setText(R.string.location_null);
            btnLocation.setSelected(true);
        }
        
        // While the phone location layer is on, the route is taken off the map; clearing
        // mLastLocation below makes the next distant fix search a new route.
        if (mBaiduMap.isMyLocationEnabled()) {
            routeOverlay.removeFromMap();
        }
        mLastLocation = null;
        // Updates the location button to match the new vehicle position.
        onScrollChanged();
        
        // The wifi banner is decided only once a first centring has set mIsShowWifiHint. It shows
        // when any ZJ300 terminal reports wifi status 1 and the user has the wifi authority.
        if (mIsShowWifiHint) {
            boolean showWifi = false;
            List<Terminal> terminals = mVehicle.getTerminals();
            if (terminals != null) {
                for (Terminal terminal : terminals) {
                    //zj300端wifi开启状态
                    if (terminal.isZJ300() && terminal.getWifiStatus() == 1) {
                        showWifi = true;
                        break;
                    }
                }
            }
            if (showWifi && User.hasWifiAuthority) {
                layoutTurnOffWifi.setVisibility(View.VISIBLE);
            } else {
                layoutTurnOffWifi.setVisibility(View.GONE);
            }
        }
        
        // The last online terminal in device mode 1 or 2 sets the icon, so with one of each the
        // later one in the list wins; with none the plain icon stays.
        int btnResId = R.mipmap.terminal_operation;
        if (mVehicle.getTerminals() != null) {
            for (Terminal terminal : mVehicle.getTerminals()) {
                if (terminal.getLogin() != 0 && terminal.getDeviceMode() == 1) {
                    //在线且待机
                    btnResId = R.mipmap.terminal_operation_waiting;
                } else if (terminal.getLogin() != 0 && terminal.getDeviceMode() == 2) {
                    //在线且应急
                    btnResId = R.mipmap.terminal_operation_urgency;
                }
            }
        }
        btnOperation.setImageResource(btnResId);
    }
    
    /**
     * Reverse-geocodes mVehicle's coordinates without a dialog and stores the answer on the
     * vehicle's position, so later updates compose the address without asking again.
     */
    private void getAddress() {
        System.out.println("getOnShowAddress");
        // The spinner replaces the text only when the text is exactly the placeholder; a longer
        // text that contains it stays visible meanwhile.
        if (tvAddress.getText().toString().equals(getString(R.string.request_for_address))) {
            progressBar.setVisibility(View.VISIBLE);
            tvAddress.setVisibility(View.GONE);
        }
        
        HttpCallback<GeocodeResult> callback = new HttpCallback<GeocodeResult>(mainApp) {
            @Override
            public void onEnd() {
                // The spinner is hidden and the text shown again once the request ends.
                super.onEnd();
                progressBar.setVisibility(View.GONE);
                tvAddress.setVisibility(View.VISIBLE);
                System.out.println("onEnd");
            }
            
            @Override
            public void onError(String error, int code) {
                super.onError(error, code);
                // After a failure the placeholder alone is shown, and a tap on it through
                // actionAddress retries.
                tvAddress.setText(R.string.request_for_address);
            }

            @Override
            public void onSuccess(GeocodeResult result) {
                String address = result.getAddress().getDescription();
                // Writing the address into mVehicle's position lets getOnShowAddress compose it
                // with the location type where the user has that authority.
                mVehicle.getPosition().address = address;
                tvAddress.setText(mVehicle.getPosition().getOnShowAddress(User.hasShowLocationTypeAuthority));
            }
        };
        
        GeocodeRequest request = new GeocodeRequest(mainApp);
        request.setLatitude(mVehicle.getLatitude());
        request.setLongitude(mVehicle.getLongitude());
        callback.setShowProgressDialog(false);
        request.asyncExecute(callback);
    }
    
    /**
     * Maps an icon code and the normal flag to a drawable: state 0 picks the normal entry and 1
     * the abnormal one, so icon 3 with isNormal false gives truckRes[1]. Codes outside 1 to 4
     * return the normal car icon.
     */
    private int getIconRes(int icon, boolean isNormal) {
        int state = isNormal ? 0 : 1;
        switch (icon) {
        case 1: // 摩托车
            return motorcycleRes[state];
        case 2: // 汽车
            return carRes[state];
        case 3:
            return truckRes[state];
        case 4: // 巴士
            return busRes[state];
        default: // 默认汽车
            return R.mipmap.icon_car_normal;
        }
    }
    
    /**
     * 是否有ZJ211终端未处于应急模式
     */
    public boolean showUrgencyBtn() {
        // Returns true at the first ZJ211 terminal whose mode, parsed as an integer, is not 2. It
        // needs mVehicle with a terminal list, and a mode that is not a number throws
        // NumberFormatException.
        for (Terminal terminal : mVehicle.getTerminals()) {
            if ("ZJ211".equals(terminal.getType()) && Integer.parseInt(terminal.getMode().getTerminalMode()) != 2) {
                return true;
            }
        }
        return false;
    }
    
    private boolean containView(View parent, View child) {
        return parent.findViewById(child.getId()) != null;
    }
    
    /**
     * 判断点是否在视图范围之外
     */
    private boolean isPointInvisible(Point pt) {
        // A point exactly on an edge counts as visible. The fragment view must exist, which update
        // checks before calling this.
        return  pt.x < 0 ||
                pt.x > getView().getMeasuredWidth() ||
                pt.y < 0 ||
                pt.y > getView().getMeasuredHeight();
    }
    
    private boolean isPointInCenter(LatLng pt1, LatLng pt2) {
        // Both coordinates pass through Tools.decimalFormat with 4 places before comparing; for
        // example, latitudes 30.1234 and 30.1235 differ by 0.0001, more than 0.00002, so the
        // points do not count as centred.
        return  Math.abs(Tools.decimalFormat(pt1.latitude, 4) - Tools.decimalFormat(pt2.latitude, 4)) <= 0.00002 &&
                Math.abs(Tools.decimalFormat(pt1.longitude, 4)- Tools.decimalFormat(pt2.longitude, 4)) <= 0.00002;
    }
    
    /**
     * Keeps btnLocation's selected state in step with whether the map's target is on the vehicle;
     * it runs on every map status change and at the end of update.
     */
    private void onScrollChanged() {
        if (mVehicle == null || !Tools.isAvailablePoint(mVehicle.getPoint())) {
            return;
        }
        // There is no projection before the map is ready, and the button is then left unchanged.
        if (mBaiduMap.getProjection() != null) {
            if (isPointInCenter(mVehicle.getPoint(), mBaiduMap.getMapStatus().target)) {
                btnLocation.setSelected(true);
            } else {
                btnLocation.setSelected(false);
            }
        }
    }
    
    private void setMapCenter(LatLng ll) {
        MapStatusUpdate center = MapStatusUpdateFactory.newLatLng(ll);
        mBaiduMap.animateMapStatus(center);
    }

    public Vehicle getVehicle() {
        return mVehicle;
    }

    /**
     * Handles two kinds of intent: push packets carried as a JSON string with packet_type and res,
     * and app map actions that change which vehicle is shown. Push data is ignored until a vehicle
     * has been loaded.
     */
    @SuppressWarnings("unchecked")
    public void onReceive(Intent intent) {
        // 消息推送
        if (intent.hasExtra("com.calvilia.vehicle.push_data")) {
            try {
                if (mVehicle == null) {
                    return;
                }
                String data = intent.getStringExtra("com.calvilia.vehicle.push_data");
                JSONObject obj = new JSONObject(data);
                String packet_type = obj.getString("packet_type");

                // This is a substring test on the raw JSON, so any packet naming the vehicle id
                // takes this branch; S999 and S4 are handled only when the id does not appear.
                if (data.contains(mVehicle.getId())) { //只对当前车辆有关的包做出反应，提高效率
                    JSONObject res = obj.getJSONObject("res");
                    // Only the first entry of the location array is used, and only when its car_id
                    // equals the shown vehicle.
                    if ("S13".equals(packet_type)) {// 定位包
                        JSONArray locations = res.getJSONArray("location");
                        Gson gson = new Gson();
                        S13 s13 = null;
                        if (locations.length() > 0) {
                            s13 = gson.fromJson(locations.get(0).toString(), S13.class);
                        }
                        if (s13 == null || !mVehicle.getId().equals(s13.car_id))  {
                            return;
                        }
                        //轨迹过程中点火类型不同，忽略
                        if (trackType != null && !s13.t_type.equals(trackType)) {
                            return;
                        }
                        // The fix is stored on mVehicle first, so update now or onShow later draws
                        // the new position.
                        mVehicle.setS13(s13);
                        if (!mIsOnTracking) {
                            update();
                        } else {
                            // In tracking mode the point goes to that terminal's list; a terminal
                            // that is not tracked has no list and only refreshes an open info
                            // window below.
                            LatLng l = Tools.convertLatLng(s13.latitude, s13.longitude);
                            List<LatLng> latLngs = trackPoints.get(s13.tid);
                            if (latLngs != null) {
                                latLngs.add(l);
                                // At 101 points the oldest one is dropped, keeping 100.
                                if (latLngs.size() > MAX_POINTS_SIZE) {
                                    latLngs.remove(0);
                                }
                                // 车辆正在追踪中
                                Polyline polyline = trackLines.get(s13.tid);
                                // After onHide the line map is empty, so points keep collecting
                                // while nothing is drawn, and onShow redraws them.
                                if (polyline != null) {
                                    polyline.setPoints(latLngs);
                                    Marker lastMarker = markers.get(s13.tid);
                                    lastMarker.setPosition(l);
                                    lastMarker.setVisible(true);
                                    //车辆正在寻车中
                                    if (mIsOnFinding && s13.tid.equals(mOnFindingDeviceId)) {
                                        mOnFindingLatLng = l;
                                        if (onFindingMarker != null)
                                            onFindingMarker.setPosition(l);
                                    }
                                }
                            }
                            // 终端正在显示信息的时候，更新位置
                            if (showInfoWindow && s13.tid.equals(selectedTid)) {
                                showTraceInfo(s13, null);
                            }
                        }
                    } else if ("S6".equals(packet_type)) {
                        if(mVehicle.getId().equals(res.getString("id"))) {
                            int opt = res.getInt("opt"); //opt=2修改车辆, 3删除车辆
                            if (opt == 2) {
                                // An edit reloads the vehicle quietly; a delete loads with a null
                                // id and a loading dialog.
                                getVehicle(mVehicle.getId(), false);
                            } else if (opt == 3) {
                                getVehicle(null, true);
                            }
                        }
                    } else if ("S3".equals(packet_type)) {
                        // 发送报警广播
                        getVehicle(mVehicle.getId(), false);
                        // The vehicle is reloaded first; the alert is then rebroadcast only when
                        // its car_id matches the shown vehicle.
                        Alert alert = new Gson().fromJson(res.toString(), Alert.class);
                        if (alert.car_id.equals(mVehicle.getId())) {
                            Intent i = new Intent("com.calvilia.vehicle.action_alert");
                            i.putExtra("alert_e", alert);
                            mainApp.sendBroadcast(i);
                        }
                        
                    } else if ("S7".equals(packet_type)) {
                        // Status fields overwrite those of the terminal with the same tid. getInt
                        // throws for a missing key, which ends the packet in the catch with
                        // earlier fields already set; emergency_reason uses optInt and may be
                        // absent.
                        String tid = res.getString("tid");
                        for (Terminal t : mVehicle.getTerminals()) {
                            if (tid.equals(t.getTid())) {
                                t.setGsm(res.getInt("gsm"));
                                t.setGps(res.getInt("gps"));
                                t.setPbat(res.getInt("pbat"));
                                t.setStatus(res.getInt("status"));
                                t.setChargeStatus(res.getInt("charge_status"));
                                t.setDeviceMode(res.getInt("device_mode"));
                                t.getMode().setGpsStatus(res.getString("gps_status"));
                                t.setEmergencyTime(res.getLong("emergency_time"));
                                t.setEmergencyReason(res.optInt("emergency_reason"));
                                t.setLight(res.getInt("light"));
                                t.setLightStatus(res.getInt("light_status"));
                                t.setWifi(res.getInt("wifi"));
                                t.setWifiStatus(res.getInt("wifi_status"));
                                break;
                            }
                        }
                        // Redraws and rebroadcasts so the operation icon and other screens see the
                        // new terminal state.
                        update();
                        broadcastTerminals();
                    } else if ("S10".equals(packet_type)) {//刷新一下车辆
                        // An S10 packet only triggers a quiet reload when its car_id is the shown
                        // vehicle.
                        if (mVehicle.getId().equals(res.getString("car_id"))) {
                            getVehicle(mVehicle.getId(), false);
                        }
                    }
                } else if ("S999".equals(packet_type)) {
                    JSONObject res = obj.getJSONObject("res");
                    // The message is shown in a dialog; confirming clears the saved password,
                    // closes every activity and opens the login screen.
                    new AlertDialog.Builder(mainApp).setMessage(res.optString("msg")).setListener(new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            User user = Settings.getUser();
                            user.setPassword("");
                            Settings.setUser(user);
                            mainApp.finishAllActivities();
                            Windows.getInstance().goLoginApp(mainApp);
                        }
                    }).build().show();
                    
                } else if ("S4".equals(packet_type)) {
                    HistoryDao dao = new HistoryDao(mainApp);
                    // res is an array here; each entry with opt 0 removes its vehicle_id from the
                    // history store.
                    JSONArray array = obj.optJSONArray("res");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject recall = array.getJSONObject(i);
                        if (recall.optInt("opt") == 0) {
                            String id = recall.optString("vehicle_id");
                            dao.delete(id);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (intent.hasExtra("com.calvilia.vehicle.map_action")) {
            // 应用广播，更新车辆地图显示
            String preVid = Settings.getVehicleId();
            
            // The saved vehicle id is read before the switch so a change of vehicle can be
            // detected after it.
            switch (intent.getIntExtra("com.calvilia.vehicle.map_action", -1)) {
            case Constants.MAP_ACTION_SEARCH:
                // The saved id is written right after the request starts; the answer reaches
                // mVehicle later.
                String vehicleId = intent.getStringExtra("vehicle_id");
                getVehicle(vehicleId, true);
                Settings.setVehicleId(vehicleId);
                break;
            case Constants.MAP_ACTION_SHOW:
                // The passed vehicle is shown at once as mVehicle and also reloaded from the
                // server.
                mVehicle = (Vehicle) intent.getSerializableExtra("vehicle_e");
                getVehicle(mVehicle.getId(), true);
                Settings.setVehicleId(mVehicle.getId());
                break;
            default:
                break;
            }
            // A different vehicle hides the terminal list, clears alerts, ends tracking and
            // finding, and empties the address so the next update centres on the new vehicle.
            if (!Settings.getVehicleId().equals(preVid)) {
                lvTerminalInfo.setVisibility(View.GONE);
                cbInfo.setChecked(false);
                mainApp.sendBroadcast(new Intent("com.calvilia.vehicle.action_clear_alert"));
                if (mIsOnTracking) {
                    mIsOnTracking = false;
                    stopTrack();
                }
                if (mIsOnFinding) {
                    stopFind();
                }
                tvAddress.setText("");
                trackType = null;
            }
        }
    }

    private void broadcastTerminals() {
        // Always sends a push_subscribe broadcast. The list starts with "other" and adds an S: and
        // an L: topic per terminal, so tid 123 gives "other","S:123","L:123". The terminal_update
        // broadcast goes out only when the vehicle has terminals.
        StringBuilder sb = new StringBuilder("\"other\"");
        if (mVehicle != null && mVehicle.getTerminals() != null) {
            // 发送终端状态，更新终端管理界面
            Intent i = new Intent("com.calvilia.vehicle.terminal_update");
            i.putExtra("terminals", mVehicle.getTerminals());
            mainApp.sendBroadcast(i);
            // 发送终端订阅信息
            for (Terminal terminal : mVehicle.getTerminals()) {
                sb.append(",\"S:" + terminal.getTid() + "\",\"L:" + terminal.getTid() + "\"");
            }
        }
        Intent i = new Intent("com.calvilia.vehicle.push_subscribe");
        i.putExtra("com.calvilia.vehicle.subscribe_content", sb.toString());
        mainApp.sendBroadcast(i);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding and showing map to onHide and onShow, which drop and rebuild the map overlays.
        if (hidden) {
            onHide();
        } else {
            onShow();
        }
    }

    private void onShow() {
        // mBaiduMap.clear drops every overlay, so each marker, circle and track line is rebuilt
        // here from saved state; the listeners are set again because onHide took the marker
        // listener off.
        pageOnShow = true;
        mBaiduMap.clear();
        mBaiduMap.setOnMapClickListener(mapClickListener);
        mBaiduMap.setOnMarkerClickListener(markerClickListener);
        if (mVehicle == null) {
            return;
        }

        LatLng ll = mVehicle.getPoint();
        // A new vehicle marker replaces the cleared one; it starts hidden and is shown below only
        // in normal mode with a usable point.
        MarkerOptions options = new MarkerOptions().position(ll).icon(BitmapDescriptorFactory.fromResource(getIconRes(mVehicle.getIcon(), mVehicle.isNormal()))).zIndex(1).visible(false);
        vehicleMarker = (Marker) mBaiduMap.addOverlay(options);

        if (!mIsOnTracking && !mIsOnFinding) { //非追踪和导航则显示车辆位置和精度圈
            if (Tools.isAvailablePoint(ll)) {
                vehicleMarker.setVisible(true);
                setMapCenter(ll);
            }
            // Unlike update, the circle is added here whenever locate_error is positive, even when
            // the point itself is not usable.
            int radius = mVehicle.getPosition().locate_error;
            if (radius > 0) {
                // 添加一个精度圆圈
                CircleOptions circleOptions = new CircleOptions()
                        .fillColor(0x550166ff). // 填充颜色
                        center(ll). // 圆心
                        radius(radius); // 半径
                circleOverlay = mBaiduMap.addOverlay(circleOptions);
            }
        } else { //追踪或寻车中，重新绘制轨迹
            // trackPoints outlives onHide, so each list's last point gets a new end marker, titled
            // with its tid, and each list a new polyline; both are put back into the maps that S13
            // handling and stopTrack read.
            List<LatLng> tempList = new ArrayList<LatLng>();
            for (String tid : trackPoints.keySet()) {
                List<LatLng> latLngs = trackPoints.get(tid);
                LatLng latLng = latLngs.get(latLngs.size() - 1);
                tempList.add(latLng);
                PolylineOptions polylineOption = new PolylineOptions().width(lineWidth).color(0x9900a0e9).points(latLngs);
                Polyline polyline = (Polyline) mBaiduMap.addOverlay(polylineOption);
                MarkerOptions markerOptions = new MarkerOptions().anchor(0.5f, 0.5f).position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.track_point_end)).zIndex(1);
                Marker lastMarker = (Marker) mBaiduMap.addOverlay(markerOptions);
                lastMarker.setTitle(tid);
                trackLines.put(tid, polyline);
                markers.put(tid, lastMarker);
                if (!Tools.isAvailablePoint(latLng)) {
                    lastMarker.setVisible(false);
                }
            }
            if (tempList.size() > 0) {
                // The map is fitted to the newest point of every tracked terminal.
                animateShowPoints(tempList);
            }
        }
        
        if (mIsOnFinding) { // 寻车中
            // startFind rebuilds the find marker, button window and location layer, and shows its
            // start toast again.
            startFind(mOnFindingLatLng, mOnFindingDeviceId);
        }
        final boolean traffic = Settings.getTraffic();
        if (traffic) {
            cbRoad.setChecked(true);
        } else {
            cbRoad.setChecked(false);
        }
    }
    
    private void onHide() {
        // Stops drawing: update returns early while pageOnShow is false. Finding stops the
        // location client and layer; tracking forgets its overlay handles while the point lists
        // stay.
        pageOnShow = false;
        mBaiduMap.removeMarkerClickListener(markerClickListener);
        if (mIsOnFinding) { //在页面不可见的时候停止定位
            if (mLocationClient.isStarted()) {
                mLocationClient.stop();
            }
            mBaiduMap.setMyLocationEnabled(false);
            // Clearing both stored positions makes the first fix after showing again start a fresh
            // route search.
            mLastLatLng = null;
            mLastLocation = null;
        }
        if (mIsOnTracking) { //在页面不可见的时候清除轨迹数据
            trackLines.clear();
            markers.clear();
            mBaiduMap.hideInfoWindow();
        }
        // Any open terminal window is treated as closed, so a later click opens it anew.
        showInfoWindow = false;
    }
    
    /**
     * The banner shows when the current time in seconds lies strictly between notice_start_time
     * and notice_end_time; with start 100 and end 200, 150 shows it and 200 does not. Without
     * notice_start_time nothing changes.
     */
    private void getWarning() {
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(mainApp) {
            @Override
            public void onSuccess(HttpResult result) {
                if (result.getData().has("notice_start_time")) {
                    long startTime = result.getData().get("notice_start_time").getAsLong();
                    long endTime = result.getData().get("notice_end_time").getAsLong();
                    long currTime = System.currentTimeMillis() / 1000;
                    if (currTime > startTime && currTime < endTime) {
                        tvWarning.setText(result.getData().get("content").getAsString());
                        layoutWarning.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        new GetWarningRequest(mainApp).asyncExecute(callback);
    }

    @InjectClick(id = R.id.btn_voice)
    private void actionVoice(View v) {
        Windows.getInstance().goVehicleSearchApp(mainApp);
    }
    
    @InjectClick(id = R.id.img_terminal_operation)
    private void actionOperation(View v) {
        // Without a loaded vehicle only a toast is shown.
        if (mVehicle == null) {
            showShortToast(R.string.navigation_none);
            return;
        }
        
        Windows.getInstance().goTerminalOperationApp(this, mVehicle.getTerminals());
    }
    
    @InjectClick(id = R.id.layout_turn_off_wifi)
    private void actionTurnOffWifi(View v) {
        // Sends one switch-off request per ZJ300 terminal with wifi status 1. Each success hides
        // the banner and sets that terminal's status to 0 locally, so update does not bring the
        // banner back for it.
        for (final Terminal terminal : mVehicle.getTerminals()) {
            if (terminal.isZJ300() && terminal.getWifiStatus() == 1) {
                HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(mainApp) {
                    @Override
                    public void onSuccess(HttpResult result) {
                        Toast.makeText(context, R.string.function_off, Toast.LENGTH_SHORT).show();
                        layoutTurnOffWifi.setVisibility(View.GONE);
                        mIsShowWifiHint = false;
                        terminal.setWifiStatus(0);
                    }
                };
                TerminalSwitchRequest request = new TerminalSwitchRequest(mainApp);
                request.setTid(terminal.getTid());
                request.setWifiSetting(0);
                request.asyncExecute(callback);
            }
        }
    }
    
    @InjectClick(id = R.id.img_hide_turn_off)
    private void actionHideTurnOffHint(View v) {
        // Hiding the hint also stops update from showing it again until a first centring sets the
        // flag.
        mIsShowWifiHint = false;
        layoutTurnOffWifi.setVisibility(View.GONE);
    }

    @InjectClick(id = R.id.btn_location)
    private void actionLocation(View v) {
        // With no vehicle the button does nothing.
        if (mVehicle == null) {
            return;
        }
        
        // 车辆未居中且有坐标时，点击移动到中心点。否则重新获取一下车辆
        boolean available = Tools.isAvailablePoint(mVehicle.getPoint());
        if (!layoutInfo.isShown()) {
            layoutInfo.setVisibility(View.VISIBLE);
        }
        // A tap either reloads or re-centres: when the button is selected or there is no usable
        // point, the vehicle is fetched again with a dialog; otherwise the map only moves to the
        // vehicle.
        if (btnLocation.isSelected() || !available) {
            // Status 1 with no usable point ends with a toast and no request.
            if (mVehicle.getStatus() == 1 && !available) {
                //车辆离线，并且未获得终端位置，退出
                showShortToast(R.string.realtime_offline);
                return;
            }
            if (!available) {
                showShortToast(R.string.locating);
            }
            getVehicle(mVehicle.getId(), true);
        } else {
            setMapCenter(mVehicle.getPoint());
        }
    }
    
    @InjectClick(id = R.id.cb_road)
    private void actionRoad(View v) {
        // The choice is saved so onShow sets the box the same way later.
        boolean show = cbRoad.isChecked();
        mBaiduMap.setTrafficEnabled(show);
        Settings.setTraffic(show);
        if (show) {
            showShortToast(R.string.traffic_on);
        } else {
            showShortToast(R.string.traffic_off);
        }
    }

    @InjectClick(id = R.id.cb_map_type)
    private void actionMapType(View v) {
        int[] location = new int[2];
        Rect rect = new Rect();
        cbMapType.getLocationOnScreen(location);
        Window window = mainApp.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The dialog is placed from the button's screen position within the visible window frame:
        // y is the button top minus the frame top minus 25, x the distance from the button's left
        // edge to the frame's right edge. A button at 900,300 in a frame with top 60 and width
        // 1080 gives y 215 and x 180.
        MapTypeDialog dialog = new MapTypeDialog(mainApp, mBaiduMap, location[1] - rect.top - 25, rect.width() - location[0]);
        dialog.show();
        cbMapType.setSelected(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cbMapType.setSelected(false);
            }
        });
    }
    
    @InjectClick(id = R.id.cb_info)
    private void actionInfo(View v) {
        // With no terminals the box does nothing.
        List<Terminal> terminals = mVehicle.getTerminals();
        if (terminals == null || terminals.size() == 0) {
            return;
        }
        // Opening builds a new adapter so the current terminals are listed; opening is refused
        // during a widget animation, while closing is not.
        if (!lvTerminalInfo.isShown() && !isWidgetsMoving) {
            TerminalInfoAdapter adapter = new TerminalInfoAdapter(mainApp, terminals);
            lvTerminalInfo.setAdapter(adapter);
            lvTerminalInfo.setVisibility(View.VISIBLE);
        } else {
            lvTerminalInfo.setVisibility(View.GONE);
        }
    }
    
    @InjectClick(id = R.id.tv_address)
    private void actionAddress(View v) {
        // Only the placeholder text is clickable in effect; a real address does nothing.
        if (tvAddress.getText().toString().contains(getString(R.string.request_for_address))) {
            getAddress();
        }
    }
    
    @InjectClick(id = R.id.cb_remark)
    private void actionRemark(View v) {
        // The left button cancels. Otherwise the vehicle's vin, icon and cnum go with the new
        // remark in one modify request, and the label and mVehicle change only after it succeeds.
        InputDialog.OnClickListener listener = new InputDialog.OnClickListener() {
            @Override
            public void onClick(Dialog dialog, int button, String remark) {
                if (button == InputDialog.OnClickListener.LEFT) {
                    return;
                }
                
                final ModifyVehicleRequest request = new ModifyVehicleRequest(mainApp);
                request.setRemark(remark);
                request.setCarId(mVehicle.getId());
                request.setVin(mVehicle.getVin());
                request.setIcon(mVehicle.getIcon());
                request.setCNum(mVehicle.getCnum());
                request.asyncExecute(new HttpCallback<HttpResult>(mainApp) {
                    @Override
                    public void onSuccess(HttpResult result) {
                        // 更新车辆信息
                        tvRemark.setText(RealtimeFragment.this.getString(R.string.info_remark, request.getRemark()));
                        mVehicle.setRemark(request.getRemark());
                    }
                });
            }
        };
        
        // The input is limited to 20 characters and starts with the current remark.
        Dialog dialog = new InputDialog.Builder(mainApp).setListener(listener)
                .setLength(20)
                .setContent(mVehicle.getRemark())
                .setRightButton(R.string.save).build();
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The remark box acts as a button, so it is unticked when the dialog closes.
                cbRemark.setChecked(false);
            }
        });
    }
    
    @InjectClick(id = R.id.btn_zoom_in)
    private void zoomIn(View v) {
        float currZoomLevel = mBaiduMap.getMapStatus().zoom;
        // Zoom steps by one level while below 19, so 12 becomes 13 and a tap at 19 does nothing.
        if (currZoomLevel < 19) {
            MapStatusUpdate zoom = MapStatusUpdateFactory.zoomTo(currZoomLevel + 1);
            mBaiduMap.animateMapStatus(zoom);
        }
    }
    
    @InjectClick(id = R.id.btn_zoom_out)
    private void zoomOut(View v) {
        float currZoomLevel = mBaiduMap.getMapStatus().zoom;
        // Zoom steps down by one level while above 3, so a tap at 3 does nothing.
        if (currZoomLevel > 3) {
            MapStatusUpdate zoom = MapStatusUpdateFactory.zoomTo(currZoomLevel - 1);
            mBaiduMap.animateMapStatus(zoom);
        }
    }
    
    /**
     * 开始追踪指定终端用Map存储，追踪的终端在onReceive的时候监听到.
     * @param trackingTerminals 正在追踪的终端
     */
    private void startTrack(List<Terminal> trackingTerminals) {
        
        // Terminal ids already tracked are skipped and keep their points. A new one gets a line at
        // its current position and an end marker titled with its tid, which markerClickListener
        // reads to open its info window.
        for (Terminal terminal : trackingTerminals) {
            String tid = terminal.getTid();
            if (!trackTerminals.containsKey(tid)) {
                List<LatLng> latLngs = new ArrayList<LatLng>();
                LatLng l = Tools.convertLatLng(terminal.getPosition().latitude, terminal.getPosition().longitude);
                latLngs.add(l);
                latLngs.add(l); //makes a polyline
                PolylineOptions polylineOption = new PolylineOptions().width(lineWidth).color(0x9900a0e9).points(latLngs);
                Polyline polyline = (Polyline) mBaiduMap.addOverlay(polylineOption);

                MarkerOptions options = new MarkerOptions().anchor(0.5f, 0.5f).position(l).icon(BitmapDescriptorFactory.fromResource(R.mipmap.track_point_end)).zIndex(1);
                Marker marker = (Marker) mBaiduMap.addOverlay(options);
                marker.setTitle(tid);

                trackTerminals.put(tid, terminal);
                // 后期onReceive更新终端位置
                trackLines.put(tid, polyline);
                trackPoints.put(tid, latLngs);
                markers.put(tid, marker);
                
                // An unusable position still gets a line and a marker, but the marker is hidden
                // until an S13 push moves and shows it.
                if (!Tools.isAvailablePoint(l)) {
                    marker.setVisible(false);
                }
            }
        }

        // The map is fitted to the newest point of every tracked terminal, old and new.
        List<LatLng> tempList = new ArrayList<LatLng>();
        for (List<LatLng> points : trackPoints.values()) {
            if (points != null && points.size() > 0) {
                tempList.add(points.get(points.size() - 1));
            }
        }
        if (tempList.size() > 0) {
            animateShowPoints(tempList);
        }

        // The toast and circle removal happen only when tracking begins, not when more terminals
        // join.
        if (!mIsOnTracking) {
            mIsOnTracking = true;
            if (circleOverlay != null) {
                circleOverlay.remove();
            }
            showShortToast(R.string.start_tracking);
        }
        
        // The vehicle marker is hidden while the track markers stand in for it.
        if (vehicleMarker != null) {
            vehicleMarker.setVisible(false);
        }
    }

    /**
     * 停止追踪所有终端
     */
    private void stopTrack() {
                
        // Removes every tracked overlay and empties all four maps, then re-centres on mVehicle's
        // point. Terminals whose marker was dropped by onHide are skipped here; onShow clears the
        // map before drawing anyway.
        mIsOnTracking = false;
        showShortToast(R.string.track_stop);
        
        for (String tid : trackTerminals.keySet()) {
            Marker lastMarker = markers.get(tid);
            if (lastMarker != null) {
                lastMarker.remove();
                trackLines.get(tid).remove();
            }
            trackPoints.get(tid).clear();
        }
        trackTerminals.clear();
        trackLines.clear();
        markers.clear();
        trackPoints.clear();
        
        selectedTid = null; //避免再次追踪的时候没有弹出终端信息框
        mBaiduMap.hideInfoWindow();
        
        if (mIsOnFinding) { //在导航的情况下取消追踪,导航目标改回车辆位置
            // The find target goes back to the vehicle's point, and mLastLatLng is reset so the
            // next distant fix plans a new route.
            mOnFindingLatLng = mVehicle.getPoint();
            mLastLatLng = null;
        }
        
        // 恢复成正常车状态
        if (vehicleMarker != null) {
            // The vehicle marker, hidden by startTrack, is shown again.
            vehicleMarker.setVisible(true);
        }
        MapStatusUpdate center = MapStatusUpdateFactory.newLatLng(mVehicle.getPoint());
        mBaiduMap.animateMapStatus(center);
    }
    
    /**
     * 开始寻车
     * @param ll 目标位置
     * @param tid 寻车终端
     */
    private void startFind(LatLng ll, String tid) {
        // Builds a button window at the target that opens the map-app menu, then turns on the
        // phone location layer and client and puts a marker on the target; isFirstLoc makes the
        // first fix centre on the phone.
        Button button = new Button(mainApp);
        button.setTextColor(Color.WHITE);
        button.setText(R.string.go_baidu_app);
        button.setBackgroundResource(R.drawable.bg_black_angle);
        button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mPopUseMapMenu = new PopUseMapMenu(mainApp);
                mPopUseMapMenu.setOnClickListener(clickListener);
                // The menu opens at the bottom of the fragment; clickListener handles its buttons
                // and dismisses it.
                mPopUseMapMenu.showAtLocation(getView(), Gravity.BOTTOM, 0, 0);
                mPopUseMapMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        mPopUseMapMenu = null;
                    }
                });
            }
        });
        // The button window is raised 40 pixels above the target point.
        mUseMapAppInfoWindow = new InfoWindow(button, ll, -40);
        mBaiduMap.showInfoWindow(mUseMapAppInfoWindow);
        
        showShortToast(R.string.navigation_start);
        mIsOnFinding = true;
        mOnFindingLatLng = ll;
        mOnFindingDeviceId = tid;
        mBaiduMap.setMyLocationEnabled(true);
        isFirstLoc = true;
        mLocationClient.start();
        MarkerOptions options = new MarkerOptions().anchor(0.5f, 0.5f).position(ll).icon(BitmapDescriptorFactory.fromResource(R.mipmap.track_point_end)).zIndex(1);
        onFindingMarker = (Marker) mBaiduMap.addOverlay(options);
        
        if (vehicleMarker != null) {
            vehicleMarker.setVisible(false);
        }
    }
    
    private void stopFind() {
        // Undoes startFind: destroys the route search, turns off location, removes the route and
        // the find marker, resets all find state and re-centres on the vehicle. It needs the find
        // marker that startFind added.
        if (mSearch != null) {
            mSearch.destroy();
        }
        showShortToast(R.string.navigation_stop);
        mIsOnFinding = false;
        mBaiduMap.setMyLocationEnabled(false);
        
        MapStatusUpdate center = MapStatusUpdateFactory.newLatLng(mVehicle.getPoint());
        mBaiduMap.animateMapStatus(center);
        routeOverlay.removeFromMap();

        if (mLocationClient.isStarted()) {
            mLocationClient.stop();
        }
        mLastLocation = null;
        mOnFindingLatLng = null;
        mOnFindingDeviceId = null;
        mLastLatLng = null;
        onFindingMarker.remove();
        onFindingMarker = null;
        
        if (vehicleMarker != null) {
            vehicleMarker.setVisible(true);
        }
        
        mBaiduMap.hideInfoWindow();
    }
    
    /**
     * 缩放地图以显示所有点
     * @param points
     */
    private void animateShowPoints(List<LatLng> points) {
        // Fits the map to the bounding box of all the given points.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng latLng : points) {
            builder = builder.include(latLng);
        }
        MapStatusUpdate center = MapStatusUpdateFactory.newLatLngBounds(builder.build());
        mBaiduMap.animateMapStatus(center);
    }
    
    private void showTraceInfo(S13 s13, Terminal terminal) {
        // Exactly one source is used: a Terminal from a marker click or an S13 from a push.
        // traceInfo is filled and laid out again, then rendered as a bitmap raised by
        // trackMarkerOffset, with traceInfo also as the window's click listener.
        LatLng ll;
        if (terminal != null) {
            ll = Tools.convertLatLng(terminal.getPosition().latitude, terminal.getPosition().longitude);
            traceInfo.update(terminal, ll);
        } else {
            ll = Tools.convertLatLng(s13.latitude, s13.longitude);
            traceInfo.update(s13, ll);
        }
        traceInfo.requestLayout();
        InfoWindow window = new InfoWindow(BitmapDescriptorFactory.fromView(traceInfo), ll, - trackMarkerOffset, traceInfo);
        mBaiduMap.showInfoWindow(window);
    }
    
    /************************************************动画*************************************************************/
    
    private void showWidgets() {
        // The search bar and side bars animate in from XML; animationListener on the search bar's
        // animation sets the final visibility when it ends.
        Animation show = AnimationUtils.loadAnimation(mainApp, R.anim.top2bottom_show);
        Animation left2right = AnimationUtils.loadAnimation(mainApp, R.anim.left2right_show);
        Animation right2left = AnimationUtils.loadAnimation(mainApp, R.anim.right2left_show);
        show.setAnimationListener(animationListener);
        layoutSearch.startAnimation(show);
        layoutWidgetsTop.startAnimation(right2left);
        layoutWidgetsBottom.startAnimation(left2right);
        
        TranslateAnimation anim0 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.ABSOLUTE,
                Tools.dip2px(mainApp, 60), Animation.ABSOLUTE,
                0f);
        anim0.setDuration(500);
        anim0.setFillAfter(true);
        
        // The zoom column moves up 60dp with a property animator, which changes its real y so its
        // buttons stay where they are drawn; hideWidgets moves it back down by the same amount.
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(layoutZoom, "y",
                layoutZoom.getY(), layoutZoom.getY() - Tools.dip2px(mainApp, 60));
        anim1.setDuration(500);
        anim1.start();
        
        TranslateAnimation anim2 = new TranslateAnimation(
                Animation.ABSOLUTE,
                -Tools.dip2px(mainApp, 45), Animation.ABSOLUTE,
                0f, Animation.ABSOLUTE,
                Tools.dip2px(mainApp, 60), Animation.ABSOLUTE,
                0f);
        anim2.setDuration(500);
        anim2.setFillAfter(true);
        
        // The info panel slides up from 60dp below and fades in over 500 ms.
        AnimationSet set = new AnimationSet(true);
        TranslateAnimation anim3 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.ABSOLUTE,
                Tools.dip2px(mainApp, 60), Animation.ABSOLUTE,
                0f);
        anim3.setDuration(500);
        AlphaAnimation anim4 = new AlphaAnimation(0f, 1);
        anim4.setDuration(500);
        set.addAnimation(anim3);
        set.addAnimation(anim4);
        layoutInfo.startAnimation(set);
    }
    
    private void hideWidgets() {
        // Mirrors showWidgets: the search bar's hide animation carries animationListener, which
        // sets the four layouts INVISIBLE when it ends.
        Animation hide = AnimationUtils.loadAnimation(mainApp, R.anim.bottom2top_hide);
        Animation left2right = AnimationUtils.loadAnimation(mainApp, R.anim.left2right_hide);
        Animation right2left = AnimationUtils.loadAnimation(mainApp, R.anim.right2left_hide);
        hide.setAnimationListener(animationListener);
        layoutSearch.startAnimation(hide);
        layoutWidgetsTop.startAnimation(left2right);
        layoutWidgetsBottom.startAnimation(right2left);
        
        TranslateAnimation anim0 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF,
                0f, Animation.ABSOLUTE,
                0f, Animation.ABSOLUTE,
                Tools.dip2px(mainApp, 60));
        anim0.setDuration(500);
        anim0.setFillAfter(true);

        ObjectAnimator anim1 = ObjectAnimator.ofFloat(layoutZoom, "y",
                layoutZoom.getY(), layoutZoom.getY() + Tools.dip2px(mainApp, 60));
        anim1.setDuration(500);
        anim1.start();
        
        TranslateAnimation anim2 = new TranslateAnimation(
                Animation.ABSOLUTE,
                0f, Animation.ABSOLUTE,
                -Tools.dip2px(mainApp, 45), Animation.ABSOLUTE,
                0f, Animation.ABSOLUTE,
                Tools.dip2px(mainApp, 60));
        anim2.setDuration(500);
        anim2.setFillAfter(true);
        
        // The info panel slides down 60dp while fading out.
        AnimationSet set = new AnimationSet(true);
        AlphaAnimation anim3 = new AlphaAnimation(1, 0f);
        anim3.setDuration(500);
        set.addAnimation(anim0);
        set.addAnimation(anim3);
        layoutInfo.startAnimation(set);
    }
    
    /***********************************************生命周期****************************************************/
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result carries the terminal list with find and track flags; it replaces mVehicle's
        // terminals, and find and track modes are brought in line with those flags before update
        // redraws.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            ArrayList<Terminal> terminals = (ArrayList<Terminal>) bundle.get("terminals");
            Terminal findTerminal = null;
            ArrayList<Terminal> trackingTerminals = new ArrayList<Terminal>();
            if (terminals != null) {
                mVehicle.setTerminals(terminals);
                String tid = ""; // 回调的正在追踪终端
                // When several terminals are flagged for finding, the last one in the list wins.
                for (Terminal terminal : terminals) {
                    if (terminal.isOnFinding()) {
                        findTerminal = terminal;
                    }
                    if (terminal.isOnTracking()) {
                        tid += terminal.getTid() + ",";
                        trackingTerminals.add(terminal);
                    }
                }
    
                // No flagged find terminal ends finding if it was on.
                if (findTerminal == null) { //取消寻车
                    if (mIsOnFinding) {
                        stopFind();
                    }
                } else {
                    // The same find target is left as it is; the tracking section and update()
                    // below still apply this result's tracking changes.
                    if (findTerminal.getTid().equals(mOnFindingDeviceId)) { //没有改变寻车终端
                    } else if (mIsOnFinding) {// 当前在寻车状态
                        // Switching target keeps finding on and only moves the target and its
                        // marker; the route follows on a later fix once the target has moved more
                        // than NAVIGATION_INTERVAL.
                        mOnFindingLatLng = findTerminal.getPoint();
                        mOnFindingDeviceId = findTerminal.getTid();
                        if (onFindingMarker != null) {
                            onFindingMarker.setPosition(findTerminal.getPoint());
                        }
                    } else { //开启寻车
                        startFind(findTerminal.getPoint(), findTerminal.getTid());
                    }
                } 
    
                // No flagged tracking terminal ends tracking if it was on.
                if (trackingTerminals.size() == 0) {
                    if (mIsOnTracking) {
                        stopTrack();
                    }
                } else{
                    // 处理正在追踪的
                    Iterator<String> iterator = trackTerminals.keySet().iterator();
                    while (iterator.hasNext()) { //删除取消跟踪的
                        String key = iterator.next();
                        // tid holds every still-tracked id, each followed by a comma, e.g. "A,B,".
                        // A key is looked up between commas, so an id inside another id does not
                        // match. Entries not found there were unticked, and their overlays and
                        // points are dropped.
                        if (!("," + tid).contains("," + key + ",")) { //删除取消勾选的
                            markers.get(key).remove();
                            trackLines.get(key).remove();
                            markers.remove(key);
                            trackLines.remove(key);
                            trackPoints.remove(key);
                            iterator.remove();
                        }
                    }
                    // startTrack adds only ids not already in trackTerminals, so terminals that
                    // stayed ticked keep their points.
                    startTrack(trackingTerminals); //取消勾选然后继续勾选会再次添加tracId
                }
            }

            // Runs for every OK result, even one without a terminal list.
            update();
        }
    }
    
    @Override
    public void onStart() {
        // Finding carries over a stop and start: the client starts again and the location layer is
        // turned back on.
        if (mIsOnFinding) {
            mIsOnFinding = true;
            mLocationClient.start();
            if (!mBaiduMap.isMyLocationEnabled()) {
                mBaiduMap.setMyLocationEnabled(true);
            }
        }
        super.onStart();
    }
    
    @Override
    public void onStop() {
        // Location updates stop while the fragment is stopped, but finding stays on for onStart.
        if (mIsOnFinding && mLocationClient.isStarted()) {
            mLocationClient.stop();
        }
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        if (mLocationClient != null) {
            mLocationClient = null;
        }
        if (mSearch != null) {
            mSearch.destroy();
        }
        super.onDestroy();
    }
    
    @Override
    public void onMapStatusChangeStart(MapStatus status) {
        
    }

    @Override
    public void onMapStatusChangeStart(MapStatus status, int reason) {
        
    }

    @Override
    public void onMapStatusChange(MapStatus status) {
        // btnLocation's state is recomputed both during and at the end of every pan or zoom.
        onScrollChanged();
    }

    @Override
    public void onMapStatusChangeFinish(MapStatus status) {
        onScrollChanged();
    }

    /***********************************************监听器***************************************************/
    
    /**
     * 选择地图应用菜单的点击事件
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        // Handles the map-app menu: each button hands mOnFindingLatLng to that navigation app, or
        // opens its store page when the app is not installed. The menu is dismissed afterwards in
        // every case.
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.btn_baidu:
                if (mOnFindingLatLng != null && Tools.isAvailablePoint(mOnFindingLatLng)) {
                    try {
                        if (Tools.isAppAvailable(mainApp, "com.baidu.BaiduMap")) {
                            // The target coordinates go unchanged into the direction intent URI.
                            Intent intent = Intent.parseUri("intent://map/direction?destination=latlng:" + mOnFindingLatLng.latitude + "," + mOnFindingLatLng.longitude + "|name:我的目的地"
                                    + "&src=#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end", 0);
                            mainApp.startActivity(intent);
                        } else {
                            showShortToast(R.string.baidumap_not_installed);
                            Uri uri = Uri.parse("market://details?id=com.baidu.BaiduMap");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            mainApp.startActivity(it);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    showShortToast(R.string.location_null);
                }
                break;
            case R.id.btn_gaode:
                if (mOnFindingLatLng != null && Tools.isAvailablePoint(mOnFindingLatLng)) {
                    try {
                        if (Tools.isAppAvailable(mainApp, "com.autonavi.minimap")) {
                            // The target is converted with GPSUtil.bd09_To_Gcj02 first; element 0
                            // is passed as lat and element 1 as lon.
                            double[] gaodeCoord = GPSUtil.bd09_To_Gcj02(mOnFindingLatLng.latitude, mOnFindingLatLng.longitude);
                            StringBuffer stringBuffer = new StringBuffer("androidamap://navi?sourceApplication=").append("祺迹车管").append("&poiname=").append("我的目的地")
                                    .append("&lat=").append(gaodeCoord[0]).append("&lon=").append(gaodeCoord[1]).append("&dev=").append(0).append("&style=").append(2);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(stringBuffer.toString()));
                            intent.setPackage("com.autonavi.minimap");
                            mainApp.startActivity(intent);
                        } else {
                            showShortToast(R.string.gaodemap_not_installed);
                            Uri uri = Uri.parse("market://details?id=com.autonavi.minimap");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            mainApp.startActivity(it);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    showShortToast(R.string.location_null);
                }
                break;
            }
            mPopUseMapMenu.dismiss();
        }
    };
    
    /**
     * 地图标记点击事件
     */
    BaiduMap.OnMarkerClickListener markerClickListener = new BaiduMap.OnMarkerClickListener() {

        @Override
        public boolean onMarkerClick(Marker marker) {
            // Track end markers carry their tid as title, and a click opens that terminal's window
            // unless it is already open. Untitled markers show the map-app button again while
            // finding, and otherwise centre on the vehicle. Returning true marks the click as
            // handled.
            String tid = marker.getTitle();
            if (tid != null) {
                if (!showInfoWindow || !tid.equals(selectedTid)) { // 已经选中的就不要重复添加
                    selectedTid = tid;
                    showTraceInfo(null, trackTerminals.get(tid));
                    showInfoWindow = true;
                }
            } else if (mIsOnFinding) {
                if (mUseMapAppInfoWindow != null) {
                    mBaiduMap.showInfoWindow(mUseMapAppInfoWindow);
                }
            } else { // 点击车辆图标也要回地图中心
                setMapCenter(mVehicle.getPoint());
            }
            return true;
        }
    };
    
    /**
     * 屏幕点击事件
     */
    BaiduMap.OnMapClickListener mapClickListener = new BaiduMap.OnMapClickListener() {

        @Override
        public void onMapPoiClick(MapPoi poi) {
        }

        @Override
        public void onMapClick(LatLng point) {
            // 隐藏车辆列表优先
            if (lvTerminalInfo.isShown()) {
                lvTerminalInfo.setVisibility(View.GONE);
                cbInfo.setChecked(false);
            } else if (pageOnShow && !isWidgetsMoving) {
                if (layoutSearch.isShown()) {
                    hideWidgets();
                } else {
                    showWidgets();
                }
                
                mBaiduMap.hideInfoWindow();
                showInfoWindow = false;
            }
        }
    };
    
    OnGetRoutePlanResultListener routePlanResultListener = new OnGetRoutePlanResultListener() {

        @Override
        public void onGetDrivingRouteResult(DrivingRouteResult result) {
            // Only a driving result with no error is used; anything else shows a no-route toast.
            if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                showLongToast(R.string.navigation_route_empty);
                return;
            }
            if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
                // 起终点或途经点地址有岐义
                return;
            }
            if (result.error == SearchResult.ERRORNO.NO_ERROR) {
                // A cleared location client means the fragment has been destroyed, and the result
                // is dropped.
                if (mLocationClient == null) {
                    return;
                }
                try {
                    if (result.getRouteLines() == null) {
                        return;
                    }
                    ((MyDrivingRouteOverlay) routeOverlay).setData(result.getRouteLines().get(0));
                    routeOverlay.addToMap();
                    
                    LatLngBounds bounds = new LatLngBounds.Builder().include(mOnFindingLatLng).include(Tools.bdLocationToGeoPoint(mLastLocation)).build();
                    MapStatusUpdate center = MapStatusUpdateFactory.newLatLngBounds(bounds);
                    mBaiduMap.animateMapStatus(center);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
        }

        @Override
        public void onGetTransitRouteResult(TransitRouteResult result) {
           
        }

        @Override
        public void onGetMassTransitRouteResult(MassTransitRouteResult result) {

        }

        @Override
        public void onGetWalkingRouteResult(WalkingRouteResult result) {
            
        }

        @Override
        public void onGetIndoorRouteResult(IndoorRouteResult result) {
            
        }

        @Override
        public void onGetBikingRouteResult(BikingRouteResult result) {
            
        }
    };
    
    BDLocationListener bdLocationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Each fix moves the phone's location dot. Farther than 500 from the target it may
            // plan a new driving route; within 500 it removes the route.
            if (location == null) {
                return;
            }
            
            MyLocationData locData = new MyLocationData.Builder()
                .accuracy(location.getRadius())
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(location.getDirection()).latitude(location.getLatitude())
                .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);

            // NORMAL mode keeps the map from following the phone, and the direction is shown; the
            // first fix alone centres the map.
            MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
            mBaiduMap.setMyLocationConfigeration(config);

            if (isFirstLoc) {
                isFirstLoc = false;
                MapStatusUpdate center = MapStatusUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude()));
                mBaiduMap.animateMapStatus(center);
            }
            
            // Without a usable target there is no route to plan.
            if (mOnFindingLatLng == null || !Tools.isAvailablePoint(mOnFindingLatLng)) {
                return;
            }
            
            // A new search runs when the phone has moved more than NAVIGATION_INTERVAL since the
            // last search began, or when the target moved that far, which clears mLastLocation.
            // With the phone 600 from the target, a last start 10 away returns, while one 25 away
            // searches.
            if (DistanceUtil.getDistance(mOnFindingLatLng, Tools.bdLocationToGeoPoint(location)) > 500) {
                // A null mLastLatLng, on the first fix or after a reset, just records the current
                // target.
                if (mLastLatLng == null) {
                    mLastLatLng = mOnFindingLatLng;
                } else if (DistanceUtil.getDistance(mOnFindingLatLng, mLastLatLng) > NAVIGATION_INTERVAL) {
                    mLastLatLng = mOnFindingLatLng;
                    mLastLocation = null; //强制更新驾驶路线
                }
                if (mLastLocation == null) {
                    mLastLocation = location;
                } else if (DistanceUtil.getDistance(Tools.bdLocationToGeoPoint(mLastLocation), Tools.bdLocationToGeoPoint(location)) > NAVIGATION_INTERVAL) {
                    mLastLocation = location;
                } else {
                    return;
                }
                
                LatLng startPt = Tools.bdLocationToGeoPoint(location);
                LatLng endPt = mOnFindingLatLng;
                PlanNode startNode = PlanNode.withLocation(startPt);
                PlanNode endNode = PlanNode.withLocation(endPt);
                try {
                    // The previous search is released before a new one replaces it.
                    if (mSearch != null) {
                        mSearch.destroy();
                    }
                    mSearch = RoutePlanSearch.newInstance();
                    mSearch.setOnGetRoutePlanResultListener(routePlanResultListener);
                    mSearch.drivingSearch((new DrivingRoutePlanOption()).from(startNode).to(endNode));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Within 500 of the target the route is taken off the map.
                routeOverlay.removeFromMap();
            }
           
        }
    };

    /**
     * Shared by the show and hide animations of the search bar: the bar's state at the start
     * decides the end. Visible at the start means hiding, so the four layouts go INVISIBLE;
     * otherwise they go VISIBLE. isWidgetsMoving blocks taps in between.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        
        private boolean show;

        @Override
        public void onAnimationStart(Animation animation) {
            show = layoutSearch.isShown();
            isWidgetsMoving = true;
        }
        
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        
        @Override
        public void onAnimationEnd(Animation animation) {
            if (show) {
                layoutInfo.setVisibility(View.INVISIBLE);
                layoutSearch.setVisibility(View.INVISIBLE);
                layoutWidgetsTop.setVisibility(View.INVISIBLE);
                layoutWidgetsBottom.setVisibility(View.INVISIBLE);
            } else {
                layoutInfo.setVisibility(View.VISIBLE);
                layoutSearch.setVisibility(View.VISIBLE);
                layoutWidgetsTop.setVisibility(View.VISIBLE);
                layoutWidgetsBottom.setVisibility(View.VISIBLE);
            }
            isWidgetsMoving = false;
        }
    };

    /**
     * 继承Overlay，用于驾车导航路线展示
     */
    class MyDrivingRouteOverlay extends OverlayManager {

        /**
         * Route from the last driving search; while null, getOverlayOptions returns nothing to
         * draw.
         */
        private DrivingRouteLine mRouteLine = null;
        BaiduMap mBaiduMap = null;
        private Context context;
        
        /**
         * 构造函数
         * 
         * @param baiduMap  将该覆盖物添加到的 地图 对象
         */
        public MyDrivingRouteOverlay(BaiduMap baiduMap, Context context) {
            super(baiduMap);
            this.context = context;
        }

        /**
         * 设置路线数据
         * 
         * @param line 路线数据
         */
        public void setData(DrivingRouteLine line) {
            mRouteLine = line;
        }

        /**
         * 覆写此方法以改变默认点击行为
         * 
         * @param i 被点击的step在
         *        {@link com.baidu.mapapi.search.route.DrivingRouteLine#getAllStep()
         *        DrivingRouteLine.getAllStep()} 中的索引
         * @return 是否处理了该点击事件
         */
        public boolean onRouteNodeClick(int i) {
            return false;
        }

        @Override
        public final List<OverlayOptions> getOverlayOptions() {
            if (mRouteLine == null) {
                return null;
            }
            List<OverlayOptions> overlayOptionses = new ArrayList<OverlayOptions>();
            if (mRouteLine.getAllStep() != null && mRouteLine.getAllStep().size() > 0) {

                List<DrivingRouteLine.DrivingStep> steps = new ArrayList<DrivingRouteLine.DrivingStep>();
                for (DrivingRouteLine.DrivingStep step : mRouteLine.getAllStep()) {
                    Bundle b = new Bundle();
                    b.putInt("index", mRouteLine.getAllStep().indexOf(step));
                    if (step.getEntrance() != null) {
                        overlayOptionses.add((new MarkerOptions()).position(step.getEntrance().getLocation()).anchor(0.5f, 0.5f).zIndex(10).rotate(360 - step.getDirection()).extraInfo(b).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_transparency)));
                    }
                    if (mRouteLine.getAllStep().indexOf(step) == mRouteLine.getAllStep().size() - 1 && step.getExit() != null) {
                        overlayOptionses.add((new MarkerOptions()).position(step.getExit().getLocation()).anchor(0.5f, 0.5f).zIndex(10).icon(BitmapDescriptorFactory.fromResource(R.mipmap.icon_transparency)));
                    }
                }
            }
            if (mRouteLine.getStarting() != null) {
                overlayOptionses.add((new MarkerOptions()).position(mRouteLine.getStarting().getLocation()).icon(getStartMarker() != null ? getStartMarker() : BitmapDescriptorFactory.fromResource(R.mipmap.icon_transparency)).zIndex(10));
            }
            if (mRouteLine.getTerminal() != null) {
                overlayOptionses.add((new MarkerOptions()).position(mRouteLine.getTerminal().getLocation()).icon(getVehicleMarker() != null ? getVehicleMarker() : BitmapDescriptorFactory.fromResource(R.mipmap.icon_transparency)).zIndex(10));
            }

            if (mRouteLine.getAllStep() != null && mRouteLine.getAllStep().size() > 0) {
                List<DrivingRouteLine.DrivingStep> steps = mRouteLine.getAllStep();
                int stepCount = steps.size();
                LatLng lastPoi = null;
                for (int i = 0; i < stepCount; i++) {
                    DrivingRouteLine.DrivingStep step = steps.get(i);
                    if (step.getWayPoints() == null || step.getWayPoints().size() <= 0) {
                        continue;
                    }
                    // Each piece starts with the previous piece's last point so the line has no
                    // gaps; steps A with a1,a2 and B with b1,b2 give lines a1,a2 and a2,b1,b2.
                    List<LatLng> wayPoints = new ArrayList<LatLng>(); // 连接上一段的终点
                    if (lastPoi != null) {
                        wayPoints.add(lastPoi);
                    }
                    wayPoints.addAll(step.getWayPoints());
                    lastPoi = wayPoints.get(wayPoints.size() - 1);
                    PolylineOptions options = new PolylineOptions().points(wayPoints).width(lineWidth).color(Color.argb(180, 0xff, 0x50, 0x50)).zIndex(0);
                    overlayOptionses.add(options);
                }
            }
            return overlayOptionses;
        }

        /**
         * 覆写此方法以改变默认点击行为
         */
        @Override
        public final boolean onMarkerClick(Marker marker) {
            // Markers holding extraInfo are step markers, and their index goes to
            // onRouteNodeClick; true consumes clicks on every marker of this overlay.
            if (marker.getExtraInfo() != null) {
                onRouteNodeClick(marker.getExtraInfo().getInt("index"));
            }
            return true;
        }

        /**
         * 覆写此方法以改变默认起点图标
         * 
         * @return 起点图标
         */

        public BitmapDescriptor getStartMarker() {
            return null;
        }

        /**
         * 覆写此方法以改变默认车辆图标
         * @return 车辆图标
         */
        public BitmapDescriptor getVehicleMarker() {
            return null;
        }

        /**
         * 覆写路线的点击事件
         */
        @Override
        public boolean onPolylineClick(Polyline polyline) {
            return false;
        }
        
    }
    
    /**
     * 追踪点击信息框
     */
    private class TraceInfo extends FrameLayout implements InfoWindow.OnInfoWindowClickListener{
        @InjectView(id = R.id.info_name) private TextView nameView;
        @InjectView(id = R.id.info_type) private TextView typeView;
        @InjectView(id = R.id.info_time) private TextView timeView;
        @InjectView(id = R.id.info_address) private TextView addressView;
        private LatLng latLng;
        private Context context;
        
        public TraceInfo(Context context) {
            // Inflates info_alert into itself and binds its views; type and time views are hidden
            // because setAddress puts the type and time into the address text.
            super(context);
            Inject.init(TraceInfo.this, LayoutInflater.from(context).inflate(R.layout.info_alert, TraceInfo.this, true));
            typeView.setVisibility(View.GONE);
            timeView.setVisibility(View.GONE);
            this.context = context;
        }
        
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Caps the width at the screen width minus 40dp: when wider, it is measured again at
            // exactly that cap, so a 1080 px screen at density 3 gives 960 px.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            
            int width = (int) (getResources().getDisplayMetrics().widthPixels - getResources().getDisplayMetrics().density * 40);
            if (width < getMeasuredWidth()) {
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        }
        
        public void update(Terminal terminal, LatLng latLng) {
            this.latLng = latLng;
            nameView.setText(terminal.getOnShowName());
            Vehicle.Position position = terminal.getPosition();
            setAddress(position.locate_time, position.locate_type, position.address);
        }
        
        public void update(S13 s13, LatLng latLng) {
            this.latLng = latLng;
            // A push update keeps the name set by the last terminal update.
            setAddress(s13.timestamp, s13.locate_type, s13.address);
        }
        
        private void setAddress(long time, int type, String address) {
            // Composes the address or the placeholder, then a label for locate type 0, 1 or 2 or
            // an invalid-position label, then the time when non-zero, with seconds multiplied by
            // 1000 for Date.
            StringBuffer sb = new StringBuffer();
            if (address == null || address.length() == 0) {
                sb.append(context.getString(R.string.request_for_address));
            } else {
                sb.append(address);
            }
            if (type == 0) {
                sb.append("基站定位");
            } else if (type == 1) {
                sb.append("卫星定位");
            } else if(type == 2) {
                sb.append("WIFI定位");
            } else {
                sb.append("无效位置");
            }
            if (time != 0) {
                sb.append("，" + TimeFormatter.formatYMDHMS(new Date(time * 1000)));
            }
            sb.append("）");
            addressView.setText(sb.toString());
        }
        
        private void updateAddress(String address) {
            // Only the placeholder part is replaced, so the type and time stay.
            String old = addressView.getText().toString();
            String newAddress = old.replace(context.getString(R.string.request_for_address), address);
            addressView.setText(newAddress);
        }

        @Override
        public void onInfoWindowClick() {
            // Geocodes only while the placeholder is shown. The answer is applied only if latLng
            // still matches the request's coordinates, so an answer for an earlier point is
            // dropped; the window is then rebuilt because it shows a bitmap snapshot of the view.
            if (addressView.getText().toString().contains(context.getString(R.string.request_for_address))) {
                final GeocodeRequest request = new GeocodeRequest(context);
                request.setLatitude(latLng.latitude);
                request.setLongitude(latLng.longitude);
                HttpCallback<GeocodeResult> callback = new HttpCallback<GeocodeResult>(context) {
                    @Override
                    public void onSuccess(GeocodeResult result) {
                        if (request.getLatitude() == TraceInfo.this.latLng.latitude && request.getLongitude() == TraceInfo.this.latLng.longitude) {
                            String address = result.getAddress().getDescription();
                            TraceInfo.this.updateAddress(address);
                            traceInfo.requestLayout();
                            InfoWindow window = new InfoWindow(BitmapDescriptorFactory.fromView(traceInfo), TraceInfo.this.latLng, - trackMarkerOffset, traceInfo);
                            RealtimeFragment.this.mBaiduMap.showInfoWindow(window);
                        }
                    }
                };
                request.asyncExecute(callback);
            }
        }
    };
}
