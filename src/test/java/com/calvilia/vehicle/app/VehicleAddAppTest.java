/*
 * Drives the add-vehicle screen against the test platform. After logging in, a test starts the
 * screen for a motorcade id, fills its fields and presses add, then reads the platform's stored
 * vehicles to see what was saved. The first test covers VIN hints, the scan round trip and the
 * icon choice. The second covers a confirmation dialog that must be accepted before anything is
 * stored, and the jump to the main screen when the motorcade id is empty.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.dialog.ConfirmDialog;
import com.calvilia.vehicle.net.request.UpdateVinRequest;
import com.calvilia.vehicle.view.LineEditText;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import platform.PlatformServer;
import platform.PlatformState;

@RunWith(RobolectricTestRunner.class)
public class VehicleAddAppTest {

    /** As utils.Windows.goVehicleAddApp starts it. */
    private static VehicleAddApp start(String pid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VehicleAddApp.class);
        intent.putExtra("pid", pid);
        return Robolectric.buildActivity(VehicleAddApp.class, intent).setup().get();
    }

    /** The scan icon that LineEditText.setImageBtn shows at the end of the field's row. */
    static View scanIcon(LineEditText field) {
        // The icon is taken as the last child of the row holding the field's error layout, so this
        // relies on setImageBtn placing it after every other child.
        ViewGroup row = (ViewGroup) field.getLayoutError().getParent();
        return row.getChildAt(row.getChildCount() - 1);
    }

    /** The stand-in's vehicle whose key holds value, or null. */
    static JsonObject vehicleWith(String key, String value) {
        PlatformState state = PlatformServer.state();
        synchronized (state) {
            for (JsonObject v : state.vehicles.values()) {
                // Every stored vehicle must carry the key; a deep copy is returned so the caller
                // reads it outside the lock without seeing later changes.
                if (value.equals(v.get(key).getAsString())) return v.deepCopy();
            }
        }
        return null;
    }

    @Test
    public void addsAVehicleWithAScannedVinToTheMotorcade() {
        Platform.login("13800138000", "123456");
        // The VIN permission is fetched and awaited before the screen is built, so the screen
        // starts with the setting already in place.
        new UpdateVinRequest(RuntimeEnvironment.getApplication()).updateVin();
        Platform.await(Settings::getVinPermission);
        VehicleAddApp app = start("g101");
        ShadowActivity shadow = shadowOf(app);

        LineEditText vin = app.findViewById(R.id.edit_bar_code);
        // Typing a five-character prefix shows the hint list, which must hold exactly two entries.
        vin.setText("LSVAM");
        ListView hints = app.findViewById(R.id.list_vin);
        assertTrue(hints.isShown());
        assertEquals(2, hints.getAdapter().getCount());

        scanIcon(vin).performClick();
        // The scan starts QrCodeApp for a result; feeding back RESULT_OK with a data extra fills
        // the VIN field with the scanned text.
        Intent scan = shadow.getNextStartedActivity();
        assertEquals(QrCodeApp.class.getName(), scan.getComponent().getClassName());
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", "LSVAM4187C2190099"));
        assertEquals("LSVAM4187C2190099", vin.getText().toString());

        ((LineEditText) app.findViewById(R.id.edit_2d_code)).setText("300008");
        // Choosing the truck logo leads to icon 3 both in Settings and in the stored vehicle.
        app.findViewById(R.id.logo_truck).performClick();
        app.findViewById(R.id.btn_add).performClick();
        Platform.await(app::isFinishing);
        // The screen finishes with result code 2 rather than RESULT_OK, which is −1.
        assertEquals(2, shadow.getResultCode());
        assertEquals(3, Settings.getVehicleIcon());
        JsonObject added = vehicleWith("vin", "LSVAM4187C2190099");
        assertEquals("g101", added.get("group_id").getAsString());
        assertEquals(3, added.get("icon").getAsInt());
    }

    @Test
    public void boundTerminalIsMovedAfterConfirmingAndAnEmptyMotorcadeOpensTheMap() {
        Platform.login("13800138000", "123456");
        // Frames are paused here, which is why the waits below go through Platform.awaitFrames.
        ShadowChoreographer.setPaused(true);
        // An empty motorcade id is what makes the finished screen open MainApp.
        VehicleAddApp app = start("");
        ((LineEditText) app.findViewById(R.id.edit_2d_code)).setText("300001");
        ((LineEditText) app.findViewById(R.id.edit_car_num)).setText("粤B00001");
        app.findViewById(R.id.btn_add).performClick();
        Platform.awaitFrames(() -> ShadowDialog.getLatestDialog() instanceof ConfirmDialog);
        // Until the dialog is confirmed, nothing is stored under the plate.
        assertEquals(null, vehicleWith("cnum", "粤B00001"));

        // Confirming stores the vehicle with T3000001 as its first tid and closes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        Platform.awaitFrames(app::isFinishing);
        assertEquals(MainApp.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        JsonObject added = vehicleWith("cnum", "粤B00001");
        assertEquals("T3000001", added.getAsJsonArray("tids").get(0).getAsString());
    }
}
