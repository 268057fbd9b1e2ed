/*
 * Checks that edits made on a vehicle's detail screen are saved to the platform and reach the
 * fleet's vehicle list. The first test reaches the vehicle through a motorcade list. It checks
 * that the save button is clickable only while the form differs from the loaded vehicle, then
 * scans a new VIN and changes the plate and icon. It reads the saved record back from the platform
 * and from the still-open list. The second test builds the vehicle straight from the platform's
 * JSON and checks that a scanned VIN leaves the plate as loaded.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.Motorcade;
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.view.LineEditText;
import com.calvilia.vehicle.view.LoginButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class VehicleInfoDetailAppTest {

    @Test
    public void savedChangesReachThePlatformAndTheMotorcadeList() {
        Platform.login("13800138000", "123456");
        Motorcade fleet = new Motorcade();
        fleet.setId("g101");
        fleet.setName("一车队");
        Intent list = new Intent(RuntimeEnvironment.getApplication(), MotorcadeListApp.class);
        list.putExtra("motorcade", fleet);
        MotorcadeListApp lists = Robolectric.buildActivity(MotorcadeListApp.class, list).setup().get();
        ListView rows = lists.findViewById(R.id.list_vehicle);
        // The list loads asynchronously; the fleet has two vehicles, and row 0 is c1001.
        Platform.await(() -> rows.getAdapter().getCount() == 2);
        rows.performItemClick(null, 0, 0);
        // The vehicle bean is taken from the intent the row click started, so the detail screen
        // gets what the list would pass.
        Vehicle vehicle = (Vehicle) shadowOf(lists).getNextStartedActivity().getSerializableExtra("vehicle");
        assertEquals("c1001", vehicle.getId());

        // As utils.Windows.goVehicleInfoDetailApp starts it.
        Intent intent = new Intent(lists, VehicleInfoDetailApp.class);
        intent.putExtra("vehicle", vehicle);
        VehicleInfoDetailApp app = Robolectric.buildActivity(VehicleInfoDetailApp.class, intent).setup().get();
        LineEditText plate = app.findViewById(R.id.edit_car_num);
        LoginButton save = app.findViewById(R.id.btn_add);
        assertEquals("粤B12345", plate.getText().toString());
        // The button's clickable flag tracks whether a field differs from the loaded vehicle: a
        // new plate enables it, and typing the original plate back disables it again.
        assertFalse(save.clickable);
        plate.setText("粤B54321");
        assertTrue(save.clickable);
        plate.setText("粤B12345");
        assertFalse(save.clickable);

        // The scan icon inside the bar-code field starts the QR code screen; its result is fed
        // back through the activity shadow with the code in the data extra.
        VehicleAddAppTest.scanIcon(app.findViewById(R.id.edit_bar_code)).performClick();
        Intent scan = shadowOf(app).getNextStartedActivity();
        assertEquals(QrCodeApp.class.getName(), scan.getComponent().getClassName());
        shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", "LSVAM4187C2190099"));
        plate.setText("粤B54321");
        // This image picks the vehicle icon that the saved record later carries as 4.
        app.findViewById(R.id.img_bus).performClick();
        save.performClick();
        // Saving is asynchronous and the screen finishes only once the platform has answered, so
        // the success toast is then the latest one.
        Platform.await(app::isFinishing);
        assertEquals(app.getString(R.string.reset_vehicle_info_success), ShadowToast.getTextOfLatestToast());
        // The saved record is read back from the platform by its id, so these checks see what was
        // stored rather than what the screen shows.
        JsonObject saved = VehicleAddAppTest.vehicleWith("id", "c1001");
        assertEquals("LSVAM4187C2190099", saved.get("vin").getAsString());
        assertEquals("粤B54321", saved.get("cnum").getAsString());
        assertEquals(4, saved.get("icon").getAsInt());
        // The list screen opened at the start is still alive, so its first row must refresh to the
        // new VIN without being reopened.
        Platform.await(() -> "LSVAM4187C2190099".equals(((TextView) rows.getChildAt(0).findViewById(R.id.tv_name)).getText().toString()));
    }

    @Test
    public void aScannedVinKeepsThePlateNumber() {
        Platform.login("13800138000", "123456");
        Vehicle vehicle;
        // The platform state is read under its lock, as the other state accesses in these tests
        // do.
        synchronized (PlatformServer.state()) {
            vehicle = new Gson().fromJson(PlatformServer.state().vehicleJson(VehicleAddAppTest.vehicleWith("id", "c1001")), Vehicle.class);
        }
        // As utils.Windows.goVehicleInfoDetailApp starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VehicleInfoDetailApp.class);
        intent.putExtra("vehicle", vehicle);
        VehicleInfoDetailApp app = Robolectric.buildActivity(VehicleInfoDetailApp.class, intent).setup().get();
        VehicleAddAppTest.scanIcon(app.findViewById(R.id.edit_bar_code)).performClick();
        Intent scan = shadowOf(app).getNextStartedActivity();
        shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("data", "LSVAM4187C2190099"));
        // Right after the scan result the plate field still holds the loaded plate; the scan must
        // not overwrite it.
        assertEquals("粤B12345", ((LineEditText) app.findViewById(R.id.edit_car_num)).getText().toString());
        app.findViewById(R.id.btn_add).performClick();
        Platform.await(app::isFinishing);
        // Saving without touching the plate stores the original plate unchanged.
        assertEquals("粤B12345", VehicleAddAppTest.vehicleWith("id", "c1001").get("cnum").getAsString());
    }
}
