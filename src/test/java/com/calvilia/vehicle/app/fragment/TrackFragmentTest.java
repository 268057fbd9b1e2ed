/*
 * Robolectric tests of the track tab, the second footer child. main() logs in, waits for the
 * realtime tab's vehicle, then puts per-terminal track rows built by row() into the server state.
 * lastHour() answers the time selector with the last hour, which triggers a query. When more than
 * one terminal has a track, a popup picker appears first. The map is then checked through MapTaps:
 * segment colours, stop and track markers by title, info windows and playback. Playback timing is
 * driven by idling the main looper.
 */
package com.calvilia.vehicle.app.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapTaps;
import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.app.MainApp;
import com.calvilia.vehicle.app.TimeSelectorApp;
import com.calvilia.vehicle.bean.TrackEntity;
import com.calvilia.vehicle.utils.TimeFormatter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import platform.PlatformServer;
import platform.PlatformState;

@RunWith(RobolectricTestRunner.class)
public class TrackFragmentTest {

    // WGS-84 near 南山科技园, in the platform's 1/3,600,000 degree.
    static final long LAT = (long) (22.5399 * 3600000), LNG = (long) (113.9527 * 3600000);

    /** Logs in as the company account, waits for the realtime tab's vehicle (c1001) and sets its terminals' tracks. */
    public static MainApp main(List<long[]> t3000001, List<long[]> t2110002) {
        Intent intent = Platform.login("13800138000", "123456");
        MainApp main = Robolectric.buildActivity(MainApp.class, intent).setup().get();
        RealtimeFragment realtime = (RealtimeFragment) main.getSupportFragmentManager().getFragments().get(0);
        // Waiting for the realtime vehicle makes sure login and the first load are done before the
        // tracks are replaced.
        Platform.await(() -> realtime.getVehicle() != null);
        synchronized (PlatformServer.state()) {
            PlatformServer.state().tracks.put("T3000001", t3000001);
            PlatformServer.state().tracks.put("T2110002", t2110002);
        }
        return main;
    }

    /**
     * NOW is taken once, so every row and every expected time is relative to the same instant. It
     * is in seconds, which is why the tests multiply by 1000 for formatting.
     */
    static final long NOW = PlatformState.now();

    /**
     * A row is time, latitude, longitude, speed and type. Position moves with ago so each point is
     * distinct: row(600, 30, 1) is time NOW-600 at LAT+600, LNG+600, speed 30, type 1. The tests
     * treat type 2 rows as stop reports.
     */
    public static long[] row(long ago, int speed, int type) {
        return new long[]{NOW - ago, LAT + ago, LNG + ago, speed, type};
    }

    static void tab(MainApp main, int index) {
        ((ViewGroup) main.findViewById(R.id.main_footer)).getChildAt(index).performClick();
    }

    static BaiduMap map(MainApp main) {
        return main.getMapView().getMap();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * This advances the main looper's clock by ms and runs every posted task that falls due, which
     * is how playback steps are released.
     */
    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The time button opens TimeSelectorApp, which hands back the last hour. */
    static void lastHour(MainApp main, View root) {
        root.findViewById(2131165270).performClick();
        // The click starts TimeSelectorApp for a result, which Robolectric records. receiveResult
        // then delivers the reply as if that screen had returned it.
        ShadowActivity.IntentForResult selector = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TimeSelectorApp.class.getName(), selector.intent.getComponent().getClassName());
        // The extras are in milliseconds: start is now minus 3,600,000, one hour before end.
        long now = PlatformState.now() * 1000;
        shadowOf(main).receiveResult(selector.intent, Activity.RESULT_OK,
                new Intent().putExtra("start_time", now - 3600000).putExtra("end_time", now));
    }

