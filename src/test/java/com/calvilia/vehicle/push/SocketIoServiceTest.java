/*
 * Robolectric tests of SocketIoService and what its pushes do on screen. open() logs in, builds
 * the service from the intent the login started and opens MainApp. It then waits until the push
 * endpoint holds the subscription for T3000001. Each test changes the shared server state under
 * its lock and waits for the effect: the map marker, the operation icon and footer badge, the
 * remark, the live polyline, the history table and the forced-logout dialog. The last test checks
 * how push broadcasts and the subscribe receiver are scoped.
 */
package com.calvilia.vehicle.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapProbe;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Polyline;
import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.app.LoginApp;
import com.calvilia.vehicle.app.MainApp;
import com.calvilia.vehicle.app.fragment.RealtimeFragment;
import com.calvilia.vehicle.bean.Terminal;
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.db.HistoryDao;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;
import platform.PlatformState;
import platform.PushEndpoint;

@RunWith(RobolectricTestRunner.class)
public class SocketIoServiceTest {

    /**
     * These fields are set by open(), which every test calls first.
     */
    private MainApp app;
    private RealtimeFragment realtime;
    private ServiceController<SocketIoService> service;

    /** Logs in, starts the push service as the login asked and opens the main screen on c1001. */
    private void open() {
        Intent main = Platform.login("13800138000", "123456");
        // Robolectric records the login's startService call without running it. The service is
        // built from that intent, and create() runs only its onCreate.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SocketIoService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(SocketIoService.class, started).create();
        app = Robolectric.buildActivity(MainApp.class, main).setup().get();
        realtime = (RealtimeFragment) app.getSupportFragmentManager().getFragments().get(0);
        // Waiting for the subscription means the state changes made by each test are pushed to a
        // subscribed client.
        Platform.await(() -> PushEndpoint.subscribed("L:T3000001"));
    }

    @Test
    public void aReportedPositionMovesTheVehicleOnTheMap() {
        open();
        PlatformState state = PlatformServer.state();
        synchronized (state) {
            // The terminal is moved to new coordinates in the platform's units, with speed 30, at
            // the current time.
            state.locate(state.terminals.get("T3000001"), 81200000, 410300000, 30, PlatformState.now());
        }
        // The vehicle's raw position matches the pushed value, and the first marker must sit on
        // the vehicle's converted point within 1e-9.
        Platform.await(() -> realtime.getVehicle().getPosition().latitude == 81200000);
        BaiduMap map = app.getMapView().getMap();
        Marker marker = MapProbe.overlays(map, Marker.class).get(0);
        assertEquals(realtime.getVehicle().getPoint().latitude, MapProbe.position(marker).latitude, 1e-9);
        assertEquals(realtime.getVehicle().getPoint().longitude, MapProbe.position(marker).longitude, 1e-9);
    }

