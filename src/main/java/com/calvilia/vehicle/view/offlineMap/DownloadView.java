/*
 * Lists the offline maps that MKOfflineMap reports as local and lets the user start, pause, update
 * or delete them, one at a time or all at once. localMapList feeds the list adapter, and elements
 * indexes the same objects by cityID so progress reports passed to refreshList(MKOLUpdateElement)
 * can patch rows in place. Tapping a row stores it in element and opens a bottom popup whose
 * buttons act on that element through the shared clickListener; delete first goes through a
 * confirm dialog. After each action the no-argument refreshList reloads everything from the
 * offline map and clears the cached city-ID string.
 */
package com.calvilia.vehicle.view.offlineMap;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.adapter.MapCityAdapter;
import com.calvilia.vehicle.adapter.MapDownloadAdapter;
import com.calvilia.vehicle.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownloadView extends LinearLayout {

    private Context context;
    private MKOfflineMap offline;

    private View view, menuView;
    private ListView listDownload;
    private ArrayList<MKOLUpdateElement> localMapList;
    public MapDownloadAdapter adapter;
    /**
     * Maps cityID to the same element objects held in localMapList, so a change made through this
     * map shows up in the adapter.
     */
    private Map<Integer, MKOLUpdateElement> elements;
    /**
     * Lazily built by getCitiesString and set back to null on every full refresh.
     */
    private String citiesString;
    private TextView tvGuide;
    private CheckBox cbWiFi;
    private LinearLayout layoutWiFi;
    private LinearLayout layoutMenu;

    private PopupWindow popMenu;
    /**
     * The row last tapped; the popup buttons and the delete confirmation all act on it.
     */
    private MKOLUpdateElement element;
    private TextView tvName;
    private Button btnStart, btnCancel, btnDelete;
    /**
     * Decides whether the start button pauses the selected city or starts or updates it.
     */
    private boolean downloading;
    private MapCityAdapter mapCityAdapter;
    private TextView tvUpdateAll, tvDownloadAll, tvStopAll;

    public DownloadView(Context context, MKOfflineMap offline) {
        super(context);
        this.context = context;
        this.offline = offline;
        view = LayoutInflater.from(context).inflate(R.layout.view_map_download, this, true);
        init();
    }

    private void init() {
        listDownload = (ListView) view.findViewById(R.id.list_download);
        layoutWiFi = (LinearLayout) view.findViewById(R.id.layout_wifi);
        layoutMenu = (LinearLayout) view.findViewById(R.id.layout_menu);
        tvGuide = (TextView) view.findViewById(R.id.tv_guide);
        cbWiFi = (CheckBox) view.findViewById(R.id.cb_wifi);
        tvUpdateAll = (TextView) view.findViewById(R.id.tv_update_all);
        tvDownloadAll = (TextView) view.findViewById(R.id.tv_download_all);
        tvStopAll = (TextView) view.findViewById(R.id.tv_stop_all);

        // The checkbox mirrors the stored Wi-Fi download preference, and every toggle is written
        // straight back to Settings.
        cbWiFi.setChecked(Settings.getWiFiDownload());
        cbWiFi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Settings.setWiFiDownload(isChecked);
            }
        });
        // clickListener is an instance field initializer, which runs before the constructor body,
        // so it is already set when init attaches it here.
        tvUpdateAll.setOnClickListener(clickListener);
        tvDownloadAll.setOnClickListener(clickListener);
        tvStopAll.setOnClickListener(clickListener);
        elements = new HashMap<Integer, MKOLUpdateElement>();
        localMapList = new ArrayList<MKOLUpdateElement>();
        listDownload.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                element = localMapList.get(position);
                tvName.setText(element.cityName);
                // Status 1 or 2 marks the element as pausable, which switches the button to the
                // stop label.
                downloading = element.status == 1 || element.status == 2;
                // With a ratio of 100 the start button appears only when an update is flagged, and
                // then it triggers the update.
                if (element.ratio == 100) {
                    if (element.update) {
                        btnStart.setVisibility(VISIBLE);
                        btnStart.setText(R.string.map_update);
                    } else {
                        btnStart.setVisibility(GONE);
                    }
                } else {
                    btnStart.setVisibility(VISIBLE);
                    if (downloading) {
                        btnStart.setText(R.string.map_stop);
                    } else {
                        btnStart.setText(R.string.map_start);
                    }
                }
                // tvName, btnStart and popMenu come from initPop, which runs at the end of init,
                // before any tap can arrive.
                popMenu.showAtLocation(cbWiFi, Gravity.BOTTOM, 0, 0);
            }
        });
        adapter = new MapDownloadAdapter(context, localMapList, offline);
        listDownload.setAdapter(adapter);
        refreshList();
        initPop();
    }

    private void initPop() {
        menuView = LayoutInflater.from(context).inflate(R.layout.pop_download_menu, null);
        tvName = (TextView) menuView.findViewById(R.id.tv_name);
        btnStart = (Button) menuView.findViewById(R.id.btn_start);
        btnDelete = (Button) menuView.findViewById(R.id.btn_delete);
        btnCancel = (Button) menuView.findViewById(R.id.btn_cancel);
        btnStart.setOnClickListener(clickListener);
        btnDelete.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
        popMenu = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Alpha 0 makes this background fully transparent.
        ColorDrawable dw = new ColorDrawable(0x00FFFFFF);
        popMenu.setBackgroundDrawable(dw);
        popMenu.setAnimationStyle(R.style.Bottom2TopAnimation);
        popMenu.setFocusable(true);
        popMenu.setOutsideTouchable(true);
        popMenu.setAnimationStyle(R.style.mypopwindow_anim_style); // 设置动画
    }

    /**
     * Copies status, ratio and size onto the cached element with the same cityID; an unknown
     * cityID changes nothing, but the adapter is still notified.
     */
    public void refreshList(MKOLUpdateElement updateInfo) {
        MKOLUpdateElement e = elements.get(updateInfo.cityID);
        if (e != null) {
            e.status = updateInfo.status;
            e.ratio = updateInfo.ratio;
            e.size = updateInfo.size;
        }
        adapter.notifyDataSetChanged();
    }

    public void refreshList() {
        // Cleared and refilled in place because the adapter was built around this same list
        // object.
        localMapList.clear();
        if (offline != null && offline.getAllUpdateInfo() != null) {
            localMapList.addAll(offline.getAllUpdateInfo());
        }
        adapter.notifyDataSetChanged();

        // The index is rebuilt after the list so its entries point at the freshly loaded objects.
        elements.clear();
        for (MKOLUpdateElement e : localMapList) {
            elements.put(e.cityID, e);
        }
        // Clearing the cache forces getCitiesString to rebuild from the new list.
        citiesString = null;
        // With no local maps the Wi-Fi option and bulk menu are hidden and the guide text is shown
        // instead.
        if (localMapList.size() > 0) {
            layoutWiFi.setVisibility(VISIBLE);
            layoutMenu.setVisibility(VISIBLE);
            tvGuide.setVisibility(GONE);
        } else {
            layoutWiFi.setVisibility(GONE);
            layoutMenu.setVisibility(GONE);
            tvGuide.setVisibility(VISIBLE);
        }
    }

    /**
     * Concatenates every cityID in angle brackets, so cities 131 and 289 give "<131><289>"; an
     * empty list gives an empty string.
     */
    public String getCitiesString() {
        if (null == citiesString) {
            citiesString = "";
            for (MKOLUpdateElement e : localMapList) {
                citiesString += "<" + e.cityID + ">";
            }
        }
        return citiesString;
    }

    public MKOfflineMap getOffline() {
        return offline;
    }

    public void setMapCityAdapter(MapCityAdapter mapCityAdapter) {
        this.mapCityAdapter = mapCityAdapter;
    }

    public MKOLUpdateElement getUpdateInfo(int id) {
        return offline.getUpdateInfo(id);
    }

    View.OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_start: {
                    // Pauses when the selected element is in status 1 or 2; otherwise update is
                    // chosen over start when an update is flagged.
                    if (downloading) {
                        offline.pause(element.cityID);
                    } else {
                        if (element.update) {
                            offline.update(element.cityID);
                        } else {
                            offline.start(element.cityID);
                        }
                    }
                    // Reloads from the offline map so the rows show the new state before the popup
                    // closes.
                    refreshList();
                    popMenu.dismiss();
                    break;
                }
                case R.id.btn_cancel: {
                    popMenu.dismiss();
                    break;
                }
                case R.id.btn_delete: {
                    // Only opens the confirm dialog; the actual removal happens in listener when
                    // the positive button is pressed.
                    new ConfirmDialog.Builder(context)
                            .setMessage(context.getString(R.string.map_delete_alert, element.cityName))
                            .setListener(listener).build().show();
                    popMenu.dismiss();
                    break;
                }
                case R.id.tv_download_all: {
                    for (MKOLUpdateElement e : localMapList) {
                        // Starts every element whose ratio is not yet 100.
                        if (e.ratio != 100) {
                            offline.start(e.cityID);
                        }
                    }
                    refreshList();
                    break;
                }
                case R.id.tv_update_all: {
                    for (MKOLUpdateElement e : localMapList) {
                        if (e.update) {
                            offline.update(e.cityID);
                        }
                    }
                    refreshList();
                    break;
                }
                case R.id.tv_stop_all: {
                    for (MKOLUpdateElement e : localMapList) {
                        // Pauses only elements in status 1 or 2, so the others are left as they
                        // are.
                        if (e.status == 1 || e.status == 2) {
                            offline.pause(e.cityID);
                        }
                    }
                    refreshList();
                    break;
                }
            }
        }
    };

    private ConfirmDialog.OnClickListener listener = new ConfirmDialog.OnClickListener() {

        @Override
        public void onClick(Dialog dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    // Removes the selected city's data, then reloads this list so the row
                    // disappears.
                    offline.remove(element.cityID);
                    refreshList();
                    if (mapCityAdapter != null) {
                        // refreshChild is set before notifying, so the city list adapter that
                        // CityView last registered redraws.
                        mapCityAdapter.refreshChild = true;
                        mapCityAdapter.notifyDataSetChanged();
                    }
                    // The Handler is bound to the calling thread's looper, and the 10 ms delay
                    // schedules a redraw of the list after the current message has been handled.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            listDownload.invalidate();
                        }
                    }, 10);
                    break;
                }
            }
        }
    };
}
