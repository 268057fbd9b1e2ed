/*
 * Robolectric tests of the statistics tab, the third child of the main footer, logged in through
 * the test platform. One test reads each category's count off the visible rows and changes a
 * terminal's login flag in the shared server state, under that state's lock. It then checks that
 * both a tab switch and the refresh listener reload the counts. Clicking a row drills into
 * MotorcadeStatisticsListApp and then VehicleInfoApp. A second account must keep the no-authority
 * view.
 */
package com.calvilia.vehicle.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.app.MainApp;
import com.calvilia.vehicle.app.MotorcadeStatisticsListApp;
import com.calvilia.vehicle.app.VehicleInfoApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class StatisticsFragmentTest {

    /**
     * The login intent starts MainApp, and setup() drives it through create, start and resume, so
     * its views can be queried at once.
     */
    private static MainApp main(String account, String password) {
        Intent intent = Platform.login(account, password);
        return Robolectric.buildActivity(MainApp.class, intent).setup().get();
    }

    /**
     * Tabs are chosen by their position in the footer, so the indices used below follow the
     * footer's child order.
     */
    private static void tab(MainApp main, int index) {
        ((ViewGroup) main.findViewById(R.id.main_footer)).getChildAt(index).performClick();
    }

    /** The count shown on the row whose label is name, or null. */
    private static String count(RecyclerView list, String name) {
        // Only rows the RecyclerView has laid out are searched. Before the data arrives no row
        // matches and null is returned, so the await predicates simply keep polling.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_status)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.tv_num)).getText().toString();
            }
        }
        return null;
    }

    private static void setOffline(String tid) {
        // The server state is read on another thread, so every change is made while holding its
        // monitor.
        synchronized (PlatformServer.state()) {
            PlatformServer.state().terminals.get(tid).addProperty("login", 0);
        }
    }

    @Test
    public void countsRefreshAndOpenTheirVehicles() {
        MainApp main = main("13800138000", "123456");
        tab(main, 2);
        RecyclerView list = main.findViewById(R.id.list_statistics);
        // The company starts with one offline terminal, and the list shows four category rows.
        Platform.await(() -> "1".equals(count(list, "离线设备")));
        assertEquals(4, list.getChildCount());

        // Switching to the first tab and back must reload the counts: one more offline terminal
        // makes the count 2.
        setOffline("T2100007");
        tab(main, 0);
        tab(main, 2);
        Platform.await(() -> "2".equals(count(list, "离线设备")));

        setOffline("T3000004");
        // Fragments are fetched by the same index as the tab, so index 2 is the statistics
        // fragment.
        StatisticsFragment fragment = (StatisticsFragment) main.getSupportFragmentManager().getFragments().get(2);
        // Calling the swipe listener directly reloads without a gesture, and the count reaches 3.
        fragment.mRefreshListener.onRefresh();
        Platform.await(() -> "3".equals(count(list, "离线设备")));

        // The row opens its category: at the company's level group 二车队 (c1003, and c1004 in 冷链组) and c1006.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("离线设备".equals(((TextView) row.findViewById(R.id.tv_status)).getText().toString())) row.performClick();
        }
        // Robolectric only records the started intent, so the test builds the list screen from it
        // itself.
        Intent started = shadowOf(main).getNextStartedActivity();
        MotorcadeStatisticsListApp app = Robolectric.buildActivity(MotorcadeStatisticsListApp.class, started).setup().get();
        ListView vehicles = app.findViewById(R.id.list_vehicle);
        TextView title = app.findViewById(R.id.head_title);
        // At the company level the category lists two entries, and the title is the category name.
        Platform.await(() -> vehicles.getAdapter().getCount() == 2);
        assertEquals("离线设备", title.getText().toString());
        // Opening the first entry descends into that group, so the title becomes its name and its
        // two entries are listed. Pressing back restores the category title.
        vehicles.performItemClick(null, 0, 0);
        Platform.await(() -> "二车队".equals(title.getText().toString()));
        assertEquals(2, vehicles.getAdapter().getCount());
        app.onBackPressed();
        assertEquals("离线设备", title.getText().toString());

        // The second entry is a vehicle, and clicking it starts VehicleInfoApp.
        vehicles.performItemClick(null, 1, 1);
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(VehicleInfoApp.class.getName(), info.getComponent().getClassName());
    }

    @Test
    public void otherUsersKeepTheNoAuthorityView() {
        MainApp main = main("13900139000", "abc123");
        tab(main, 2);
        tab(main, 0);
        tab(main, 2);
        // There is no visible event to wait for, so the test lets two seconds of wall time pass
        // for the reply before checking the no-authority view is still shown.
        long answered = System.currentTimeMillis() + 2000;
        Platform.await(() -> System.currentTimeMillis() > answered);
        View fragment = main.getSupportFragmentManager().getFragments().get(2).getView();
        assertTrue(fragment.findViewById(R.id.view_no_authority).isShown());
    }
}
