/*
 * Lists locally known offline maps from MKOLUpdateElement entries, showing each city's name, a
 * status icon, a progress bar while partly downloaded, and the size. The icon is chosen first by
 * ratio, where 100 means complete and the update flag picks the update icon. Below 100 the icon
 * depends on status. The adapter only reads the list it was given, which its owner refreshes
 * before notifying.
 */
package com.calvilia.vehicle.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.app.OfflineMapApp;
import com.calvilia.vehicle.utils.Tools;
import com.calvilia.vehicle.utils.ViewLoader;
import com.calvilia.vehicle.view.NumberProgressBar;

import java.util.ArrayList;

public class MapDownloadAdapter extends BaseAdapter {

    /**
     * The list is held by reference; the owner updates the entries and notifies the adapter to
     * show new progress.
     */
    private ArrayList<MKOLUpdateElement> localMapList;

    private LayoutInflater layoutInflater;

    public MapDownloadAdapter(Context context, ArrayList<MKOLUpdateElement> localMapList, MKOfflineMap mOffline) {
        this.localMapList = localMapList;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return localMapList.size();
    }

    @Override
    public Object getItem(int position) {
        return localMapList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null)
            convertView = layoutInflater.inflate(R.layout.list_item_map_download, null);
        final ImageView statusImage = (ImageView) ViewLoader.get(convertView, R.id.img_status);
        TextView cityView = (TextView) ViewLoader.get(convertView, R.id.tv_city);
        TextView sizeView = (TextView) ViewLoader.get(convertView, R.id.tv_size);
        final NumberProgressBar progressBar = (NumberProgressBar) ViewLoader.get(convertView, R.id.progress_bar);
        MKOLUpdateElement updateElement = localMapList.get(position);
        // OfflineMapApp.currentCity is dereferenced here, so it must be set before binding.
        if (OfflineMapApp.currentCity.equals(updateElement.cityName))
            cityView.setText(updateElement.cityName + "（当前城市）");
        else cityView.setText(updateElement.cityName);

        // Below 100%, status 1 or 2 shows the downloading icon and any other status the paused
        // icon.
        final int status = updateElement.status;
        // ratio is compared with 100 and passed unchanged to the progress bar.
        final int ratio = updateElement.ratio;
        // 状态图标设置
        if (ratio == 100) {
            if (updateElement.update) statusImage.setBackgroundResource(R.mipmap.offline_update);
            else statusImage.setBackgroundResource(R.mipmap.offline_finish);
        } else {    // 状态显示
            if (status == 1 || status == 2) {
                statusImage.setBackgroundResource(R.mipmap.offline_downloading);
            } else {
                statusImage.setBackgroundResource(R.mipmap.offline_pause);
            }
        }

        // 进度显示与隐藏
        if (ratio > 0 && ratio < 100) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(ratio);
        } else if (status == 1 && ratio == 100) {
            statusImage.setBackgroundResource(R.mipmap.offline_finish);
            progressBar.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    parent.invalidate();
                }
            }, 10);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        // The size text is shown only when the size is positive.
        if (updateElement.size > 0) {
            sizeView.setText(MapCityAdapter.formatDataSize(updateElement.size));
        } else {
            // The text is cleared because a recycled row may still show another city's size.
            sizeView.setText("");
        }

        return convertView;
    }
}
