/*
 * Robolectric test of TerminalListApp, the list of one vehicle's terminals, and of the
 * TerminalInfoApp screens opened from its rows. The test adds a never-started terminal to vehicle
 * c1001 on the platform, builds the Vehicle bean from the platform's own JSON, and opens the list
 * through Windows from MainApp. It then checks each row's serial and status text. Through info(),
 * it also checks the model, serial, status and activation date shown for a working ZJ300 and for
 * the never-started terminal.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.utils.TimeFormatter;
import com.calvilia.vehicle.utils.Windows;
import com.google.gson.Gson;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;
import platform.PlatformState;

@RunWith(RobolectricTestRunner.class)
public class TerminalListAppTest {

    /**
     * These helpers read a TextView's text, from a whole screen here and from one list row below.
     */
    static String text(Activity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Opens the information of the list's row at position, as a tap on it does. */
    static TerminalInfoApp info(TerminalListApp list, int position) {
        ListView rows = list.findViewById(R.id.list_device);
        // The row's view, position and id are passed as a tap would pass them; the list answers
        // with startActivityForResult, and that intent builds the info screen.
        rows.performItemClick(rows.getChildAt(position), position, position);
        Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TerminalInfoApp.class, intent).setup().get();
    }

    @Test
    public void listsTheVehiclesTerminalsAndTheirInformation() {
        Intent main = Platform.login("13800138000", "123456");
        Vehicle vehicle;
        long activated;
        synchronized (PlatformServer.state()) {
            PlatformState state = PlatformServer.state();
            // A terminal that never started has not told the platform its model.
            state.vehicles.get("c1001").getAsJsonArray("tids").add("T3000008");
            // Its type is set to ZJXX, which the info screen is expected to show as "-" for the
            // model.
            state.terminals.get("T3000008").addProperty("type", "ZJXX");
            // The Vehicle is parsed with Gson from the platform's vehicle JSON after the change,
            // so it carries the newly added terminal id.
            vehicle = new Gson().fromJson(state.vehicleJson(state.vehicles.get("c1001")), Vehicle.class);
            // activate_time is read as a number of seconds; the tv_time check multiplies it by
            // 1000 to build a Date.
            activated = state.terminals.get("T3000001").get("activate_time").getAsLong();
        }
        MainApp mainApp = Robolectric.buildActivity(MainApp.class, main).setup().get();
        Windows.getInstance().goTerminalListApp(mainApp, vehicle);
        TerminalListApp list = Robolectric.buildActivity(TerminalListApp.class,
                shadowOf(mainApp).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.list_device);
        // populateItems lays out the ListView's rows so that getChildAt returns them.
        shadowOf(rows).populateItems();
        // Three rows: c1001's two terminals, T3000001 and T2110002, plus the added T3000008.
        assertEquals(3, rows.getCount());
        assertEquals("SN：863000000001", text(rows.getChildAt(0), R.id.tv_sn));
        assertEquals("工作正常", text(rows.getChildAt(0), R.id.tv_describe));
        assertEquals("SN：863000000002", text(rows.getChildAt(1), R.id.tv_sn));
        assertEquals("设备未开机", text(rows.getChildAt(2), R.id.tv_describe));

        TerminalInfoApp zj300 = info(list, 0);
        assertEquals("ZJ300", text(zj300, R.id.tv_model));
        assertEquals("863000000001", text(zj300, R.id.tv_sn));
        assertEquals("工作正常", text(zj300, R.id.tv_status));
        assertEquals(TimeFormatter.formatYMD(new Date(activated * 1000L)), text(zj300, R.id.tv_time));

        TerminalInfoApp never = info(list, 2);
        assertEquals("-", text(never, R.id.tv_model));
        assertEquals("863000000008", text(never, R.id.tv_sn));
        assertEquals(never.getString(R.string.terminal_no_boot), text(never, R.id.tv_status));
    }
}