    @Test
    public void terminalStateAlertsAndAForcedLogoutReachTheScreens() {
        open();
        ImageButton operation = realtime.getView().findViewById(R.id.img_terminal_operation);
        PlatformState state = PlatformServer.state();
        synchronized (state) {
            // Asking for emergency mode changes the terminal (S7) and files a warning (S3).
            state.changeMode(state.user("13800138000"), "T3000001", 1);
        }
        // The emergency-mode request turns the operation icon to its waiting image.
        Platform.await(() -> shadowOf(operation.getDrawable()).getCreatedFromResId() == R.mipmap.terminal_operation_waiting);
        ViewGroup footer = app.findViewById(R.id.main_footer);
        // The badge is found by position: the second child of the first child of the footer's
        // second tab.
        TextView badge = (TextView) ((ViewGroup) ((ViewGroup) footer.getChildAt(1)).getChildAt(0)).getChildAt(1);
        Platform.await(() -> badge.getVisibility() == View.VISIBLE);

        // A vehicle changed on the platform (S6) is fetched again.
        synchronized (state) {
            JsonObject remark = new JsonObject();
            remark.addProperty("remark", "换了司机");
            state.modifyVehicle(state.user("13800138000"), "c1001", remark);
        }
        TextView remark = realtime.getView().findViewById(R.id.tv_remark);
        Platform.await(() -> remark.getText().toString().contains("换了司机"));

        // With the choreographer paused, the dialog and finish waits use awaitFrames rather than
        // await.
        ShadowChoreographer.setPaused(true);
        PlatformServer.forceLogout("13800138000", "您的账号已在其他设备登录");
        Platform.awaitFrames(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals("您的账号已在其他设备登录", message.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        Platform.awaitFrames(() -> app.isFinishing());
        // Confirming the dialog clears the stored password to an empty string, finishes MainApp
        // and starts LoginApp.
        assertEquals("", Settings.getUser().getPassword());
        assertEquals(LoginApp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Logging out stops the service, which leaves the push endpoint.
        service.destroy();
        Platform.await(() -> !PushEndpoint.subscribed("L:T3000001"));
    }

    @Test
    public void trackedFixesExtendTheLiveLineAndVehicleChangesAreFollowed() {
        open();
        PlatformState state = PlatformServer.state();
        // The history table is seeded with c1002, built from the server's vehicle JSON through
        // Gson, so its later removal can be observed.
        HistoryDao history = new HistoryDao(app);
        synchronized (state) {
            history.add(new Gson().fromJson(state.vehicleJson(state.vehicles.get("c1002")), Vehicle.class));
        }
        assertEquals(1, history.getHistory().size());
        // The terminal operation screen hands back T3000001 as tracked.
        realtime.getView().findViewById(R.id.img_terminal_operation).performClick();
        // The operation screen is started for a result carrying the terminal list. The first
        // terminal is marked tracked and handed back.
        Intent operation = shadowOf(app).getNextStartedActivityForResult().intent;
        @SuppressWarnings("unchecked")
        ArrayList<Terminal> terminals = (ArrayList<Terminal>) operation.getSerializableExtra("terminals");
        terminals.get(0).setOnTracking(true);
        shadowOf(app).receiveResult(operation, Activity.RESULT_OK, new Intent().putExtra("terminals", terminals));
        Polyline line = MapProbe.overlays(app.getMapView().getMap(), Polyline.class).get(0);
        // The live line starts with two points, and each located fix appends one, giving 3 and
        // then 4.
        assertEquals(2, MapProbe.points(line).size());
        synchronized (state) {
            state.locate(state.terminals.get("T3000001"), 81200000, 410300000, 30, PlatformState.now());
        }
        Platform.await(() -> MapProbe.points(line).size() == 3);
        synchronized (state) {
            state.locate(state.terminals.get("T3000001"), 81210000, 410310000, 30, PlatformState.now());
        }
        Platform.await(() -> MapProbe.points(line).size() == 4);

        // Binding c1002's only terminal to a new vehicle deletes c1002 (S6, S4).
        synchronized (state) {
            JsonObject body = new JsonObject();
            body.addProperty("group_id", "g101");
            // Reusing T2100003's activate code binds that existing terminal to a new vehicle
            // instead of a fresh one.
            body.add("activate_code", state.terminals.get("T2100003").get("activate_code"));
            state.addTerminal(state.user("13800138000"), body, true);
        }
        // c1002 disappears from history, while the realtime tab stays on c1001.
        Platform.await(() -> history.getHistory().isEmpty());
        assertEquals("c1001", realtime.getVehicle().getId());

        // Moving T2110002 away from c1001 changes its terminals (S10): it is fetched again.
        synchronized (state) {
            JsonObject body = new JsonObject();
            body.addProperty("group_id", "g101");
            body.add("activate_code", state.terminals.get("T2110002").get("activate_code"));
            state.addTerminal(state.user("13800138000"), body, true);
        }
        // Moving T2110002 leaves c1001 with one terminal once it is fetched again.
        Platform.await(() -> realtime.getVehicle().getTerminals().size() == 1);
    }

    @Test
    public void pushDataIsBroadcastToTheAppOnlyAndOnlyTheAppSubscribes() {
        open();
        PlatformState state = PlatformServer.state();
        synchronized (state) {
            state.locate(state.terminals.get("T3000001"), 81200000, 410300000, 30, PlatformState.now());
        }
        Platform.await(() -> realtime.getVehicle().getPosition().latitude == 81200000);
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Every broadcast carrying push data must be limited to the app's own package.
        List<Intent> pushed = application.getBroadcastIntents().stream()
                .filter(i -> i.hasExtra("com.calvilia.vehicle.push_data")).collect(Collectors.toList());
        assertFalse(pushed.isEmpty());
        for (Intent i : pushed) {
            assertEquals(app.getPackageName(), i.getPackage());
        }
        // Exactly one receiver listens for the subscribe action, and its flags must include
        // RECEIVER_NOT_EXPORTED; the mask checks only that bit.
        List<ShadowApplication.Wrapper> subscribers = application.getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction("com.calvilia.vehicle.push_subscribe")).collect(Collectors.toList());
        assertEquals(1, subscribers.size());
        assertEquals(Context.RECEIVER_NOT_EXPORTED, subscribers.get(0).flags & Context.RECEIVER_NOT_EXPORTED);
    }
}
