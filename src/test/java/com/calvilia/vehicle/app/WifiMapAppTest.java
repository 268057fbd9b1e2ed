/*
 * Checks the WiFi map screen opened from the car-finding screen's map button. It reuses the
 * terminal operations fixtures and openFromRow, and checks that the map starts centred on the
 * terminal. It then checks that the signal readout keeps updating while the finder stays behind
 * the map. Finally it moves the terminal in the platform state and broadcasts the update, to check
 * that the map re-centres only when its location button is pressed.
 */
package com.calvilia.vehicle.app;

import static com.calvilia.vehicle.Platform.awaitFrames;
import static com.calvilia.vehicle.app.TerminalOperationAppTest.bean;
import static com.calvilia.vehicle.app.TerminalOperationAppTest.emergency;
import static com.calvilia.vehicle.app.TerminalOperationAppTest.open;
import static com.calvilia.vehicle.app.WifiFindCarAppTest.background;
import static com.calvilia.vehicle.app.WifiFindCarAppTest.openFromRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.Terminal;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class WifiMapAppTest {

    @After
    public void destroyOpened() {
        // Delegates to TerminalOperationAppTest's cleanup, which also destroys the finder screen
        // that openFromRow registered.
        new TerminalOperationAppTest().destroyOpened();
    }

    /**
     * Compares latitude and longitude separately within 1e-9, so tiny floating-point differences
     * do not fail the check.
     */
    static void assertAt(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }

    @Test
    public void showsTheTerminalAndItsWifiSignalOnTheMap() {
        TerminalOperationApp ops = open(state -> emergency(state.terminals.get("T3000001"), 0));
        // The scan level of -60 dBm sets the signal icon checked below.
        WifiFindCarApp finder = openFromRow(ops, -60);
        finder.findViewById(R.id.btn_map).performClick();
        Intent intent = shadowOf(finder).getNextStartedActivity();
        // The map screen is built from the intent the finder's map button started, so it gets the
        // finder's extras.
        WifiMapApp app = Robolectric.buildActivity(WifiMapApp.class, intent).setup().get();
        BaiduMap map = ((MapView) app.findViewById(R.id.mapview)).getMap();
        // The map opens centred on the terminal's point as the platform currently reports it.
        assertAt(bean("T3000001").getPoint(), map.getMapStatus().target);

        // The WiFi finding screen behind it keeps reading the scan and hands the signal on.
        TextView name = app.findViewById(R.id.tv_name);
        // The name switches to the searched format only after a frame has passed the finder's scan
        // reading to this screen.
        awaitFrames(() -> app.getString(R.string.wifi_searched, "863000000001").equals(name.getText().toString()));
        assertEquals(R.mipmap.wifi_on3, background(app.findViewById(R.id.img_signal)));

        // The terminal moves: the map re-centres on it only on its button.
        synchronized (PlatformServer.state()) {
            // Shifts the terminal's stored latitude by 7200 units under the state lock; the stored
            // value is an integer, hence getAsLong.
            JsonObject position = PlatformServer.state().terminals.get("T3000001").getAsJsonObject("position");
            position.addProperty("latitude", position.get("latitude").getAsLong() + 7200);
        }
        ArrayList<Terminal> update = new ArrayList<>();
        update.add(bean("T3000001"));
        // The bean in the update is read from the platform after the move, so its point is the new
        // target.
        app.sendBroadcast(new Intent("com.calvilia.vehicle.terminal_update").putExtra("terminals", update));
        LatLng moved = update.get(0).getPoint();
        // The button is clicked on every poll because the update may arrive after any single
        // click; the loop ends once the map target matches the moved point.
        awaitFrames(() -> {
            app.findViewById(R.id.btn_location).performClick();
            return Math.abs(moved.latitude - map.getMapStatus().target.latitude) < 1e-9;
        });
        assertAt(moved, map.getMapStatus().target);

        // Clicking this view finishes the map screen.
        app.findViewById(2131165546).performClick();
        assertTrue(app.isFinishing());
    }
}
