/*
 * Shows a searchable list of offline-map cities drawn from the MKOfflineMap instance and passes
 * each list adapter to the DownloadView. The constructor inflates the layout into this view,
 * builds the sectioned default list, then attaches a text watcher. Every edit runs a city search
 * and swaps in a fresh adapter, and an empty query brings back the default list.
 */
package com.calvilia.vehicle.view.offlineMap;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.adapter.MapCityAdapter;
import com.calvilia.vehicle.app.OfflineMapApp;

import java.util.ArrayList;
import java.util.List;

public class CityView extends LinearLayout {

    private Context context;
    private MKOfflineMap mOffline;
    private DownloadView downloadView;

    private View view;
    private EditText editSearch;
    private ListView listCity;
    private ArrayList<MKOLSearchRecord> records;
    /**
     * Reassigned on each setListView call, so it refers to whichever adapter is currently shown.
     */
    public MapCityAdapter adapter;

    public CityView(Context context, MKOfflineMap mOffline, DownloadView downloadView) {
        super(context);
        this.context = context;
        this.mOffline = mOffline;
        this.downloadView = downloadView;
        // With attachToRoot true, inflate returns this view itself, so view and this are the same
        // object.
        view = LayoutInflater.from(context).inflate(R.layout.view_map_cities, this, true);
        init();
    }

    private void init() {
        editSearch = (EditText) view.findViewById(R.id.layout_search);
        listCity = (ListView) view.findViewById(R.id.list_city);
        records = new ArrayList<MKOLSearchRecord>();
        buildCityData();
        setListView(records);

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                onSearch();
            }
        });
    }

    /**
     * Fills records with up to three sections, each led by a header record that carries only a
     * cityName label; a section is added only when its source list is non-null and non-empty. For
     * example 1 current-city match, 10 hot cities and 34 offline cities give 48 entries, three of
     * them headers.
     */
    private void buildCityData() {
        records.clear();
        ArrayList<MKOLSearchRecord> searches = mOffline.searchCity(OfflineMapApp.currentCity);
        if (null != searches && searches.size() > 0) {
            MKOLSearchRecord record = new MKOLSearchRecord();
            record.cityName = "当前城市";
            records.add(record);
            records.addAll(searches);
        }
        ArrayList<MKOLSearchRecord> hotCities = mOffline.getHotCityList();
        if (null != hotCities && hotCities.size() > 0) {
            MKOLSearchRecord record = new MKOLSearchRecord();
            record.cityName = "热门城市";
            records.add(record);
            records.addAll(hotCities);
        }
        ArrayList<MKOLSearchRecord> offlineCities = mOffline.getOfflineCityList();
        if (null != offlineCities && offlineCities.size() > 0) {
            MKOLSearchRecord record = new MKOLSearchRecord();
            record.cityName = "全国";
            records.add(record);
            records.addAll(offlineCities);
        }
    }

    private void setListView(List<MKOLSearchRecord> records) {
        adapter = new MapCityAdapter(records, context, downloadView);
        listCity.setAdapter(adapter);
        // Registering each new adapter lets a delete in DownloadView refresh this list.
        downloadView.setMapCityAdapter(adapter);
    }

    private void onSearch() {
        // Trimming makes a whitespace-only query count as empty, which restores the default list.
        String name = editSearch.getText().toString().trim();
        if (name.length() > 0) {
            ArrayList<MKOLSearchRecord> searches = mOffline.searchCity(name);
            // A null search result becomes an empty list, so the list shows no rows.
            if (null == searches) {
                searches = new ArrayList<MKOLSearchRecord>();
            }
            setListView(searches);
        } else {
            setListView(records);
        }
    }

    public void refreshList() {
        // Rebuilds records in place and notifies the current adapter without creating a new one.
        buildCityData();
        adapter.notifyDataSetChanged();
    }
}
