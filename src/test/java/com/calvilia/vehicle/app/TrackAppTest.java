/*
 * Exercises the track playback screen end to end against the test platform. Each test builds the
 * screen the way the realtime tab's vehicle opens it, asks for the last hour's tracks, and then
 * inspects map markers, playback, address lookup or the vehicle popup. Track rows for two
 * terminals are seeded either when the main screen is built or by writing into
 * PlatformServer.state() under its lock. Platform.await polls until an asynchronous answer
 * appears. Playback timing is driven by idling the main looper, so delays are simulated
 * milliseconds.
 */
package com.calvilia.vehicle.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapTaps;
import com.baidu.mapapi.map.MapView;
import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.app.fragment.RealtimeFragment;
import com.calvilia.vehicle.app.fragment.TrackFragmentTest;
import com.calvilia.vehicle.bean.TrackEntity;
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.dialog.MapTypeDialog;
import com.calvilia.vehicle.utils.Windows;
import com.calvilia.vehicle.view.DateTimePicker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackAppTest {

    /** Started as utils.Windows.goTrackApp starts it, with the realtime tab's vehicle (c1001). */
    static TrackApp start(List<long[]> t3000001, List<long[]> t2110002) {
        // The main screen is built with the given rows for the two terminals; its first fragment
        // is taken as the realtime tab, and that tab's vehicle is handed to goTrackApp.
        MainApp main = TrackFragmentTest.main(t3000001, t2110002);
        RealtimeFragment realtime = (RealtimeFragment) main.getSupportFragmentManager().getFragments().get(0);
        Windows.getInstance().goTrackApp(main, realtime.getVehicle());
        // Under Robolectric the start request is only recorded, so the intent is taken back from
        // the shadow and the track screen is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(TrackApp.class, intent).setup().get();
    }

    /** The title's time menu: the last hour. */
    static void lastHour(TrackApp app) {
        // Clicking the title opens the time menu dialog, and its last-hour entry triggers the
        // track request.
        app.findViewById(R.id.title_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.last_hour).performClick();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due, which is how
        // delayed playback steps are made to fire.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void lastHourOfTheChosenTerminalPlaysAndAsksItsAddress() {
        // With no rows for either terminal, the request ends in the no-trace toast.
        TrackApp app = start(new ArrayList<>(), new ArrayList<>());
        lastHour(app);
        Platform.await(() -> app.getString(R.string.trace_toast_no_trace).equals(ShadowToast.getTextOfLatestToast()));

        List<long[]> rows = new ArrayList<>(Arrays.asList(TrackFragmentTest.row(3000, 20, 1), TrackFragmentTest.row(2400, 0, 2),
                TrackFragmentTest.row(1800, 60, 1), TrackFragmentTest.row(1200, 60, 1), TrackFragmentTest.row(600, 60, 1)));
        List<long[]> other = new ArrayList<>(Arrays.asList(TrackFragmentTest.row(2000, 10, 1), TrackFragmentTest.row(1000, 10, 1)));
        // Rows are written while holding the state object's monitor, as every access to it in
        // these tests is.
        synchronized (platform.PlatformServer.state()) {
            platform.PlatformServer.state().tracks.put("T3000001", rows);
            platform.PlatformServer.state().tracks.put("T2110002", other);
        }
        lastHour(app);
        PopupWindow[] pop = new PopupWindow[1];
        // With tracks for both terminals a popup lists them; the one-element array lets the lambda
        // hand the window it found back out.
        Platform.await(() -> (pop[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null && pop[0].isShowing());
        ListView list = pop[0].getContentView().findViewById(R.id.list_vehicle);
        // Selects the entry whose first point belongs to T3000001 before the confirm button is
        // pressed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((TrackEntity) list.getAdapter().getItem(i)).getTrackPoints().get(0).getTid().equals("T3000001")) {
                list.performItemClick(null, i, i);
            }
        }
        pop[0].getContentView().findViewById(R.id.btn_confirm).performClick();
        BaiduMap map = ((MapView) app.findViewById(R.id.mapview)).getMap();
        // Markers are looked up by tag; with five rows for this terminal the last index is 4.
        assertNotNull(MapTaps.marker(map, "S,0"));
        assertNotNull(MapTaps.marker(map, "T,4"));

        // slow: the first step at once, the second after 1000 ms, then every 2000 ms
        app.findViewById(R.id.cb_speed_slow).performClick();
        app.findViewById(R.id.trace_play).performClick();
        assertEquals(View.VISIBLE, app.findViewById(R.id.layout_info).getVisibility());
        idle(1000);
        assertNotNull(MapTaps.marker(map, "T,1"));
        idle(2000);
        assertNotNull(MapTaps.marker(map, "T,2"));
        app.findViewById(R.id.trace_play).performClick();

        // Tapping the address starts a lookup, and the progress bar going to GONE marks that its
        // answer has arrived.
        app.findViewById(R.id.tv_address).performClick();
        Platform.await(() -> app.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertTrue(((TextView) app.findViewById(R.id.tv_address)).getText().toString().contains("南山科技园"));

        // the custom range refuses a start after its end
        app.findViewById(R.id.title_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.other).performClick();
        // The menu's other entry shows the custom inquiry panel.
        assertEquals(View.VISIBLE, app.findViewById(R.id.trace_inquiry_root).getVisibility());
        app.findViewById(R.id.trace_start).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DateTimePicker) picker.findViewById(R.id.dialog_datatimepicker)).setDate(System.currentTimeMillis() + 3600000);
        picker.findViewById(R.id.dialog_ok).performClick();
        assertEquals(app.getString(R.string.trace_toast_timestart_less_timeend), ShadowToast.getTextOfLatestToast());

        // Zooming out lowers the map's zoom level by exactly one; the 0.01 delta absorbs float
        // rounding.
        float zoom = map.getMapStatus().zoom;
        app.findViewById(R.id.bt_zoom_out).performClick();
        assertEquals(zoom - 1, map.getMapStatus().zoom, 0.01);
        app.findViewById(R.id.cb_map_type).performClick();
        Dialog types = ShadowDialog.getLatestDialog();
        // The map type checkbox opens a MapTypeDialog, which is dismissed so no dialog outlives
        // the test.
        assertTrue(types instanceof MapTypeDialog && types.isShowing());
        types.dismiss();
    }

    @Test
    public void onePointTrackPlays() {
        // A single row gives a one-point track, so index 0 is both first and last, and playback
        // must still start and show the info panel.
        TrackApp app = start(new ArrayList<>(Arrays.asList(TrackFragmentTest.row(600, 30, 1))), new ArrayList<>());
        lastHour(app);
        BaiduMap map = ((MapView) app.findViewById(R.id.mapview)).getMap();
        Platform.await(() -> MapTaps.marker(map, "T,0") != null);
        app.findViewById(R.id.trace_play).performClick();
        assertEquals(View.VISIBLE, app.findViewById(R.id.layout_info).getVisibility());
    }

    @Test
    public void withoutAVehicleBackClosesTheScreen() {
        // As utils.Windows.goTrackApp starts it when no vehicle is chosen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackApp.class);
        // The cast to Vehicle selects the typed putExtra overload, so the key is present with a
        // null value.
        intent.putExtra("vehicle", (Vehicle) null);
        ActivityController<TrackApp> controller = Robolectric.buildActivity(TrackApp.class, intent).setup();
        // With no vehicle, back finishes the screen; the controller then walks the remaining
        // lifecycle, so teardown without a vehicle runs too.
        controller.get().onBackPressed();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void aStopRightAfterAnotherTerminalsStopIsKept() {
        TrackApp app = start(new ArrayList<>(Arrays.asList(TrackFragmentTest.row(2000, 30, 1), TrackFragmentTest.row(1500, 0, 2),
                TrackFragmentTest.row(500, 30, 1))),
                new ArrayList<>(Arrays.asList(TrackFragmentTest.row(3000, 0, 2), TrackFragmentTest.row(2500, 30, 1),
                        TrackFragmentTest.row(1000, 0, 2))));
        lastHour(app);
        PopupWindow[] pop = new PopupWindow[1];
        Platform.await(() -> (pop[0] = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()) != null && pop[0].isShowing());
        ListView list = pop[0].getContentView().findViewById(R.id.list_vehicle);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each entry is matched to its terminal by its first point's tid; T2110002 must keep
            // two stop points and the other terminal one.
            TrackEntity entity = (TrackEntity) list.getAdapter().getItem(i);
            boolean zj211 = entity.getTrackPoints().get(0).getTid().equals("T2110002");
            assertEquals(zj211 ? 2 : 1, entity.getStopPoints().size());
        }
    }

    @Test
    public void anAddressArrivingAfterPlaybackMovedOnIsNotShownForTheNextPoint() {
        TrackApp app = start(new ArrayList<>(Arrays.asList(TrackFragmentTest.row(1800, 60, 1), TrackFragmentTest.row(1200, 60, 1),
                TrackFragmentTest.row(600, 60, 1))), new ArrayList<>());
        lastHour(app);
        BaiduMap map = ((MapView) app.findViewById(R.id.mapview)).getMap();
        // Waiting for the T,2 marker ensures all three points have loaded before playback is
        // touched.
        Platform.await(() -> MapTaps.marker(map, "T,2") != null);
        app.findViewById(R.id.trace_play).performClick();
        app.findViewById(R.id.trace_play).performClick();
        TextView address = app.findViewById(R.id.tv_address);
        // the platform answers the geocoding only after the step to the next point
        synchronized (platform.PlatformServer.state()) {
            // Holding the lock across both clicks keeps the lookup from being answered between
            // them.
            address.performClick();
            app.findViewById(R.id.trace_next).performClick();
        }
        Platform.await(() -> app.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The late answer belongs to the earlier point, so the point now shown keeps the
        // no-address text.
        assertEquals(app.getString(R.string.info_address_none), address.getText().toString());
        // Stepping back to the point the lookup was made for shows the address it received.
        app.findViewById(R.id.trace_pre).performClick();
        assertTrue(address.getText().toString().contains("南山科技园"));
    }
}
