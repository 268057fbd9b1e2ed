/*
 * Checks the vehicle search screen that the main screen's voice button opens. Typed text filters
 * the vehicles, and a picked row finishes the screen and makes the realtime tab show that vehicle.
 * Each pick is added to a history that an empty search box lists. open starts a fresh search
 * screen from the intent the main screen fires, and shown reads which vehicle the main screen's
 * first fragment now displays.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.app.fragment.RealtimeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VehicleSearchAppTest {

    /**
     * Clicks the button on the main screen and builds the search activity from the intent that
     * click started, so each call gives a new search screen over the same main screen.
     */
    private static VehicleSearchApp open(MainApp main) {
        main.findViewById(R.id.btn_voice).performClick();
        return Robolectric.buildActivity(VehicleSearchApp.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Assumes the realtime fragment is the main screen's first fragment; returns null while it has
     * no vehicle yet.
     */
    private static String shown(MainApp main) {
        RealtimeFragment realtime = (RealtimeFragment) main.getSupportFragmentManager().getFragments().get(0);
        return realtime.getVehicle() == null ? null : realtime.getVehicle().getId();
    }

    @Test
    public void pickedVehiclesGoToTheMapAndTheHistory() {
        MainApp main = Robolectric.buildActivity(MainApp.class, Platform.login("13800138000", "123456")).setup().get();
        VehicleSearchApp app = open(main);
        ListView list = app.findViewById(R.id.list_vehicle);
        // Right after login the history is empty, so the empty box lists nothing.
        assertEquals(0, list.getAdapter().getCount());
        ((EditText) app.findViewById(R.id.edit_search)).setText("粤B12");
        Platform.await(() -> list.isShown() && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        // The pick finishes the search screen at once, while the main screen's switch to the
        // vehicle is awaited.
        assertTrue(app.isFinishing());
        Platform.await(() -> "c1001".equals(shown(main)));

        app = open(main);
        ListView history = app.findViewById(R.id.list_vehicle);
        ((EditText) app.findViewById(R.id.edit_search)).setText("粤B2K3");
        Platform.await(() -> history.isShown() && history.getAdapter().getCount() == 1);
        history.performItemClick(null, 0, 0);
        Platform.await(() -> "c1003".equals(shown(main)));

        // The empty box lists the history, newest first, above the clear-history footer.
        app = open(main);
        ListView again = app.findViewById(R.id.list_vehicle);
        // Two picks give two history rows plus the clear-history footer, hence 3. The newest pick,
        // c1003, is row 0, so clicking row 1 picks the older c1001.
        assertEquals(3, again.getAdapter().getCount());
        again.performItemClick(null, 1, 1);
        Platform.await(() -> "c1001".equals(shown(main)));
        TextView footer = app.findViewById(R.id.text);
        assertEquals("清除历史记录", footer.getText().toString());
        ((android.view.View) footer.getParent()).performClick();
        assertEquals(0, again.getAdapter().getCount());
        assertEquals(0, open(main).<ListView>findViewById(R.id.list_vehicle).getAdapter().getCount());
    }
}
