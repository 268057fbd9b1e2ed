/*
 * Robolectric test of SearchApp, the vehicle search opened from the main screen. open() logs in,
 * lets Windows start the search from MainApp, and builds SearchApp from the intent the main screen
 * started. The test seeds fifty matching vehicles into the platform. It then checks the hint shown
 * when nothing matches, a name search that adds a footer, the clear button, and a search that
 * matches a group, whose tap opens MotorcadeListApp for that group and closes the search.
 */
package com.calvilia.vehicle.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Windows;
import com.calvilia.vehicle.bean.Motorcade;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class SearchAppTest {

    /** Logs in as the type-1 user and opens the search as the vehicle list tab opens it. */
    static SearchApp open() {
        MainApp main = Robolectric.buildActivity(MainApp.class, Platform.login("13800138000", "123456")).setup().get();
        Windows.getInstance().goSearchApp(main);
        return Robolectric.buildActivity(SearchApp.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void searchesAfterThePauseAndOpensAGroup() {
        SearchApp app = open();
        synchronized (PlatformServer.state()) {
            // Fifty vehicles in group g101 whose names share one prefix followed by a running
            // number; they are put into the platform under its lock.
            for (int i = 0; i < 50; i++) {
                JsonObject v = new JsonObject();
                v.addProperty("id", "c2" + i);
                v.addProperty("name", "巡逻车" + i);
                v.addProperty("group_id", "g101");
                v.add("tids", new JsonArray());
                PlatformServer.state().vehicles.put("c2" + i, v);
            }
        }
        EditText edit = app.findViewById(R.id.edit_search);
        ListView list = app.findViewById(R.id.list_vehicle);
        edit.setText("abc");
        assertTrue(app.findViewById(R.id.tv_hint).isShown());

        edit.setText("巡逻车");
        Platform.await(() -> list.getFooterViewsCount() == 1);
        // With a footer added, the ListView's adapter counts the footer too, so 51 is 50 rows plus
        // the one footer.
        assertEquals(51, list.getAdapter().getCount());

        app.findViewById(R.id.btn_clear).performClick();
        assertEquals("", edit.getText().toString());
        assertTrue(app.findViewById(R.id.tv_hint).isShown());

        edit.setText("二车");
        // The wait covers both the list becoming visible and the adapter holding exactly one
        // entry, which is the group result.
        Platform.await(() -> list.isShown() && list.getAdapter().getCount() == 1);
        assertEquals(0, list.getFooterViewsCount());
        // Position 0 is the single group result; a null view is enough for performItemClick.
        list.performItemClick(null, 0, 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MotorcadeListApp.class.getName(), started.getComponent().getClassName());
        assertEquals("g102", ((Motorcade) started.getSerializableExtra("motorcade")).getId());
        assertTrue(app.isFinishing());
    }
}
