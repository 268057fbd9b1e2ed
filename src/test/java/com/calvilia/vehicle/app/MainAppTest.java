/*
 * Robolectric tests of MainApp's five-tab footer. Clicking footer child i shows only fragment i,
 * alert broadcasts add a badge to tab 1, and a map broadcast returns to the realtime tab with
 * another vehicle. Both tests build the activity from the intent that Platform.login returns. They
 * index getFragments by position, so they depend on the fragment manager listing the five tabs in
 * footer order.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.app.fragment.RealtimeFragment;
import com.calvilia.vehicle.app.fragment.TrackFragment;
import com.calvilia.vehicle.bean.Alert;
import com.calvilia.vehicle.bean.Vehicle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {

    @Test
    public void tabsSwitchFragmentsAndAlertsBadgeTheTrackTab() {
        Intent intent = Platform.login("13800138000", "123456");
        MainApp app = Robolectric.buildActivity(MainApp.class, intent).setup().get();
        List<Fragment> fragments = app.getSupportFragmentManager().getFragments();
        RealtimeFragment realtime = (RealtimeFragment) fragments.get(0);
        // The realtime fragment loads its vehicle asynchronously. The reference kept here is later
        // checked to be the same object after all the tab switches.
        Platform.await(() -> realtime.getVehicle() != null);
        Vehicle vehicle = realtime.getVehicle();
        ViewGroup footer = app.findViewById(R.id.main_footer);
        // The order visits every tab and ends on 0, so the realtime tab is shown again before the
        // alert steps. After each click the inner loop checks that only fragment i is visible, and
        // the message i/j names the pair that failed.
        for (int i : new int[]{1, 2, 3, 4, 0}) {
            footer.getChildAt(i).performClick();
            shadowOf(getMainLooper()).idle();
            for (int j = 0; j < 5; j++) {
                assertEquals(i + "/" + j, i == j, fragments.get(j).isVisible());
            }
        }
        assertSame(vehicle, realtime.getVehicle());

        Alert alert = new Alert();
        // The alert carries the shown vehicle's id and is sent under action_alert in the extra
        // alert_e.
        alert.car_id = vehicle.getId();
        app.sendBroadcast(new Intent("com.calvilia.vehicle.action_alert").putExtra("alert_e", alert));
        shadowOf(getMainLooper()).idle();
        // The badge is the second child of the first child of footer tab 1, and one alert makes it
        // visible with the text 1.
        TextView badge = (TextView) ((ViewGroup) ((ViewGroup) footer.getChildAt(1)).getChildAt(0)).getChildAt(1);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        footer.getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        // Once tab 1 is shown, that fragment's alert icon is visible. The clear broadcast then
        // sets the badge to GONE.
        assertEquals(View.VISIBLE, fragments.get(1).getView().findViewById(R.id.img_alert_icon).getVisibility());
        app.sendBroadcast(new Intent("com.calvilia.vehicle.action_clear_alert"));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());

        // A map_common broadcast with map action 0xFF001 and vehicle_id c1002 must move the
        // realtime fragment to c1002, make it visible and hide tab 1.
        app.sendBroadcast(new Intent("com.calvilia.vehicle.map_common")
                .putExtra("com.calvilia.vehicle.map_action", 0xFF001).putExtra("vehicle_id", "c1002"));
        Platform.await(() -> "c1002".equals(realtime.getVehicle().getId()));
        assertTrue(realtime.isVisible());
        assertFalse(fragments.get(1).isVisible());
    }

    @Test
    public void restoredFromItsSavedStateKeepsItsFiveTabs() {
        Intent intent = Platform.login("13800138000", "123456");
        ActivityController<MainApp> first = Robolectric.buildActivity(MainApp.class, intent).setup();
        ((ViewGroup) first.get().findViewById(R.id.main_footer)).getChildAt(2).performClick();
        shadowOf(getMainLooper()).idle();
        // Tab 2 is selected before the state is saved. A new MainApp is then built from the same
        // intent and the saved Bundle.
        Bundle saved = new Bundle();
        first.saveInstanceState(saved);
        MainApp app = Robolectric.buildActivity(MainApp.class, intent).setup(saved).get();
        List<Fragment> fragments = app.getSupportFragmentManager().getFragments();
        // The restored manager must hold exactly five fragments, not a second set added on top of
        // the restored ones, and a click on tab 1 must still show only fragment 1.
        assertEquals(5, fragments.size());
        ((ViewGroup) app.findViewById(R.id.main_footer)).getChildAt(1).performClick();
        shadowOf(getMainLooper()).idle();
        for (int j = 0; j < 5; j++) {
            assertEquals(String.valueOf(j), j == 1, fragments.get(j).isVisible());
        }
    }
}
