/*
 * Lists the child cities of one offline-map region, each row showing a name, a formatted size and
 * a download-status icon. Tapping a row's download area starts that city's download. Download
 * state comes from DownloadView: its cities string holds each known city ID in angle brackets, and
 * getUpdateInfo gives the progress of a listed city. MapCityAdapter creates one of these for each
 * expandable parent row and refills the shared record list before calling notifyDataSetChanged.
 */
package com.calvilia.vehicle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.app.OfflineMapApp;
import com.calvilia.vehicle.utils.Tools;
import com.calvilia.vehicle.utils.ViewLoader;
import com.calvilia.vehicle.view.offlineMap.DownloadView;

import java.util.List;

/**
 * 子城市列表Adapter
 */
public class MapChildCityAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater layoutInflater;
    private List<MKOLSearchRecord> records;
    private DownloadView downloadView;
    /**
     * This holds the value last read from downloadView in getView and is shared by all rows. Click
     * handlers append to it, so it can run ahead of downloadView until the next getView reads it
     * again.
     */
    private String citiesString;

    public MapChildCityAdapter(List<MKOLSearchRecord> records, Context context, DownloadView downloadView) {
        mContext = context;
        this.records = records;
        layoutInflater = LayoutInflater.from(context);
        this.downloadView = downloadView;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = layoutInflater.inflate(R.layout.list_item_map_childcity, null);
        final ImageView image = (ImageView) ViewLoader.get(convertView, R.id.img_status);
        TextView name = (TextView) ViewLoader.get(convertView, R.id.tv_name);
        TextView size = (TextView) ViewLoader.get(convertView, R.id.tv_size);
        LinearLayout downloadLayout = (LinearLayout) ViewLoader.get(convertView, R.id.layout_download);

        final MKOLSearchRecord record = records.get(position);
        // OfflineMapApp.currentCity is dereferenced here, so it must be set before any row is
        // bound.
        if (OfflineMapApp.currentCity.equals(record.cityName))
            name.setText(record.cityName + "（当前城市）");
        else name.setText(record.cityName);
        size.setText(MapCityAdapter.formatDataSize(record.size));

        // 添加，刷新或者更新下载项列表
        citiesString = downloadView.getCitiesString();
        // IDs are wrapped in brackets so the substring test cannot mix up IDs: "<13>" does not
        // occur in "<131>".
        if (citiesString.contains("<" + record.cityID + ">")) {
            MKOLUpdateElement updateInfo = downloadView.getUpdateInfo(record.cityID);
            // Only a ratio of exactly 100 counts as finished; any other value, such as 40, shows
            // the downloading icon.
            if (updateInfo.ratio == 100) {  // 已下载
                image.setBackgroundResource(R.mipmap.offline_finish);
            } else {    // 正在下载
                image.setBackgroundResource(R.mipmap.offline_downloading);
            }
        } else {
            image.setBackgroundResource(R.mipmap.offline_download);
        }
        // A new listener is attached on each bind, replacing the one left from the row's earlier
        // record, so the closure refers to the current record.
        downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cityID = record.cityID;
                // The shared field is read at click time, so a city started from another row since
                // the last bind is also seen.
                if (!citiesString.contains("<" + cityID + ">")) {
                    // Only cities without children start a download; records with children return
                    // before the toast.
                    if (record.childCities == null) {
                        // 开始下载或继续下载
                        downloadView.getOffline().start(cityID);
                        downloadView.refreshList();
                        // The ID is appended locally so a second tap before the next bind does not
                        // start the same city again.
                        citiesString += "<" + cityID + ">";
                        image.setBackgroundResource(R.mipmap.offline_downloading);
                    } else {
                        return;
                    }
                    Toast.makeText(mContext
                            , mContext.getString(R.string.map_download_toast, record.cityName)
                            , Toast.LENGTH_SHORT).show();
                }
            }
        });
        return convertView;
    }
}
