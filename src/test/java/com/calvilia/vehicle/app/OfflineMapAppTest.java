/*
 * Robolectric tests of OfflineMapApp against the MKOfflineMap offline store. They cover finding
 * cities, starting and following downloads, the menu actions per row and for all rows, resuming on
 * Wi-Fi at launch, and the folding of a province row. Downloads advance with the main looper's
 * clock, so wait moves that clock in 50 ms steps, and ratios are read from a fresh MKOfflineMap.
 * The store outlives one screen, so the before method empties it. City rows are made through the
 * adapter's getView, while download rows are taken from the laid-out ListView after an idle.
 */
package com.calvilia.vehicle.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.calvilia.vehicle.Platform;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.view.NumberProgressBar;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapAppTest {

    /**
     * Each test, or the helper it calls, builds the screen and sets this field before download or
     * menu reads it.
     */
    private OfflineMapApp app;

    /** The offline maps outlive one screen, as the SDK's store does: each test starts with none. */
    @Before
    public void noOfflineMaps() {
        // A new MKOfflineMap reads the shared store. getAllUpdateInfo may give null when nothing
        // is stored, which the loop condition checks before calling size.
        MKOfflineMap store = new MKOfflineMap();
        ArrayList<MKOLUpdateElement> all = store.getAllUpdateInfo();
        for (int i = 0; all != null && i < all.size(); i++) {
            store.remove(all.get(i).cityID);
        }
    }

    private static View row(ListView list, int position) {
        // getView with no convertView inflates a new row bound to that position, so a row exists
        // even before the ListView has laid out any children.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private View download(int position) {
        // The idle lets pending updates reach the list first. The child index is the position
        // minus the first visible position, because getChildAt counts only the rows that are laid
        // out.
        shadowOf(getMainLooper()).idle();
        ListView list = app.findViewById(R.id.list_download);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Lets the main looper's clock run on in 50 ms steps, so the download's own steps follow it. */
    /** Opens the screen, starts Hangzhou and Shanghai from the city list and shows the downloads. */
    private void downloadTwoCities() {
        // Rows 1 and 2 of the unfiltered city list are clicked to start their downloads, then the
        // download tab is shown and 1250 ms pass.
        app = Robolectric.buildActivity(OfflineMapApp.class).setup().get();
        ListView cities = app.findViewById(R.id.list_city);
        row(cities, 1).performClick();
        row(cities, 2).performClick();
        app.findViewById(R.id.rb_download).performClick();
        wait(1250);
    }

    private void wait(int millis) {
        // millis is rounded up to whole 50 ms steps: 1250 gives 25 idleFor calls, and 1 still
        // gives one.
        for (int i = 0; i < millis; i += 50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Taps a row of the download list; returns the menu it opens. */
    private View menu(int position) {
        ListView list = app.findViewById(R.id.list_download);
        // The item click opens a popup, and the latest popup window known to the application's
        // shadow is that menu.
        list.performItemClick(null, position, position);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private void menu(int position, int button) {
        menu(position).findViewById(button).performClick();
    }

    @Test
    public void findsCitiesWithSizesAndDownloadsTheCurrentOneToDone() {
        Settings.setCurrentCity("杭州市");
        app = Robolectric.buildActivity(OfflineMapApp.class).setup().get();
        ListView cities = app.findViewById(R.id.list_city);
        // With the current city set to 杭州市, the list opens with a current-city header at 0 and
        // that city at 1, sized 52.5M.
        assertEquals("当前城市", text(row(cities, 0), R.id.tv_title));
        assertEquals("杭州市", text(row(cities, 1), R.id.tv_name));
        assertEquals("52.5M", text(row(cities, 1), R.id.tv_size));

        EditText search = app.findViewById(R.id.layout_search);
        // Searching 州 leaves three matching rows with 广州市 first. Searching 浙江 leaves the province,
        // and clicking it unfolds layout_more with its cities, the current one marked in its name.
        search.setText("州");
        assertEquals(3, cities.getAdapter().getCount());
        assertEquals("广州市", text(row(cities, 0), R.id.tv_name));
        search.setText("浙江");
        row(cities, 0).performClick();
        View province = row(cities, 0);
        ListView children = province.findViewById(R.id.list_city);
        assertEquals(View.VISIBLE, province.findViewById(R.id.layout_more).getVisibility());
        assertEquals("杭州市（当前城市）", text(row(children, 0), R.id.tv_name));
        assertEquals("31.5M", text(row(children, 1), R.id.tv_size));
        // Clicking layout_download in the child row starts the download of the current city.
        row(children, 0).findViewById(R.id.layout_download).performClick();

        app.findViewById(R.id.rb_download).performClick();
        // After 2250 ms the progress bar shows 40. Another 3000 ms finishes the download, hides
        // the bar and leaves the store's ratio at 100.
        wait(2250);
        View hangzhou = download(0);
        assertEquals("杭州市（当前城市）", text(hangzhou, R.id.tv_city));
        NumberProgressBar progress = hangzhou.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        wait(3000);
        assertEquals(View.GONE, download(0).findViewById(R.id.progress_bar).getVisibility());
        assertEquals(100, new MKOfflineMap().getUpdateInfo(179).ratio);
    }

    @Test
    public void downloadMenuPausesResumesUpdatesAndDeletesAfterAsking() {
        ShadowChoreographer.setPaused(true);
        // downloadTwoCities leaves both maps running, so row 0's button reads 暂停. After it is
        // pressed and 2000 ms pass, one map is held at 20 while the other has reached 60.
        downloadTwoCities();
        assertEquals("暂停", text(menu(0), R.id.btn_start));
        menu(0, R.id.btn_start);
        wait(2000);
        MKOfflineMap store = new MKOfflineMap();
        assertEquals(20, store.getUpdateInfo(131).ratio);
        assertEquals(60, store.getUpdateInfo(289).ratio);
        assertEquals("下载", text(menu(0), R.id.btn_start));
        // The same button now reads 下载 and resumes the download, which completes 4250 ms later.
        menu(0, R.id.btn_start);
        wait(4250);
        assertEquals(100, store.getUpdateInfo(131).ratio);

        // Setting update on the store's element makes the menu offer 更新. Pressing it restarts that
        // map, which is back at 20 after 1250 ms.
        store.getUpdateInfo(131).update = true;
        assertEquals("更新", text(menu(0), R.id.btn_start));
        menu(0, R.id.btn_start);
        wait(1250);
        assertEquals(20, store.getUpdateInfo(131).ratio);

        // Delete asks first. Cancel keeps both rows, while ok after the 上海市 message removes the
        // row and its store entry.
        menu(1, R.id.btn_delete);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        assertEquals(2, ((ListView) app.findViewById(R.id.list_download)).getAdapter().getCount());
        menu(1, R.id.btn_delete);
        assertEquals("确定删除上海市的离线地图？", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
        assertEquals(1, ((ListView) app.findViewById(R.id.list_download)).getAdapter().getCount());
        assertEquals(null, store.getUpdateInfo(289));
    }

    @Test
    public void allAtOnceButtons() {
        downloadTwoCities();
        // tv_stop_all pauses both maps, and tv_download_all brings both to 100. With one element
        // flagged as update, tv_update_all restarts only that one, which reaches 10 after 750 ms
        // while the other stays at 100.
        app.findViewById(R.id.tv_stop_all).performClick();
        wait(2000);
        MKOfflineMap store = new MKOfflineMap();
        assertEquals(20, store.getUpdateInfo(289).ratio);
        app.findViewById(R.id.tv_download_all).performClick();
        wait(4250);
        assertEquals(100, store.getUpdateInfo(131).ratio);
        assertEquals(100, store.getUpdateInfo(289).ratio);
        store.getUpdateInfo(289).update = true;
        app.findViewById(R.id.tv_update_all).performClick();
        wait(750);
        assertEquals(10, store.getUpdateInfo(289).ratio);
        assertEquals(100, store.getUpdateInfo(131).ratio);
    }

    @Test
    public void theStartResumesAnUnfinishedMapOnWifiWhenTheSwitchIsOn() {
        Platform.start();
        // A user is stored so that StartApp can log in. One city is started and given 1250 ms, the
        // Wi-Fi switch is turned on, and the screen is destroyed with the map unfinished.
        User user = Settings.getUser();
        user.setAccount("13800138000");
        user.setPassword("123456");
        Settings.setUser(user);
        ActivityController<OfflineMapApp> maps = Robolectric.buildActivity(OfflineMapApp.class).setup();
        app = maps.get();
        row((ListView) app.findViewById(R.id.list_city), 1).performClick();
        wait(1250);
        app.findViewById(R.id.rb_download).performClick();
        app.findViewById(R.id.cb_wifi).performClick();
        maps.pause().stop().destroy();

        MKOfflineMap store = new MKOfflineMap();
        // With no Wi-Fi network the launch leaves the map at 20. Once the shadow
        // ConnectivityManager reports a connected Wi-Fi network, the next launch resumes it to 100
        // within 4250 ms.
        start();
        wait(1000);
        assertEquals(20, store.getUpdateInfo(131).ratio);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        start();
        wait(4250);
        assertEquals(100, store.getUpdateInfo(131).ratio);
    }

    /** The launcher of the older generation, logging in by itself; returns once it has. */
    private static void start() {
        // getNextStartedActivity becomes non-null once StartApp has logged in and moved on, which
        // ends the wait.
        ShadowActivity start = shadowOf(Robolectric.buildActivity(StartApp.class).setup().get());
        Platform.await(() -> start.getNextStartedActivity() != null);
    }

    /** Opens the screen and searches 浙江: the one row is the province, with its cities folded. */
    private ListView province() {
        app = Robolectric.buildActivity(OfflineMapApp.class).setup().get();
        ((EditText) app.findViewById(R.id.layout_search)).setText("浙江");
        return app.findViewById(R.id.list_city);
    }

    @Test
    public void theArrowOfAProvinceFoundFirstStartsNoDownload() {
        // Row 0 of the search is the province. Clicking its img_status arrow must leave the store
        // with no elements, either null or an empty list.
        row(province(), 0).findViewById(R.id.img_status).performClick();
        ArrayList<MKOLUpdateElement> all = new MKOfflineMap().getAllUpdateInfo();
        assertTrue(all == null || all.isEmpty());
    }

    @Test
    public void aProvinceClosedWhileOpeningOnlyShrinks() throws InterruptedException {
        ListView cities = province();
        // populateItems makes the ListView create its children, so the province is an attached row
        // rather than one made by getView.
        shadowOf(cities).populateItems();
        View province = cities.getChildAt(0);
        View more = province.findViewById(R.id.layout_more);
        // The two clicks open and then close the province before any of its frames run.
        province.performClick();
        province.performClick();
        // Main-looper tasks run one at a time until layout_more is GONE, within five seconds of
        // wall time. When the looper is idle, the loop sleeps 5 ms and checks again.
        long end = System.currentTimeMillis() + 5000;
        // last starts at MAX_VALUE so that the first real height is accepted, and every later
        // height must not exceed the one before it.
        int last = Integer.MAX_VALUE;
        while (more.getVisibility() != View.GONE) {
            assertTrue(System.currentTimeMillis() < end);
            if (shadowOf(getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(getMainLooper()).runOneTask();
                int height = more.getLayoutParams().height;
                // The opening set the height 0 at once; from the closing's first frame on it only
                // shrinks.
                if (last == Integer.MAX_VALUE && height == 0) {
                    continue;
                }
                assertTrue("grew from " + last + " to " + height, height <= last);
                last = height;
            }
        }
    }
}
