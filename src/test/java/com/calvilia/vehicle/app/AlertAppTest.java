/*
 * Follows alerts from a broadcast to MainApp's badge, then the alert list, its time-range selector
 * and swipe menu, and finally the alert map. Warnings are seeded straight into PlatformState under
 * its lock. The list loads asynchronously, so each step waits on the adapter's count and order
 * through Platform.await rather than a fixed delay. The second test presses a row while a new
 * range is still loading and checks that the list then settles on the new range's rows.
 */
package com.calvilia.vehicle.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapTaps;
import com.baidu.mapapi.map.MapView;
import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.Alert;
import com.calvilia.vehicle.view.swipeListview.SwipeMenuListView;
import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import platform.PlatformServer;
import platform.PlatformState;

@RunWith(RobolectricTestRunner.class)
public class AlertAppTest {

    /** A warning of vehicle c1001's terminal T3000001 near 南山科技园, at seconds ago. */
    static JsonObject warning(long ago, int type) {
        JsonObject w = new JsonObject();
        // The id is built from ago, so warnings made with different ages get different ids.
        w.addProperty("eid", "t" + ago);
        w.addProperty("car_id", "c1001");
        w.addProperty("tid", "T3000001");
        // now() is in seconds here; the test later multiplies it by 1000 for the selector's
        // millisecond times.
        w.addProperty("timestamp", PlatformState.now() - ago);
        w.addProperty("w_type", type);
        w.addProperty("w_content", "");
        // Coordinates go out as longs: the degrees times 3600000, truncated by the cast.
        w.addProperty("latitude", (long) (22.5399 * 3600000));
        w.addProperty("longitude", (long) (113.9527 * 3600000));
        w.addProperty("address", "");
        return w;
    }

    static Alert alert(SwipeMenuListView list, int position) {
        // This reads the Alert held by the adapter, not a view, so order checks see the data
        // whether or not the row is laid out.
        return (Alert) list.getAdapter().getItem(position);
    }

    @Test
    public void badgeOpensTodaysAlertsNewestFirstAndOneOnItsMap() {
        Intent intent = Platform.login("13800138000", "123456");
        MainApp main = Robolectric.buildActivity(MainApp.class, intent).setup().get();
        synchronized (PlatformServer.state()) {
            // The app's requests run on another thread, so the shared list is replaced only while
            // holding the state's lock.
            PlatformServer.state().warnings.clear();
            PlatformServer.state().warnings.add(warning(120, 8));
            PlatformServer.state().warnings.add(warning(60, 1));
            // 3 * 86400 seconds is three days back. That leaves this warning out of the first list
            // but inside the four-day range chosen later.
            PlatformServer.state().warnings.add(warning(3 * 86400, 1));
        }
        Alert pushed = new Alert();
        pushed.w_type = 1;
        // The pushed Alert carries only a type. The broadcast is what shows the footer badge and
        // the alert icon on fragment 1.
        main.sendBroadcast(new Intent("com.calvilia.vehicle.action_alert").putExtra("alert_e", pushed));
        shadowOf(getMainLooper()).idle();
        // The badge is found by position (footer, its second child, that child's first child, then
        // its second child), so a change to the footer layout moves it.
        View badge = ((ViewGroup) ((ViewGroup) ((ViewGroup) main.findViewById(R.id.main_footer)).getChildAt(1)).getChildAt(0)).getChildAt(1);
        View track = main.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.VISIBLE, track.findViewById(R.id.img_alert_icon).getVisibility());

