/*
 * Runs the app's main screen: a Baidu map view above a five-tab footer that switches between
 * realtime, track, statistics, vehicle list and more fragments. All five fragments sit in one
 * container, and only one is visible at a time through hide and show. Tab changes go from the
 * footer's listener into onTabClicked, which also reports page start and end to StatService. A
 * receiver registered in onCreate and removed in onDestroy routes alert, alert-clear and map
 * broadcasts to the fragments and to badge counts on the footer. The map view gets its resume,
 * pause and destroy calls here, and its zoom level is saved on destroy.
 */
package com.calvilia.vehicle.app;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mobstat.StatService;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.app.fragment.MoreFragment;
import com.calvilia.vehicle.app.fragment.RealtimeFragment;
import com.calvilia.vehicle.app.fragment.StatisticsFragment;
import com.calvilia.vehicle.app.fragment.TrackFragment;
import com.calvilia.vehicle.app.fragment.VehicleListFragment;
import com.calvilia.vehicle.bean.Alert;
import com.calvilia.vehicle.utils.Tools;
import com.calvilia.vehicle.view.CustomRadioGroup;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@InjectContentView(layout = R.layout.app_main)
public class MainApp extends BaseApp {

    @InjectView(id = R.id.mapview)
    private MapView mMapView;
    @InjectView(id = R.id.main_footer)
    private CustomRadioGroup footer;

    private BaiduMap mBaiduMap;
    private String[] itemText;

    /**
     * Indexed by footer tab position: 0 realtime, 1 track, 2 statistics, 3 vehicle list, 4 more.
     * This order differs from the order of the named fields below.
     */
    private Fragment[] fragments;
    private RealtimeFragment realtimeFragment;
    private StatisticsFragment statisticsFragment;
    private TrackFragment trackFragment;
    private VehicleListFragment vehicleListFragment;
    private MoreFragment moreFragment;
    /**
     * Index into fragments of the tab now shown. It starts at 0, which matches the realtime
     * fragment that init shows first.
     */
    private int currentTabIndex;
    /**
     * True during the two seconds after a first back press; a second press inside that window
     * exits.
     */
    private Boolean isExit = false;
    /**
     * Bottom edge of the footer within its parent, refreshed on each window focus change; it is 0
     * until the first one.
     */
    public int mScreenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calvilia.vehicle.map_common");
        filter.addAction("com.calvilia.vehicle.action_alert");
        filter.addAction("com.calvilia.vehicle.action_clear_alert");
        // Registered not exported, so only this app's broadcasts reach mReceiver; onDestroy
        // unregisters it.
        registerReceiver(mReceiver, filter, RECEIVER_NOT_EXPORTED);

