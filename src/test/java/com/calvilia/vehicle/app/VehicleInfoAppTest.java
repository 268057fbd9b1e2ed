/*
 * Drives the vehicle detail screen end to end. A search screen narrows the list to one vehicle,
 * and its item click yields the intent that starts the detail screen. The test checks the identity
 * fields, the sync between the tab pager and its radio buttons, the map button that stores the
 * chosen vehicle, and the close button.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VehicleInfoAppTest {

    @Test
    public void showsVehicleAndTerminalsAndTheMap() {
        SearchApp search = SearchAppTest.open();
        ListView found = search.findViewById(R.id.list_vehicle);
        ((EditText) search.findViewById(R.id.edit_search)).setText("配送车");
        // The search answers asynchronously, so the test waits until the list is shown and holds
        // exactly one match before it clicks row 0.
        Platform.await(() -> found.isShown() && found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        // The intent captured from the search activity's shadow is reused below to build both
        // instances of the detail screen.
        Intent intent = shadowOf(search).getNextStartedActivity();
        VehicleInfoApp app = Robolectric.buildActivity(VehicleInfoApp.class, intent).setup().get();

        assertEquals("LSVAM4187C2184847", ((TextView) app.findViewById(R.id.tv_identification)).getText().toString());
        assertEquals("粤B12345", ((TextView) app.findViewById(R.id.tv_num)).getText().toString());
        assertTrue(app.findViewById(R.id.radio_group).isShown());
        ViewPager pager = app.findViewById(R.id.vp);
        app.findViewById(R.id.rb_terminal).performClick();
        // Clicking the terminal radio button moves the pager to page 1, where the list holds the
        // vehicle's two terminals.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(2, ((ListView) app.findViewById(R.id.list_terminal)).getAdapter().getCount());
        pager.setCurrentItem(0);
        // Paging back to 0 must check the vehicle radio button, so pager and radio group stay in
        // sync in both directions.
        assertTrue(((RadioButton) app.findViewById(R.id.rb_vehicle)).isChecked());

        app.findViewById(R.id.btn_map).performClick();
        // The map button stores the vehicle's id in Settings and finishes the screen; waiting for
        // the store orders the isFinishing check after it.
        Platform.await(() -> "c1001".equals(Settings.getVehicleId()));
        assertTrue(app.isFinishing());

        // A second instance from the same intent tests the close button on its own, because the
        // first one is already finishing.
        VehicleInfoApp again = Robolectric.buildActivity(VehicleInfoApp.class, intent).setup().get();
        again.findViewById(R.id.btn_close).performClick();
        assertTrue(again.isFinishing());
    }
}
