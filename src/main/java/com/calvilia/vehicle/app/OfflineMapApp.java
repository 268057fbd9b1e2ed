/*
 * On create it builds one MKOfflineMap and registers its listener. It then creates DownloadView,
 * followed by CityView, which is handed the DownloadView. Both views are stacked in one frame, and
 * the city tab is shown. The two radio handlers switch which view is visible, and showing
 * downloads refreshes that list first. onDestroy releases the offline map before the activity's
 * own teardown.
 */
package com.calvilia.vehicle.app;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.view.offlineMap.CityView;
import com.calvilia.vehicle.view.offlineMap.DownloadView;

/**
 * Offline maps: the city list (CityView) and the downloaded cities (DownloadView) on two tabs,
 * both on one MKOfflineMap whose progress reports refresh the download list.
 */
@InjectContentView(layout = R.layout.app_offline_map)
public class OfflineMapApp extends BaseApp {

    /** The city the user is in; the lists mark it. Never null. */
    public static String currentCity = "";

    @InjectView(id = R.id.layout_offline_content)
    private FrameLayout layoutContent;

    private MKOfflineMap offline;
    private CityView cityView;
    private DownloadView downloadView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.title_offline_map);
        // Read again each time the screen is created, so the static value follows the stored
        // setting.
        currentCity = Settings.getCurrentCity();
        offline = new MKOfflineMap();
        // Only TYPE_DOWNLOAD_UPDATE reports are handled. For those, state is passed to
        // getUpdateInfo as the key, and the returned element, when not null, updates its row in
        // the download list.
        offline.init(new MKOfflineMapListener() {
            @Override
            public void onGetOfflineMapState(int type, int state) {
                if (type == MKOfflineMap.TYPE_DOWNLOAD_UPDATE) {
                    MKOLUpdateElement element = offline.getUpdateInfo(state);
                    if (element != null) {
                        downloadView.refreshList(element);
                    }
                }
            }
        });
        // DownloadView is built first because CityView is given it and works on the download list.
        downloadView = new DownloadView(this, offline);
        cityView = new CityView(this, offline, downloadView);
        layoutContent.addView(cityView);
        layoutContent.addView(downloadView);
        // The view argument is unused by the handler, so null is passed to open on the city tab.
        showCities(null);
    }

    @InjectClick(id = R.id.rb_city)
    public void showCities(View v) {
        cityView.setVisibility(View.VISIBLE);
        downloadView.setVisibility(View.GONE);
    }

    @InjectClick(id = R.id.rb_download)
    public void showDownloads(View v) {
        downloadView.refreshList();
        downloadView.setVisibility(View.VISIBLE);
        cityView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Releases the offline map; offline must not be used after this.
        offline.destroy();
        super.onDestroy();
    }
}