        track.findViewById(R.id.layout_alert).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AlertApp.class.getName(), next.getComponent().getClassName());
        AlertApp app = Robolectric.buildActivity(AlertApp.class, next).setup().get();
        SwipeMenuListView list = app.findViewById(R.id.list_alert);
        // Only the 60- and 120-second-old warnings are in the first range. With the newest first,
        // the type 1 warning comes ahead of the type 8 warning.
        Platform.await(() -> list.getAdapter().getCount() == 2);
        assertEquals(1, alert(list, 0).w_type);
        assertEquals(8, alert(list, 1).w_type);

        // the time row: three days of offline alerts
        app.findViewById(R.id.tv_time).performClick();
        ShadowActivity.IntentForResult selector = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(TimeSelectorApp.class.getName(), selector.intent.getComponent().getClassName());
        // The selector opens with the current choice, all types, as selected_id.
        assertEquals(R.string.alert_type_all, selector.intent.getIntExtra("selected_id", 0));
        long now = PlatformState.now() * 1000;
        // Four days back with the offline choice. The wait expects two rows with type 1 second,
        // which the 60-second and three-day-old type 1 warnings give, newest first.
        shadowOf(app).receiveResult(selector.intent, Activity.RESULT_OK, new Intent()
                .putExtra("start_time", now - 4 * 86400000L).putExtra("end_time", now)
                .putExtra("selected_id", R.string.alert_type_offline));
        Platform.await(() -> list.getAdapter().getCount() == 2 && alert(list, 1).w_type == 1);

        // only the battery alert (type 8) has the map in its swipe menu
        shadowOf(app).receiveResult(selector.intent, Activity.RESULT_OK, new Intent()
                .putExtra("start_time", now - 3600000).putExtra("end_time", now));
        Platform.await(() -> list.getAdapter().getCount() == 2 && alert(list, 1).w_type == 8);
        shadowOf(getMainLooper()).idle();
        // Each row's second child holds its swipe menu items: none for the type 1 row at 0, and
        // for the type 8 row a first item that opens the map.
        assertEquals(0, ((ViewGroup) ((ViewGroup) list.getChildAt(0)).getChildAt(1)).getChildCount());
        ViewGroup menu = (ViewGroup) ((ViewGroup) list.getChildAt(1)).getChildAt(1);
        menu.getChildAt(0).performClick();
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(AlertMapApp.class.getName(), next.getComponent().getClassName());

        AlertMapApp map = Robolectric.buildActivity(AlertMapApp.class, next).setup().get();
        BaiduMap baiduMap = ((MapView) map.findViewById(R.id.mapview)).getMap();
        // The info window appears only after the map screen has its data, so the test waits for
        // it.
        Platform.await(() -> MapTaps.infoWindow(baiduMap) != null);
        TextView address = MapTaps.infoWindow(baiduMap).findViewById(R.id.info_address);
        assertTrue(address.getText().toString().contains("南山科技园"));
        // A map tap anywhere hides the window. Tapping the marker, found by its null title, shows
        // it again with the same address view.
        MapTaps.tapMap(baiduMap, 22.5, 113.9);
        assertNull(MapTaps.infoWindow(baiduMap));
        MapTaps.tapMarker(baiduMap, MapTaps.marker(baiduMap, null));
        assertEquals(address, MapTaps.infoWindow(baiduMap).findViewById(R.id.info_address));
    }

    @Test
    public void pressingARowWhileANewRangeLoads() {
        MainApp main = Robolectric.buildActivity(MainApp.class, Platform.login("13800138000", "123456")).setup().get();
        synchronized (PlatformServer.state()) {
            PlatformServer.state().warnings.clear();
            PlatformServer.state().warnings.add(warning(60, 1));
        }
        main.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.layout_alert).performClick();
        AlertApp app = Robolectric.buildActivity(AlertApp.class, shadowOf(main).getNextStartedActivity()).setup().get();
        SwipeMenuListView list = app.findViewById(R.id.list_alert);
        // The extra idle lays out the single row so the touch at 10,10 falls on it.
        Platform.await(() -> list.getAdapter().getCount() == 1);
        shadowOf(getMainLooper()).idle();
        app.findViewById(R.id.tv_time).performClick();
        long now = PlatformState.now() * 1000;
        long t = SystemClock.uptimeMillis();
        // the platform answers the new range only after the press
        synchronized (PlatformServer.state()) {
            shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra("start_time", now - 3600000).putExtra("end_time", now));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            // Advancing by the tap timeout lets the list register the press before the up event
            // arrives.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout()));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        // After the lock is released, the one-hour range answers, and the 60-second-old warning is
        // its only row.
        Platform.await(() -> list.getAdapter().getCount() == 1);
    }
}
