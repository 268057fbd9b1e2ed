/*
 * A Robolectric test of the vehicle list tab, the fourth footer child. It logs in as the company
 * account, waits for the corp's motorcades and adds groups in the server state. It then checks
 * that a push broadcast naming the corp as parent, and the refresh listener, each reload the list.
 * It also checks that the info, search and list-row actions start GroupInfoApp, SearchApp and
 * MotorcadeListApp.
 */
package com.calvilia.vehicle.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.app.GroupInfoApp;
import com.calvilia.vehicle.app.MainApp;
import com.calvilia.vehicle.app.MotorcadeListApp;
import com.calvilia.vehicle.app.SearchApp;
import com.calvilia.vehicle.bean.Motorcade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class VehicleListFragmentTest {

    /**
     * The group is created on the server only, under parent g100 and owned by the company user.
     * The app sees it only after a push or refresh.
     */
    private static void addGroup(String name) {
        synchronized (PlatformServer.state()) {
            PlatformServer.state().createGroup(PlatformServer.state().user("13800138000"), name, "g100");
        }
    }

    @Test
    public void corpMotorcadesRefreshAndOpen() {
        Intent intent = Platform.login("13800138000", "123456");
        MainApp main = Robolectric.buildActivity(MainApp.class, intent).setup().get();
        ((ViewGroup) main.findViewById(R.id.main_footer)).getChildAt(3).performClick();
        VehicleListFragment fragment = (VehicleListFragment) main.getSupportFragmentManager().getFragments().get(3);
        View view = fragment.getView();
        ListView list = view.findViewById(R.id.list_vehicle);
        // The corp starts with two motorcades, and the header shows the corp name.
        Platform.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("鹏程物流有限公司", ((TextView) view.findViewById(R.id.head_title)).getText().toString());

        // A push naming the corp as a group's parent, as the push service broadcasts it.
        addGroup("三车队");
        // The broadcast carries an S8 packet whose pid is the corp's id, so the list reloads to
        // three.
        main.sendBroadcast(new Intent("com.calvilia.vehicle.map_common").putExtra("com.calvilia.vehicle.push_data",
                "{\"packet_type\":\"S8\",\"res\":{\"id\":\"g9001\",\"pid\":\"g100\"}}"));
        Platform.await(() -> list.getAdapter().getCount() == 3);
        addGroup("四车队");
        // The second new group arrives only through the refresh listener, giving four.
        fragment.mRefreshListener.onRefresh();
        Platform.await(() -> list.getAdapter().getCount() == 4);

        view.findViewById(R.id.btn_info).performClick();
        GroupInfoApp info = Robolectric.buildActivity(GroupInfoApp.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("鹏程物流有限公司", ((TextView) info.findViewById(R.id.tv_name)).getText().toString());
        // The group info screen counts the four motorcades and six vehicles.
        assertEquals("4", ((TextView) info.findViewById(R.id.tv_motorcade)).getText().toString());
        assertEquals("6", ((TextView) info.findViewById(R.id.tv_vehicle)).getText().toString());

        view.findViewById(R.id.btn_search_vehicle).performClick();
        assertEquals(SearchApp.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Row 1 is 二车队, which is passed to MotorcadeListApp as a serialized Motorcade extra.
        list.performItemClick(null, 1, 1);
        Intent motorcade = shadowOf(main).getNextStartedActivity();
        assertEquals(MotorcadeListApp.class.getName(), motorcade.getComponent().getClassName());
        assertEquals("二车队", ((Motorcade) motorcade.getSerializableExtra("motorcade")).getName());
    }
}