        init();
    }

    /**
     * Sets up the map first, then the footer tabs, then the fragments. Once a tab has been tapped,
     * onTabClicked indexes fragments, so the array must be filled before then.
     */
    private void init() {
        Tools.checkAndRequestForPermissions(this, Manifest.permission.READ_PHONE_STATE);
        StatService.start(this);
        StatService.setDebugOn(false);
        StatService.setOn(this, 1);

        mMapView.showZoomControls(false);
        mMapView.showScaleControl(true);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.getUiSettings().setOverlookingGesturesEnabled(false);
        mBaiduMap.getUiSettings().setRotateGesturesEnabled(false);

        // Icons pair by position with the tab_text string array. The loop indexes imageTabs by
        // that array's length, so it must hold no more than five entries.
        int[] imageTabs = new int[] {
                R.drawable.tab_realtime,
                R.drawable.tab_replay,
                R.drawable.tab_statistics,
                R.drawable.tab_vehicle_list,
                R.drawable.tab_more
        };
        itemText = getResources().getStringArray(R.array.tab_text);
        footer = (CustomRadioGroup) findViewById(R.id.main_footer);
        for (int i = 0; i < itemText.length; i++) {
            footer.addItem(imageTabs[i], itemText[i]);
        }
        // 设置选中监听
        footer.setOnItemChangedListener(new CustomRadioGroup.OnItemChangedListener() {

            @Override
            public void onItemChanged() {
                onTabClicked(footer.getCheckedIndex());
            }

        });
        // currentTabIndex is already 0. If this call fires the listener, onTabClicked(0) only
        // reassigns 0 and never reads fragments, which is still null here.
        footer.setCheckedIndex(0);

        footer.getViewTreeObserver();

        // An activity restored from saved state gets back the five fragments, in the order they
        // are added below, and reuses them instead of adding five more.
        List<Fragment> added = getSupportFragmentManager().getFragments();
        realtimeFragment = added.isEmpty() ? new RealtimeFragment() : (RealtimeFragment) added.get(0);
        statisticsFragment = added.isEmpty() ? new StatisticsFragment() : (StatisticsFragment) added.get(2);
        trackFragment = added.isEmpty() ? new TrackFragment() : (TrackFragment) added.get(1);
        vehicleListFragment = added.isEmpty() ? new VehicleListFragment() : (VehicleListFragment) added.get(3);
        moreFragment = added.isEmpty() ? new MoreFragment() : (MoreFragment) added.get(4);
        // Reorders the five into tab order, so fragments[i] is the page for footer item i.
        fragments = new Fragment[] { realtimeFragment, trackFragment,
                statisticsFragment, vehicleListFragment, moreFragment };
        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        if (added.isEmpty()) {
            trx.add(R.id.fragment_container, realtimeFragment)
                    .add(R.id.fragment_container, trackFragment)
                    .add(R.id.fragment_container, statisticsFragment)
                    .add(R.id.fragment_container, vehicleListFragment)
                    .add(R.id.fragment_container, moreFragment);
        }
        // Runs on both fresh and restored starts, so the realtime fragment is the one shown after
        // init either way. commitAllowingStateLoss lets the commit proceed even after state has
        // been saved.
        trx.hide(trackFragment)
                .hide(statisticsFragment).hide(vehicleListFragment)
                .hide(moreFragment).show(realtimeFragment)
                .commitAllowingStateLoss();
        // The name must equal RealtimeFragment's simple class name, so that onTabClicked's
        // onPageEnd closes this same page.
        StatService.onPageStart(this, "RealtimeFragment");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Views have no position until layout, so reading this in onCreate would give 0.
        mScreenHeight = footer.getBottom();
    }

    public void setScalePosition(Point point) {
        mMapView.setScaleControlPosition(point);
    }

    /**
     * Example: on tab 0, tapping tab 1 ends the RealtimeFragment page, hides realtime and shows
     * track, adding it first if needed. It then copies the realtime fragment's vehicle into the
     * track fragment and starts the TrackFragment page. Tapping the tab already shown changes
     * nothing.
     */
    public void onTabClicked(int index) {
        if (currentTabIndex != index) {
            String name = fragments[index].getClass().getSimpleName();
            StatService.onPageEnd(this, fragments[currentTabIndex].getClass().getSimpleName());
            FragmentTransaction trx = getSupportFragmentManager()
                    .beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            if (!fragments[index].isAdded()) {
                trx.add(R.id.fragment_container, fragments[index]);
            }
            trx.show(fragments[index]).commitAllowingStateLoss();
            if (index == 1) {
                trackFragment.setVehicle(realtimeFragment.getVehicle());//update current vehicle.
            }
            StatService.onPageStart(this, name);
        }
        currentTabIndex = index;
    }

    public MapView getMapView() {
        return mMapView;
    }

    @Override
    public void onResume() {
        // The map view needs the activity's resume and pause forwarded to it, and each one is
        // paired with a MobclickAgent page call.
        mMapView.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName()); // 统计页面
        super.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the fragment of the visible tab gets the result. A fragment that started an
        // activity must still be on screen when the result comes back.
        Fragment fragment = fragments[currentTabIndex];
        fragment.onActivityResult(requestCode, resultCode, data);// 调用fragment的改方法
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores auto-repeats from a held back key, so holding the key cannot
        // count as the second press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isExit == false) {
                isExit = true;
                Toast.makeText(MainApp.this, R.string.exit_alert,
                        Toast.LENGTH_SHORT).show();
                // A one-shot timer resets isExit after 2000 ms, which closes the window for a
                // second press.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    public void run() {
                        isExit = false; // 取消退出
                        // Ends the timer's thread once its one task has run.
                        timer.cancel();
                    }
                }, 2000);
            } else {
                // Calling System.exit after finish ends the whole process, not just this activity.
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Footer item 1 is the track tab, so the badge sits on the tab whose fragment just
            // received the alert; a clear_alert broadcast sets the badge back to 0.
            if (intent.getAction().equals("com.calvilia.vehicle.action_alert")) {
                Alert alert = (Alert) intent.getSerializableExtra("alert_e");
                trackFragment.addAlert(alert);
                footer.setItemNewsCount(1, 1);
            } else if (intent.getAction().equals("com.calvilia.vehicle.action_clear_alert")) {
                footer.setItemNewsCount(1, 0);
            } else if (intent.getAction().equals("com.calvilia.vehicle.map_common")) {
				// A map_action extra switches the footer to tab 0 so the realtime map is visible.
				// MotorcadeListApp sends such a broadcast when a car is picked without terminal
				// authority.
				if (intent.hasExtra("com.calvilia.vehicle.map_action")) {
					footer.setCheckedIndex(0);
				}
                if (intent.hasExtra("com.calvilia.vehicle.push_data")) {
                    vehicleListFragment.onReceive(intent);
                }
                // The realtime fragment gets every map_common broadcast, with or without push
                // data.
                realtimeFragment.onReceive(intent);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        // The zoom is read before mMapView.onDestroy tears the map down, then kept in Settings.
        Settings.setZoomLevel(mBaiduMap.getMapStatus().zoom);
        mMapView.onDestroy();
    }

}
