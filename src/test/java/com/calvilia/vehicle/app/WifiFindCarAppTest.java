/*
 * Exercises the WiFi car-finding screen, opened from a terminal row of the terminal operations
 * screen that TerminalOperationAppTest sets up. openFromRow clicks the row's WiFi button and fakes
 * the phone's WiFi scan before the activity is set up. It also registers the controller, so the
 * @After hook destroys it with the other opened screens. The tests cover the battery, signal and
 * emergency readouts, the terminal's nearby-network list and its order under ties, a switch that
 * waits for another terminal's WiFi to go off, and an address answer that must not land on a
 * recycled row.
 */
package com.calvilia.vehicle.app;

import static com.calvilia.vehicle.Platform.awaitFrames;
import static com.calvilia.vehicle.app.TerminalOperationAppTest.bean;
import static com.calvilia.vehicle.app.TerminalOperationAppTest.emergency;
import static com.calvilia.vehicle.app.TerminalOperationAppTest.open;
import static com.calvilia.vehicle.app.TerminalOperationAppTest.row;
import static com.calvilia.vehicle.app.TerminalOperationAppTest.terminal;
import static com.calvilia.vehicle.app.TerminalOperationAppTest.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.Terminal;
import com.calvilia.vehicle.bean.WifiNearby;
import com.calvilia.vehicle.utils.TimeFormatter;
import com.calvilia.vehicle.view.TimeProgressView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import platform.PlatformServer;
import platform.PlatformState;

@RunWith(RobolectricTestRunner.class)
public class WifiFindCarAppTest {

    @After
    public void destroyOpened() {
        // Delegates to TerminalOperationAppTest's cleanup, which destroys the controllers in its
        // opened list, including the ones openFromRow adds.
        new TerminalOperationAppTest().destroyOpened();
    }

    /**
     * Opens the screen from the WiFi button of the first terminal row (T3000001, in emergency
     * mode), the phone's WiFi on and its last scan holding the terminal's network at level dBm.
     */
    static WifiFindCarApp openFromRow(TerminalOperationApp ops, int level) {
        row(ops, 0).findViewById(R.id.btn_wifi).performClick();
        Intent intent = shadowOf(ops).getNextStartedActivity();
        assertEquals(WifiFindCarApp.class.getName(), intent.getComponent().getClassName());
        // Pauses Robolectric's choreographer so that frame callbacks do not run on their own; the
        // tests then wait on them with awaitFrames.
        ShadowChoreographer.setPaused(true);
        ActivityController<WifiFindCarApp> controller = Robolectric.buildActivity(WifiFindCarApp.class, intent);
        // The WifiManager is reached through the built but not yet created activity, so the scan
        // result is in place before setup runs onCreate and onResume.
        WifiManager wifi = (WifiManager) controller.get().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // One scan result for the terminal's network, at the caller's level in dBm on 2412 MHz;
        // only the level varies between callers, and it drives the signal icon.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("863000000001", "02:00:00:00:00:01", "[ESS]", level, 2412)));
        // Registered before setup, so the cleanup still destroys this controller if setup throws.
        TerminalOperationAppTest.opened.add(controller);
        return controller.setup().get();
    }

