/*
 * Robolectric tests of TerminalOperationApp, the screen that runs commands on a vehicle's
 * terminals: emergency mode, GPS, WiFi, tracking, finding, fuel cut and restore, and address
 * lookup. open() logs in and lets a seed change the platform's terminals under the state lock. It
 * then clicks the main screen's button until the button starts the screen, and builds the screen
 * from a parcelled copy of that intent. Each built screen goes into opened, and destroyOpened
 * destroys them after every test so their timers stop. In these tests device_mode 2 is emergency,
 * 1 is waiting for it and 0 is normal.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.Terminal;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.utils.TimeFormatter;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;
import platform.PlatformState;

@RunWith(RobolectricTestRunner.class)
public class TerminalOperationAppTest {

    /** The screens the tests opened: their timers run until they are destroyed. */
    static final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void destroyOpened() {
        // Screens are destroyed newest first and the list is then cleared, so the static list
        // starts empty for the next test.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).destroy();
        }
        opened.clear();
    }

    /**
     * Logs in as 13800138000 (vehicle c1001: T3000001 ZJ300, T2110002 ZJ211), lets seed change the
     * platform's terminals, and opens the screen from the realtime tab's button with the shown
     * vehicle's terminals, parcelled.
     */
    static TerminalOperationApp open(Consumer<PlatformState> seed) {
        Intent main = Platform.login("13800138000", "123456");
        synchronized (PlatformServer.state()) {
            // The seed runs under the state's lock, before MainApp is built.
            seed.accept(PlatformServer.state());
        }
        MainApp mainApp = Robolectric.buildActivity(MainApp.class, main).setup().get();
        ShadowActivity shadow = shadowOf(mainApp);
        Intent[] next = new Intent[1];
        // The button is clicked on every poll, not just once, and polling stops at the first click
        // that starts the screen for a result.
        Platform.await(() -> {
            mainApp.findViewById(R.id.img_terminal_operation).performClick();
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            return started != null && (next[0] = started.intent) != null;
        });
        assertEquals(TerminalOperationApp.class.getName(), next[0].getComponent().getClassName());
        // Android hands the intent over as a Parcel.
        Parcel parcel = Parcel.obtain();
        next[0].writeToParcel(parcel, 0);
        // The read position goes back to 0 so that the intent just written can be read out of the
        // same parcel.
        parcel.setDataPosition(0);
        ActivityController<TerminalOperationApp> controller = Robolectric.buildActivity(TerminalOperationApp.class,
                Intent.CREATOR.createFromParcel(parcel));
        // The parcel is recycled only after createFromParcel has read the intent out of it.
        parcel.recycle();
        // The controller is recorded before setup, so it is still destroyed after the test if
        // setup throws.
        opened.add(controller);
        return controller.setup().get();
    }

    static View row(Activity app, int position) {
        ListView list = app.findViewById(R.id.list_terminal);
        // Rows are laid out again on every call, so a test gets the current view after the list
        // has been rebound.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    static JsonObject terminal(String tid) {
        synchronized (PlatformServer.state()) {
            // deepCopy gives the test a snapshot taken under the lock, which later platform
            // changes cannot alter.
            return PlatformServer.state().terminals.get(tid).deepCopy();
        }
    }

    static boolean toasted(Activity app, int text) {
        return app.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /** A terminal as the platform holds it, read the way the app reads it. */
    static Terminal bean(String tid) {
        // Parsing the platform's JSON with Gson gives the Terminal fields the app reads; the tests
        // use these beans to build state broadcasts.
        return new Gson().fromJson(terminal(tid), Terminal.class);
    }

    static void emergency(JsonObject t, int gps) {
        t.addProperty("device_mode", 2);
        t.addProperty("emergency_reason", 1);
        // emergency_time is set 900 ahead of PlatformState.now(), so the emergency window is still
        // running; gps_status is stored as a string inside the mode object.
        t.addProperty("emergency_time", PlatformState.now() + 900);
        t.getAsJsonObject("mode").addProperty("gps_status", String.valueOf(gps));
    }

    @Test
    public void operatesTheVehiclesTerminals() {
        // An empty seed leaves the platform's terminals as they are.
        TerminalOperationApp app = open(state -> { });
        View zj300 = row(app, 0);
        assertEquals("设备：863000000001(ZJ300)", ((TextView) zj300.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("工作正常", ((TextView) zj300.findViewById(R.id.tv_describe)).getText().toString());
        TextView address = zj300.findViewById(R.id.tv_address);
        address.performClick();
        // The address text starts as a prompt and changes once the lookup has answered.
        Platform.await(() -> !address.getText().toString().startsWith("点击获取位置描述"));

        // Emergency mode on: the platform waits for the next communication; GPS can then be switched.
        row(app, 0).findViewById(R.id.btn_urgency).performClick();
        Platform.await(() -> toasted(app, R.string.request_emergency_on_successfully));
        // Requesting emergency mode leaves the terminal at device_mode 1, waiting, not at 2.
        assertEquals(1, terminal("T3000001").get("device_mode").getAsInt());
        row(app, 0).findViewById(R.id.btn_gps).performClick();
        Platform.await(() -> toasted(app, R.string.function_off));
        // Switching GPS while the terminal is waiting turns it off on the platform, so gps_status
        // becomes "0".
        assertEquals("0", terminal("T3000001").getAsJsonObject("mode").get("gps_status").getAsString());

        // Track is set on the second row, then find on the first; find closes the screen and
        // returns the terminals with the flags set here.
        row(app, 1).findViewById(R.id.btn_track).performClick();
        row(app, 0).findViewById(R.id.btn_find).performClick();
        assertTrue(app.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(app).getResultCode());
        ArrayList<Terminal> back = (ArrayList<Terminal>) shadowOf(app).getResultIntent().getSerializableExtra("terminals");
        assertTrue(back.get(0).isOnFinding());
        assertFalse(back.get(0).isOnTracking());
        assertTrue(back.get(1).isOnTracking());
        // The returned terminal keeps the waiting device_mode reached earlier in the test.
        assertEquals(1, back.get(0).getDeviceMode());
    }

    @Test
    public void emergencyModeAsksBeforeLeavingAndRefusesWhatTheStateForbids() {
        TerminalOperationApp app = open(state -> {
            // T3000001 starts in emergency with GPS on, and T2110002 has login 0, which the screen
            // treats as offline.
            emergency(state.terminals.get("T3000001"), 1);
            state.terminals.get("T2110002").addProperty("login", 0);
        });
        // From here on the test waits with Platform.awaitFrames.
        ShadowChoreographer.setPaused(true);
        row(app, 1).findViewById(R.id.btn_urgency).performClick();
        // An offline terminal refuses both emergency and tracking with the same toast.
        assertTrue(toasted(app, R.string.terminal_status_offline_alert));
        row(app, 1).findViewById(R.id.btn_track).performClick();
        assertTrue(toasted(app, R.string.terminal_status_offline_alert));

        // GPS and WiFi on: leaving emergency mode says they go off too, and waits for OK.
        assertEquals("手动-紧急", ((TextView) row(app, 0).findViewById(R.id.tv_describe)).getText().toString());
        // Leaving emergency mode with GPS on asks first, and the dialog's message names GPS.
        row(app, 0).findViewById(R.id.btn_urgency).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.urgency_turn_off_alert_with_gps),
                ((TextView) confirm.findViewById(R.id.dialog_message)).getText().toString());
        // Nothing reaches the platform while the confirm dialog waits, so device_mode is still 2.
        assertEquals(2, terminal("T3000001").get("device_mode").getAsInt());
        confirm.findViewById(R.id.dialog_ok).performClick();
        Platform.awaitFrames(() -> toasted(app, R.string.request_emergency_off_successfully));
        assertEquals(0, terminal("T3000001").get("device_mode").getAsInt());

        // Out of emergency mode the GPS switch and the WiFi button refuse.
        row(app, 0).findViewById(R.id.btn_gps).performClick();
        assertTrue(toasted(app, R.string.can_not_use_until_waiting));
        row(app, 0).findViewById(R.id.btn_wifi).performClick();
        assertTrue(toasted(app, R.string.can_not_use_until_urgency));
        // Both refusals left the platform's GPS setting unchanged.
        assertEquals("1", terminal("T3000001").getAsJsonObject("mode").get("gps_status").getAsString());

        // A state broadcast brings the platform's terminals in, keeping what only this screen knows.
        row(app, 0).findViewById(R.id.btn_track).performClick();
        synchronized (PlatformServer.state()) {
            // Only the platform moves T3000001 to waiting mode; the screen learns of the change
            // through the broadcast below.
            PlatformServer.state().changeMode(PlatformServer.state().users.get("13800138000"), "T3000001", 1);
        }
        ArrayList<Terminal> update = new ArrayList<>();
        update.add(bean("T3000001"));
        update.add(bean("T2110002"));
        // The broadcast carries both terminals as parsed from the platform.
        app.sendBroadcast(new Intent("com.calvilia.vehicle.terminal_update").putExtra("terminals", update));
        Platform.awaitFrames(() -> "待紧急状态".equals(((TextView) row(app, 0).findViewById(R.id.tv_describe)).getText().toString()));
        // Track was checked on this screen before the broadcast, and it stays checked after it.
        assertTrue(((CheckBox) row(app, 0).findViewById(R.id.btn_track)).isChecked());

        // Paired in normal mode (operable by its light sensor): emergency mode is refused.
        synchronized (PlatformServer.state()) {
            JsonObject t = PlatformServer.state().terminals.get("T3000001");
            t.addProperty("device_mode", 0);
            t.addProperty("light_status", 2);
            // Normal mode with light_status 2 and terminal_mode "2" is the paired state in which
            // emergency mode must be refused.
            t.getAsJsonObject("mode").addProperty("terminal_mode", "2");
        }
        // Only the first terminal is read again; the second bean stays as it was read before.
        update.set(0, bean("T3000001"));
        app.sendBroadcast(new Intent("com.calvilia.vehicle.terminal_update").putExtra("terminals", update));
        Platform.awaitFrames(() -> "工作正常".equals(((TextView) row(app, 0).findViewById(R.id.tv_describe)).getText().toString()));
        row(app, 0).findViewById(R.id.btn_urgency).performClick();
        assertTrue(toasted(app, R.string.urgency_forbidden));
        // The refusal sends nothing, so device_mode stays 0.
        assertEquals(0, terminal("T3000001").get("device_mode").getAsInt());
    }

    @Test
    public void fuelCommandsGoThroughTheSmsCheckOncePerHour() {
        TerminalOperationApp app = open(state -> {
            emergency(state.terminals.get("T3000001"), 0);
            state.terminals.get("T3000001").addProperty("firmware_version", "Z");
            // The seed sets firmware "Z" and fuelStatus 3; with these the row's text ends in a
            // fixed suffix and the fuel_operation buttons are visible.
            state.terminals.get("T3000001").addProperty("fuelStatus", 3);
        });
        assertTrue(((TextView) row(app, 0).findViewById(R.id.text)).getText().toString().endsWith(",连接后强制断油"));
        assertEquals(View.VISIBLE, row(app, 0).findViewById(R.id.fuel_operation).getVisibility());
        row(app, 0).findViewById(R.id.btn_cut_fuel).performClick();
        // The code dialog is awaited because it appears only after the cut has asked for an SMS
        // code.
        Platform.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The SMS code the platform issued for the logged-in number is typed one character per box
        // of the code input.
        String code = PlatformServer.lastSmsCode("13800138000");
        ViewGroup input = dialog.findViewById(R.id.verificationCodeInput);
        for (int i = 0; i < code.length(); i++) {
            ((EditText) input.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        // No further tap is made once the code is complete; fuelStatus 2 on the platform marks the
        // cut, and the dialog has closed.
        Platform.await(() -> terminal("T3000001").get("fuelStatus").getAsInt() == 2);
        assertFalse(dialog.isShowing());

        // Checked half an hour ago: the next command goes without a new code.
        Settings.setRequestAuthMessageTime(System.currentTimeMillis() - 1800 * 1000);
        // The last check was 1800 × 1000 = 1,800,000 ms ago, inside the hour of 3,600,000 ms;
        // fuelStatus 1 on the platform marks the restore.
        row(app, 0).findViewById(R.id.btn_on).performClick();
        Platform.await(() -> terminal("T3000001").get("fuelStatus").getAsInt() == 1);
        // The platform holds no SMS code for the number after this command.
        assertEquals(null, PlatformServer.lastSmsCode("13800138000"));
    }

    @Test
    public void onlyTheZJ300ShowsTheWifiButton() {
        TerminalOperationApp app = open(state -> { });
        assertEquals(View.VISIBLE, row(app, 0).findViewById(R.id.btn_wifi).getVisibility());
        // The second terminal is a ZJ211, whose WiFi button keeps its space in the row but is
        // hidden.
        assertEquals(View.INVISIBLE, row(app, 1).findViewById(R.id.btn_wifi).getVisibility());
    }

    @Test
    public void anEmergencyWindowOverrunLongAgoRestartsAtItsFullLength() {
        TerminalOperationApp app = open(state -> {
            emergency(state.terminals.get("T3000001"), 0);
            // The window's end is moved to 3600 before now, so it ran out long ago.
            state.terminals.get("T3000001").addProperty("emergency_time", PlatformState.now() - 3600);
        });
        String full = app.getString(R.string.urgency_time_notice, TimeFormatter.formatTime(app, 1800));
        ListView list = app.findViewById(R.id.list_terminal);
        // The row is built from scratch twice, and both times the notice must show the full 1800
        // length, so the first draw cannot leave a shorter time for the second.
        for (int draw = 0; draw < 2; draw++) {
            View row = list.getAdapter().getView(0, null, list);
            assertEquals(full, ((TextView) row.findViewById(R.id.text)).getText().toString());
        }
    }

    @Test
    public void anAddressAnsweredAfterItsRowShowsAnotherTerminalStaysOffThatRow() {
        TerminalOperationApp app = open(state -> { });
        ListView list = app.findViewById(R.id.list_terminal);
        // getView with no convertView builds a fresh row for terminal 0, apart from the list's own
        // children.
        View view = list.getAdapter().getView(0, null, list);
        TextView address = view.findViewById(R.id.tv_address);
        Terminal first = (Terminal) list.getAdapter().getItem(0);
        address.performClick();
        // Scrolled before the answer: the list binds the row's view to the second terminal.
        list.getAdapter().getView(1, view, list);
        String second = address.getText().toString();
        // The wait ends when the first terminal's address is no longer the request placeholder,
        // which means the lookup has answered.
        Platform.await(() -> !app.getString(R.string.request_for_address).equals(first.getPosition().address));
        // The reused view must still show the second terminal's text, not the answer for the
        // first.
        assertEquals(second, address.getText().toString());
    }

    @Test
    public void aResentCodeReplacesTheCodeDialog() {
        TerminalOperationApp app = open(state -> {
            emergency(state.terminals.get("T3000001"), 0);
            state.terminals.get("T3000001").addProperty("firmware_version", "Z");
        });
        row(app, 0).findViewById(R.id.btn_cut_fuel).performClick();
        Platform.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog first = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.resend).performClick();
        // Resend must show a new AlertDialog rather than reuse the first one.
        Platform.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != first);
        // The first dialog is closed once the new one shows.
        assertFalse(first.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void opensForAVehicleWithoutATerminalList() {
        // As Windows.goTerminalOperationApp starts it for a vehicle whose terminal list is null.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TerminalOperationApp.class);
        // The cast makes putExtra store a null Serializable under the key "terminals".
        intent.putExtra("terminals", (ArrayList<Terminal>) null);
        ActivityController<TerminalOperationApp> controller = Robolectric.buildActivity(TerminalOperationApp.class, intent);
        // The controller is added to opened so that destroyOpened ends it after the test.
        opened.add(controller);
        TerminalOperationApp app = controller.setup().get();
        // The screen must build and then close on back without a terminal list.
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }
}