    @Test
    public void chosenRangeDrawsTheChosenTerminalAndPlaysIt() {
        MainApp main = main(new ArrayList<>(), new ArrayList<>());
        tab(main, 1);
        View root = main.getSupportFragmentManager().getFragments().get(1).getView();
        // With both tracks empty, the first query shows the no-trace toast. Waiting for it ensures
        // that query finished before new rows are seeded.
        Platform.await(() -> main.getString(R.string.trace_toast_no_trace).equals(ShadowToast.getTextOfLatestToast()));

        List<long[]> rows = new ArrayList<>(Arrays.asList(row(3000, 20, 1), row(2400, 0, 2), row(2100, 0, 2),
                row(1800, 60, 1), row(1200, 120, 1)));
        synchronized (PlatformServer.state()) {
            PlatformServer.state().tracks.put("T3000001", rows);
            PlatformServer.state().tracks.put("T2110002", new ArrayList<>(Arrays.asList(row(2000, 10, 1), row(1000, 10, 1))));
        }
        lastHour(main, root);

        // Two terminals: the picker; choose T3000001's track.
        PopupWindow[] pop = new PopupWindow[1];
        // The popup is stored in an array so the lambda can assign it. The wait lasts until it is
        // both created and showing.
        Platform.await(() -> (pop[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null && pop[0].isShowing());
        ListView list = pop[0].getContentView().findViewById(R.id.list_vehicle);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            TrackEntity entity = (TrackEntity) list.getAdapter().getItem(i);
            // Entries are matched by their first point's terminal id rather than by position,
            // since the list order is not relied on.
            if (entity.getTrackPoints().get(0).getTid().equals("T3000001")) {
                assertEquals("863000000001", entity.getDevType());
                list.performItemClick(null, i, i);
            }
        }
        pop[0].getContentView().findViewById(R.id.btn_confirm).performClick();

        // route 20, the stop's route copy, route 60, route 120 against the user's limit of 100
        BaiduMap map = map(main);
        int low = main.getColor(R.color.speed_low), normal = main.getColor(R.color.speed_normal),
                over = main.getColor(R.color.speed_overspeed);
        // The second polyline's per-segment colours are compared in order against the speed colour
        // resources.
        assertEquals(Arrays.asList(low, low, normal, over), MapTaps.colors(MapTaps.lines(map).get(1)));
        // A marker titled S,0 marks the first stop.
        assertNotNull(MapTaps.marker(map, "S,0"));

        View info = root.findViewById(R.id.layout_info);
        // Stepping forward once shows the info layout. The next click waits for the progress bar
        // to hide before the address is read.
        root.findViewById(R.id.trace_next).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        root.findViewById(2131165499).performClick();
        Platform.await(() -> root.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertTrue(text(root, R.id.tv_address), text(root, R.id.tv_address).contains("南山科技园"));

        // fast: the first step at once, the second after 1000 ms, then every 500 ms
        root.findViewById(R.id.cb_speed_fast).performClick();
        root.findViewById(R.id.trace_play).performClick();
        // Four playable points: after one step the count is at 1. Play moves to 2 at once, 3 after
        // 1000 ms and 4 after 500 more. Another 500 ms raises the finish toast.
        assertEquals("2/4", text(MapTaps.infoWindow(map), R.id.info_count));
        idle(1000);
        assertEquals("3/4", text(MapTaps.infoWindow(map), R.id.info_count));
        idle(500);
        assertEquals("4/4", text(MapTaps.infoWindow(map), R.id.info_count));
        idle(500);
        assertEquals(main.getString(R.string.trace_toast_finish), ShadowToast.getTextOfLatestToast());
        // Stepping back from the end shows 3/4, and stopping removes the info window.
        root.findViewById(R.id.trace_pre).performClick();
        assertEquals("3/4", text(MapTaps.infoWindow(map), R.id.info_count));
        root.findViewById(R.id.trace_stop).performClick();
        assertNull(MapTaps.infoWindow(map));

        // the two stop reports make one stop, from the route point before to the one after;
        // tapping its info window asks for the address
        assertNull(MapTaps.marker(map, "S,1"));
        MapTaps.tapMarker(map, MapTaps.marker(map, "S,0"));
        View stop = MapTaps.infoWindow(map);
        // The stop spans NOW-3000 to NOW-1800, the route rows around it, not the stop reports' own
        // times 2400 and 2100.
        assertEquals(main.getString(R.string.info_start, TimeFormatter.formatYMDHMS((NOW - 3000) * 1000L)), text(stop, R.id.info_start));
        assertEquals(main.getString(R.string.info_end, TimeFormatter.formatYMDHMS((NOW - 1800) * 1000L)), text(stop, R.id.info_end));
        MapTaps.tapInfoWindow(map);
        Platform.await(() -> text(MapTaps.infoWindow(map), R.id.info_address).contains("南山科技园"));

        // Tapping empty map closes the info window and hides the info layout.
        MapTaps.tapMap(map, 22.5, 113.9);
        assertNull(MapTaps.infoWindow(map));
        assertEquals(View.INVISIBLE, info.getVisibility());

        // The legend opens its own popup, distinct from the terminal picker.
        root.findViewById(R.id.cb_legend).performClick();
        PopupWindow legend = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(legend.isShowing() && legend != pop[0]);
    }

    @Test
    public void onePointTrackTapsAndPlays() {
        // Only T3000001 gets a row, so no picker appears and the single point is drawn as the
        // track marker T,0.
        MainApp main = main(new ArrayList<>(), new ArrayList<>());
        tab(main, 1);
        View root = main.getSupportFragmentManager().getFragments().get(1).getView();
        synchronized (PlatformServer.state()) {
            PlatformServer.state().tracks.put("T3000001", new ArrayList<>(Arrays.asList(row(600, 30, 1))));
        }
        lastHour(main, root);
        BaiduMap map = map(main);
        Platform.await(() -> MapTaps.marker(map, "T,0") != null);
        MapTaps.tapMarker(map, MapTaps.marker(map, "T,0"));
        // Tapping that marker shows 1/1. Play must still show the info layout with nothing to
        // advance to.
        assertEquals("1/1", text(MapTaps.infoWindow(map), R.id.info_count));
        root.findViewById(R.id.trace_play).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_info).getVisibility());
    }