    /**
     * Returns the resource id that the view's background drawable was created from, so tests can
     * compare signal icons by resource.
     */
    static int background(ImageView view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    @Test
    public void findsTheCarByItsWifi() {
        TerminalOperationApp ops = open(state -> emergency(state.terminals.get("T3000001"), 1));
        WifiFindCarApp app = openFromRow(ops, -70);
        Terminal t = bean("T3000001");
        // The expected battery text is built with Terminal.calRemainingBattery and TimeFormatter
        // from the bean fetched from the platform, so the test follows the formula rather than a
        // fixed string.
        assertEquals(app.getString(R.string.life_of_battery, TimeFormatter.formatTime(app,
                Terminal.calRemainingBattery(t.getPbat(), 1, 1))),
                ((TextView) app.findViewById(R.id.tv_battery)).getText().toString());
        TextView name = app.findViewById(R.id.tv_name);
        // The network name appears only once a frame has run and the screen has read the faked
        // scan, so the test waits instead of asserting at once.
        awaitFrames(() -> "863000000001".equals(name.getText().toString()));
        // A level of -70 dBm gives the wifi_on2 icon, while WifiMapAppTest's -60 dBm gives
        // wifi_on3.
        assertEquals(R.mipmap.wifi_on2, background(app.findViewById(R.id.img_signal)));
        TimeProgressView progress = app.findViewById(R.id.time_progress);
        assertTrue(progress.textView.getText().toString().endsWith("后退出紧急模式"));

        // The terminal's WiFi scan is on: the nearby networks, strongest first.
        ListView nearby = app.findViewById(R.id.list_wifi_nearby);
        // The nearby list arrives from the platform asynchronously, and the adapter stays null
        // until it does.
        awaitFrames(() -> nearby.getAdapter() != null);
        // The platform's seeded list for this terminal has six entries, in ascending rssi: item 0
        // holds 48 and item 5 holds 86.
        assertEquals(6, nearby.getAdapter().getCount());
        assertEquals(48, ((WifiNearby) nearby.getAdapter().getItem(0)).rssi);
        assertEquals(86, ((WifiNearby) nearby.getAdapter().getItem(5)).rssi);

        app.findViewById(R.id.btn_map).performClick();
        // The map button starts the WiFi map screen, and this screen stays open behind it.
        assertEquals(WifiMapApp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Leaving with WiFi finding on asks to turn it off.
        app.onBackPressed();
        // Back does not finish the screen while WiFi finding is on; the confirm dialog's OK turns
        // the terminal's WiFi off and then finishes.
        assertFalse(app.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        awaitFrames(app::isFinishing);
        // The platform record shows WiFi 0, so the OK did send the off command.
        assertEquals(0, terminal("T3000001").get("wifi").getAsInt());
    }

    @Test
    public void wifiSwitchWaitsForTheOtherTerminalsWifiToGoOff() {
        // Sets up the conflict: T3000001 in emergency mode with its WiFi off, and T2110002 made a
        // ZJ300 with its WiFi on.
        TerminalOperationApp ops = open(state -> {
            emergency(state.terminals.get("T3000001"), 0);
            state.terminals.get("T3000001").addProperty("wifi", 0);
            state.terminals.get("T2110002").addProperty("type", "ZJ300");
            state.terminals.get("T2110002").addProperty("wifi", 1);
        });
        WifiFindCarApp app = openFromRow(ops, -110);
        // The operations screen saw the other terminal's WiFi on and passed that on as the
        // another_on extra.
        assertTrue(app.getIntent().getBooleanExtra("another_on", false));
        app.findViewById(R.id.btn_switch).performClick();
        // While another terminal's WiFi is on, the switch only shows the alert toast and leaves
        // T3000001's WiFi at 0.
        assertTrue(toasted(app, R.string.multy_wifi_alert));
        assertEquals(0, terminal("T3000001").get("wifi").getAsInt());

        // The other terminal's WiFi goes off and both terminals communicate; the state broadcast
        // reaches this screen through the terminal operations screen behind it.
        assertEquals(View.VISIBLE, app.findViewById(R.id.btn_map).getVisibility());
        // The state is changed under its lock: T2110002's WiFi goes off and both terminals are
        // marked as communicating now.
        synchronized (PlatformServer.state()) {
            PlatformState state = PlatformServer.state();
            state.terminals.get("T2110002").addProperty("wifi", 0);
            state.communicate(state.terminals.get("T3000001"), PlatformState.now());
            state.communicate(state.terminals.get("T2110002"), PlatformState.now());
        }
        ArrayList<Terminal> update = new ArrayList<>();
        update.add(bean("T3000001"));
        update.add(bean("T2110002"));
        // The broadcast carries fresh beans read back from the platform, in the shape the
        // operations screen relays.
        app.sendBroadcast(new Intent("com.calvilia.vehicle.terminal_update").putExtra("terminals", update));
        // The map button turning invisible is the sign that this screen has applied the update, so
        // the test waits for it before clicking the switch again.
        awaitFrames(() -> app.findViewById(R.id.btn_map).getVisibility() == View.INVISIBLE);
        app.findViewById(R.id.btn_switch).performClick();
        awaitFrames(() -> toasted(app, R.string.wifi_turn_on_successfully_notice));
        assertEquals(1, terminal("T3000001").get("wifi").getAsInt());
        // Once WiFi is on, the switch's label becomes the turn-off text.
        assertEquals(app.getString(R.string.click_off), ((TextView) app.findViewById(R.id.btn_switch)).getText().toString());
    }

    @Test
    public void anAddressAnsweredAfterItsRowShowsAnotherDeviceStaysOffThatRow() {
        TerminalOperationApp ops = open(state -> emergency(state.terminals.get("T3000001"), 1));
        WifiFindCarApp app = openFromRow(ops, -70);
        ListView nearby = app.findViewById(R.id.list_wifi_nearby);
        awaitFrames(() -> nearby.getAdapter() != null);
        // Binds row 0 by hand with no view to reuse, so the test keeps hold of that row view and
        // its address field.
        View view = nearby.getAdapter().getView(0, null, nearby);
        TextView address = view.findViewById(R.id.tv_address);
        WifiNearby first = (WifiNearby) nearby.getAdapter().getItem(0);
        // Clicking the address field starts an asynchronous address lookup for the first device.
        address.performClick();
        // Scrolled before the answer: the list binds the row's view to the second device.
        nearby.getAdapter().getView(1, view, nearby);
        // Records what the rebound view shows for the second device before the first device's
        // answer lands.
        String second = address.getText().toString();
        // Waits until the lookup has stored an address on the first device's location.
        awaitFrames(() -> first.location.address != null && !first.location.address.isEmpty());
        // The late answer must leave the rebound view alone, because that view now belongs to the
        // second device.
        assertEquals(second, address.getText().toString());
    }

    @Test
    public void sortsManyNearbyNetworksOfEqualSignals() {
        TerminalOperationApp ops = open(state -> {
            emergency(state.terminals.get("T3000001"), 1);
            JsonArray seeded = state.wifiNearby.get("T3000001");
            JsonArray many = new JsonArray();
            // Builds 32 copies of the first seeded network, each with its own MAC and an rssi
            // cycling 40, 41, 42; for example i = 5 gives 40 + 5 % 3 = 42.
            for (int i = 0; i < 32; i++) {
                JsonObject w = seeded.get(0).getAsJsonObject().deepCopy();
                w.addProperty("mac", String.format("3c:46:d8:20:00:%02x", i));
                w.addProperty("rssi", 40 + i % 3);
                many.add(w);
            }
            state.wifiNearby.put("T3000001", many);
        });
        WifiFindCarApp app = openFromRow(ops, -70);
        ListView nearby = app.findViewById(R.id.list_wifi_nearby);
        awaitFrames(() -> nearby.getAdapter() != null);
        // All 32 entries are kept despite the many ties, and the ascending sort puts a 40 first
        // and a 42 last.
        assertEquals(32, nearby.getAdapter().getCount());
        assertEquals(40, ((WifiNearby) nearby.getAdapter().getItem(0)).rssi);
        assertEquals(42, ((WifiNearby) nearby.getAdapter().getItem(31)).rssi);
    }
}
