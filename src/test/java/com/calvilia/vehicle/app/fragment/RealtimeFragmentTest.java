/*
 * Checks the realtime tab, the main screen's first fragment, which shows one vehicle on a Baidu
 * map with its address, warning, info list, remark and terminal actions. open logs in, builds the
 * main screen, fills the shared fields and waits for a resolved address, so the tests that use it
 * start from a loaded vehicle. MapProbe and MapTaps read the map's overlays, status and info
 * window. The tests cover the stored vehicle and its actions, map settings and zoom limits, the
 * fallback when the stored vehicle is gone, routing from the device's location with the navigation
 * menu, and drawing a tracked terminal while another is being found.
 */
package com.calvilia.vehicle.app.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapProbe;
import com.baidu.mapapi.map.MapTaps;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.app.MainApp;
import com.calvilia.vehicle.app.TerminalOperationApp;
import com.calvilia.vehicle.app.VehicleSearchApp;
import com.calvilia.vehicle.bean.Terminal;
import com.calvilia.vehicle.bean.Vehicle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class RealtimeFragmentTest {

    /**
     * These fields are set by open, or directly by the gone-vehicle test, and are read by text and
     * the tests; a second open replaces all four.
     */
    private MainApp app;
    private RealtimeFragment realtime;
    private View root;
    private BaiduMap map;

    /** Logs in, opens the main screen and waits until the realtime tab shows the vehicle's address. */
    private void open(String account, String password) {
        app = Robolectric.buildActivity(MainApp.class, Platform.login(account, password)).setup().get();
        // The realtime tab is taken as the first fragment of the main screen.
        realtime = (RealtimeFragment) app.getSupportFragmentManager().getFragments().get(0);
        root = realtime.getView();
        map = app.getMapView().getMap();
        TextView address = root.findViewById(R.id.tv_address);
        String placeholder = app.getString(R.string.request_for_address);
        // The address shows a placeholder while the lookup runs, so waiting for non-empty text
        // without it means the lookup has answered.
        Platform.await(() -> address.getText().length() > 0 && !address.getText().toString().contains(placeholder));
    }

    static void assertAt(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }

    /**
     * Reads a text view under the tab's root; valid only after open has set root.
     */
    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheStoredVehicleAndActsOnIt() {
        open("13800138000", "123456");
        assertEquals("配送车01", text(R.id.tv_car_name));
        assertTrue(text(R.id.tv_address).startsWith("广东省深圳市南山区科技南十二路，南山科技园"));
        LatLng point = realtime.getVehicle().getPoint();
        // The vehicle marker is the first Marker overlay; it sits at the vehicle's point with the
        // normal icon, and the map is centred on that point.
        Marker marker = MapProbe.overlays(map, Marker.class).get(0);
        assertAt(point, MapProbe.position(marker));
        assertEquals(R.mipmap.icon_moto_normal, MapProbe.icon(marker));
        assertAt(point, map.getMapStatus().target);
        // There is one circle while no terminal is tracked; the end of this test shows that
        // tracking removes it.
        assertEquals(1, MapProbe.overlays(map, Circle.class).size());
        // The warning bar is visible, and its text carries the platform's notice.
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_warning).getVisibility());
        assertTrue(text(R.id.tv_warning).contains("系统升级"));

        root.findViewById(R.id.cb_info).performClick();
        // Ticking the info checkbox shows the list with the vehicle's two entries.
        assertEquals(2, ((ListView) root.findViewById(R.id.list_info)).getAdapter().getCount());

        root.findViewById(R.id.cb_remark).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.ed_content)).setText("夜班");
        // OK in the remark dialog saves the text to the platform, and the tab shows it once the
        // save has answered.
        input.findViewById(R.id.dialog_ok).performClick();
        Platform.await(() -> text(R.id.tv_remark).contains("夜班"));
        synchronized (PlatformServer.state()) {
            assertEquals("夜班", PlatformServer.state().vehicles.get("c1001").get("remark").getAsString());
        }

        // T3000001 is a ZJ300 with its WiFi on.
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_turn_off_wifi).getVisibility());
        // Clicking the bar turns the terminal's WiFi off on the platform, and the bar hides once
        // that is done.
        root.findViewById(R.id.layout_turn_off_wifi).performClick();
        Platform.await(() -> root.findViewById(R.id.layout_turn_off_wifi).getVisibility() == View.GONE);
        synchronized (PlatformServer.state()) {
            assertEquals(0, PlatformServer.state().terminals.get("T3000001").get("wifi").getAsInt());
        }

        ShadowActivity shadow = shadowOf(app);
        root.findViewById(R.id.btn_voice).performClick();
        assertEquals(VehicleSearchApp.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        root.findViewById(R.id.img_terminal_operation).performClick();
        // Terminal operations is started for a result, carrying the vehicle's two terminals as a
        // serializable list.
        Intent operation = shadow.getNextStartedActivityForResult().intent;
        assertEquals(TerminalOperationApp.class.getName(), operation.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<Terminal> terminals = (ArrayList<Terminal>) operation.getSerializableExtra("terminals");
        assertEquals(2, terminals.size());
        // The operation screen hands back the terminals, the first one being tracked now.
        terminals.get(0).setOnTracking(true);
        shadow.receiveResult(operation, Activity.RESULT_OK, new Intent().putExtra("terminals", terminals));
        // Idling the main looper runs the result handling: tracking the first terminal draws one
        // polyline, removes the circle and hides the vehicle marker.
        shadowOf(getMainLooper()).idle();
        assertEquals(1, MapProbe.overlays(map, Polyline.class).size());
        assertEquals(0, MapProbe.overlays(map, Circle.class).size());
        assertTrue(!MapProbe.visible(marker));
    }

    @Test
    public void mapSettingsAreStoredZoomStaysWithinBoundsAndLocationRecentres() {
        open("13800138000", "123456");
        root.findViewById(R.id.cb_road).performClick();
        // The traffic layer is applied to the map and stored in Settings.
        assertTrue(MapProbe.traffic(map));
        assertTrue(Settings.getTraffic());
        root.findViewById(R.id.cb_map_type).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.map_type_satellite).performClick();
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
        // Satellite is stored in Settings as 1, which the last step of this test reads back.
        assertEquals(1, Settings.getMapType());
        // Twenty clicks each way go past the limits, so zoom stops at 19 going in and at 3 going
        // out.
        for (int i = 0; i < 20; i++) root.findViewById(R.id.btn_zoom_in).performClick();
        assertEquals(19, map.getMapStatus().zoom, 0);
        for (int i = 0; i < 20; i++) root.findViewById(R.id.btn_zoom_out).performClick();
        assertEquals(3, map.getMapStatus().zoom, 0);

        // The location button: off centre it centres; centred it fetches the vehicle again.
        View location = root.findViewById(R.id.btn_location);
        // Moves the map off the vehicle to 30, 120, and idles so that the move has settled before
        // the click.
        map.animateMapStatus(com.baidu.mapapi.map.MapStatusUpdateFactory.newLatLng(new LatLng(30, 120)));
        shadowOf(getMainLooper()).idle();
        // The first click, made off centre, re-centres the map on the vehicle and selects the
        // button.
        location.performClick();
        shadowOf(getMainLooper()).idle();
        assertAt(realtime.getVehicle().getPoint(), map.getMapStatus().target);
        assertTrue(location.isSelected());
        Object before = realtime.getVehicle();
        // A second click while centred fetches the vehicle again; getVehicle then returns a
        // different object, which the identity check waits for.
        location.performClick();
        Platform.await(() -> realtime.getVehicle() != before);

        // A new main screen takes the stored map type again.
        app.finish();
        open("13800138000", "123456");
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    @Test
    public void aStoredVehicleThatIsGoneGivesWayToTheDefault() {
        Intent intent = Platform.login("13800138000", "123456");
        // An id that no vehicle has is stored before the main screen opens, so the tab has to fall
        // back to c1001.
        Settings.setVehicleId("c9999");
        app = Robolectric.buildActivity(MainApp.class, intent).setup().get();
        realtime = (RealtimeFragment) app.getSupportFragmentManager().getFragments().get(0);
        Platform.await(() -> realtime.getVehicle() != null);
        assertEquals("c1001", realtime.getVehicle().getId());
    }

    /** The device's position as Android's network provider knows it now (WGS-84). */
    private static void deviceAt(double latitude, double longitude) {
        // Enables the network provider and pushes one fix with 30 m accuracy, stamped with the
        // current time.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(30);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    @Test
    public void findingTheCarRoutesFromTheDeviceAndOpensNavigation() {
        // Location permissions are granted before the screen opens, so the tab can request device
        // fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // The device is placed away from the vehicle before open, so the first route check sees a
        // distance over 500 m.
        deviceAt(22.50, 113.90);
        open("13800138000", "123456");
        ShadowActivity shadow = shadowOf(app);
        root.findViewById(R.id.img_terminal_operation).performClick();
        Intent operation = shadow.getNextStartedActivityForResult().intent;
        @SuppressWarnings("unchecked")
        ArrayList<Terminal> terminals = (ArrayList<Terminal>) operation.getSerializableExtra("terminals");
        // Marking the first terminal as being found and returning it as the operations result
        // starts the finding route to it.
        terminals.get(0).setOnFinding(true);
        shadow.receiveResult(operation, Activity.RESULT_OK, new Intent().putExtra("terminals", terminals));
        LatLng target = terminals.get(0).getPoint();

        // More than 500 m away: the straight route from the device to the car.
        Platform.await(() -> MapProbe.overlays(map, Polyline.class).size() == 1);
        // The route has two points: point 0 is the device's location as the map shows it, and
        // point 1 is the terminal.
        List<LatLng> route = MapProbe.points(MapProbe.overlays(map, Polyline.class).get(0));
        assertAt(target, route.get(1));
        assertEquals(MapProbe.myLocation(map).latitude, route.get(0).latitude, 1e-9);

        // The info window's button opens the menu of navigation apps.
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.baidu.BaiduMap"));
        MapProbe.view(MapProbe.infoWindow(map)).performClick();
        // The popup is read by reflection from the fragment's mPopUseMapMenu field.
        PopupWindow menu = ReflectionHelpers.getField(realtime, "mPopUseMapMenu");
        menu.getContentView().findViewById(R.id.btn_baidu).performClick();
        Intent baidu = shadow.getNextStartedActivity();
        assertEquals("com.baidu.BaiduMap", baidu.getPackage());
        // The navigation intent's data carries the target as latlng:lat,lng, and picking an app
        // closes the menu.
        assertTrue(baidu.getDataString().contains("latlng:" + target.latitude + "," + target.longitude));
        assertTrue(!menu.isShowing());
        MapProbe.view(MapProbe.infoWindow(map)).performClick();
        // The popup is fetched again after the info window reopens it, in case the fragment now
        // holds a new one.
        menu = ReflectionHelpers.getField(realtime, "mPopUseMapMenu");
        menu.getContentView().findViewById(R.id.btn_gaode).performClick();
        // That app is not installed, so its button opens the app's market page instead.
        assertEquals("market://details?id=com.autonavi.minimap", shadow.getNextStartedActivity().getDataString());

        // Within 500 m the route goes at the next fix.
        Vehicle.Position p = realtime.getVehicle().getPosition();
        // Vehicle positions are stored in units of 1/3,600,000 degree, so dividing gives degrees;
        // for example 81,000,000 / 3,600,000 = 22.5. The device is placed right at the vehicle.
        deviceAt(p.latitude / 3600000.0, p.longitude / 3600000.0);
        // Advancing the main looper by three seconds gives the tab time to handle the new fix.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, MapProbe.overlays(map, Polyline.class).size());
    }

    private static PackageInfo packageInfo(String name) {
        // A bare PackageInfo with only a package name is enough for Robolectric's package manager
        // to list the package as installed.
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void trackingTickedWhileTheSameTerminalIsFoundIsDrawn() {
        open("13800138000", "123456");
        ShadowActivity shadow = shadowOf(app);
        root.findViewById(R.id.img_terminal_operation).performClick();
        Intent operation = shadow.getNextStartedActivityForResult().intent;
        ArrayList<Terminal> terminals = (ArrayList<Terminal>) operation.getSerializableExtra("terminals");
        // The first round trip marks terminal 0 as being found.
        terminals.get(0).setOnFinding(true);
        shadow.receiveResult(operation, Activity.RESULT_OK, new Intent().putExtra("terminals", terminals));

        root.findViewById(R.id.img_terminal_operation).performClick();
        operation = shadow.getNextStartedActivityForResult().intent;
        terminals = (ArrayList<Terminal>) operation.getSerializableExtra("terminals");
        // A second round trip tracks terminal 1 while terminal 0 is still being found; the tracked
        // terminal must still get its own marker, keyed by its tid.
        terminals.get(1).setOnTracking(true);
        shadow.receiveResult(operation, Activity.RESULT_OK, new Intent().putExtra("terminals", terminals));
        shadowOf(getMainLooper()).idle();
        assertNotNull(MapTaps.marker(map, terminals.get(1).getTid()));
    }
}