    @Test
    public void interleavedStopReportsStayWithTheirTerminal() {
        // T2110002 stops twice; its second stop report comes while T3000001's stop is open.
        MainApp main = main(new ArrayList<>(Arrays.asList(row(3000, 10, 1), row(2400, 0, 2))),
                new ArrayList<>(Arrays.asList(row(3500, 10, 1), row(3300, 0, 2), row(3200, 10, 1),
                        row(2200, 0, 2), row(2000, 10, 1))));
        tab(main, 1);
        View root = main.getSupportFragmentManager().getFragments().get(1).getView();
        lastHour(main, root);
        PopupWindow[] pop = new PopupWindow[1];
        Platform.await(() -> (pop[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null && pop[0].isShowing());
        ListView list = pop[0].getContentView().findViewById(R.id.list_vehicle);
        for (int i = 0; i < 2; i++) {
            if (((TrackEntity) list.getAdapter().getItem(i)).getTrackPoints().get(0).getTid().equals("T2110002")) {
                list.performItemClick(null, i, i);
            }
        }
        pop[0].getContentView().findViewById(R.id.btn_confirm).performClick();

        BaiduMap map = map(main);
        // T2110002 has two stops, so a second stop marker S,1 exists.
        assertNotNull(MapTaps.marker(map, "S,1"));
        MapTaps.tapMarker(map, MapTaps.marker(map, "S,1"));
        View stop = MapTaps.infoWindow(map);
        // S,1 runs from the route row at NOW-3200 to the one at NOW-2000, around its own report at
        // 2200. T3000001's stop report at 2400 is open across that span but did not join it.
        assertEquals(main.getString(R.string.info_start, TimeFormatter.formatYMDHMS((NOW - 3200) * 1000L)), text(stop, R.id.info_start));
        assertEquals(main.getString(R.string.info_end, TimeFormatter.formatYMDHMS((NOW - 2000) * 1000L)), text(stop, R.id.info_end));
    }
}
