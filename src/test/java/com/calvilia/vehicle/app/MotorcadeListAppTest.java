/*
 * Robolectric tests of MotorcadeListApp, the group list opened from MainApp. They cover drilling
 * into a subgroup, refreshing by push and by pull, opening a group's info, going back a level, and
 * sending a vehicle to the realtime map. The open helper parses a group's JSON with Gson, has
 * Windows start the list from MainApp, and builds the activity from the intent that MainApp
 * recorded. addGroup changes the platform's state while holding its lock, so that the next load
 * sees the new subgroup.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.BaseVehicle;
import com.calvilia.vehicle.dialog.AlertDialog;
import com.calvilia.vehicle.bean.Motorcade;
import com.calvilia.vehicle.bean.Vehicle;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MotorcadeListAppTest {

    /** Starts the list as VehicleListFragment and SearchApp start it, for the group from the platform's answer. */
    static MotorcadeListApp open(MainApp main, String groupJson) {
        Motorcade motorcade = new Gson().fromJson(groupJson, Motorcade.class);
        com.calvilia.vehicle.Windows.getInstance().goMotorcadeListApp(main, motorcade, false);
        // Windows starts the activity from main, so the intent is taken from main's shadow and the
        // list is built from it.
        return Robolectric.buildActivity(MotorcadeListApp.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static void addGroup(String name, String pgid) {
        // The change is made while holding the monitor of PlatformServer.state(), so code that
        // locks the same object never sees it half done.
        synchronized (PlatformServer.state()) {
            PlatformServer.state().createGroup(PlatformServer.state().user("13900139000"), name, pgid);
        }
    }

    @Test
    public void drillsDownRefreshesAndShowsAVehicleOnTheMap() {
        MainApp main = Robolectric.buildActivity(MainApp.class, Platform.login("13900139000", "abc123")).setup().get();
        MotorcadeListApp app = open(main, "{\"id\":\"g102\",\"name\":\"二车队\"}");
        ListView list = app.findViewById(R.id.list_vehicle);
        TextView title = app.findViewById(R.id.head_title);
        // Group g102 lists three rows. The first is the subgroup 冷链组, and clicking it changes the
        // title and shows that subgroup's single row.
        Platform.await(() -> list.getAdapter().getCount() == 3);
        list.performItemClick(null, 0, 0);
        Platform.await(() -> "冷链组".equals(title.getText().toString()));
        assertEquals(1, list.getAdapter().getCount());

        // A subgroup added under g103 appears only when the list reloads. The S8 push that names a
        // group with pid g103 triggers that reload, giving two rows.
        addGroup("冷链一组", "g103");
        app.sendBroadcast(new Intent("com.calvilia.vehicle.map_common").putExtra("com.calvilia.vehicle.push_data",
                "{\"packet_type\":\"S8\",\"res\":{\"id\":\"g9001\",\"pid\":\"g103\"}}"));
        Platform.await(() -> list.getAdapter().getCount() == 2);
        addGroup("冷链二组", "g103");
        // A second subgroup is added and the refresh listener is called directly, as a pull would
        // call it. The count reaches three and the title stays on the current level.
        app.mRefreshListener.onRefresh();
        Platform.await(() -> list.getAdapter().getCount() == 3);
        assertEquals("冷链组", title.getText().toString());

        // btn_touch opens MotorcadeInfoApp for the level shown, so the info screen is named 冷链组.
        app.findViewById(R.id.btn_touch).performClick();
        MotorcadeInfoApp info = Robolectric.buildActivity(MotorcadeInfoApp.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("冷链组", ((TextView) info.findViewById(R.id.tv_name)).getText().toString());

        // Back goes up one level inside the same activity: the title and the three rows of g102
        // return.
        app.onBackPressed();
        assertEquals("二车队", title.getText().toString());
        assertEquals(3, list.getAdapter().getCount());

        // Without the show-terminal right a vehicle goes to the realtime map and the list closes.
        list.performItemClick(null, 1, 1);
        // The last broadcast sent must carry map action 1044482 and, as vehicle_e, the vehicle at
        // row 1.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent show = sent.get(sent.size() - 1);
        assertEquals(1044482, show.getIntExtra("com.calvilia.vehicle.map_action", 0));
        assertEquals(((BaseVehicle) list.getAdapter().getItem(1)).getId(), ((Vehicle) show.getSerializableExtra("vehicle_e")).getId());
        assertTrue(app.isFinishing());
    }

    @Test
    public void aRefreshAfterAFailedFirstLoadShowsTheLevel() {
        MainApp main = Robolectric.buildActivity(MainApp.class, Platform.login("13900139000", "abc123")).setup().get();
        // g9001 does not exist when the list opens, so the first load ends in an AlertDialog. The
        // two groups added afterwards make the refreshed list show one row. Drilling into that row
        // and then going back must show 三车队, the level from the failed first load.
        ShadowChoreographer.setPaused(true);
        // The level does not exist yet: the first load fails with the platform's message.
        MotorcadeListApp app = open(main, "{\"id\":\"g9001\",\"name\":\"三车队\"}");
        Platform.awaitFrames(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        addGroup("三车队", "g102");
        addGroup("三车队一组", "g9001");
        app.mRefreshListener.onRefresh();
        ListView list = app.findViewById(R.id.list_vehicle);
        Platform.awaitFrames(() -> list.getAdapter().getCount() == 1);
        TextView title = app.findViewById(R.id.head_title);
        list.performItemClick(null, 0, 0);
        Platform.awaitFrames(() -> "三车队一组".equals(title.getText().toString()));
        app.onBackPressed();
        assertEquals("三车队", title.getText().toString());
    }
}
