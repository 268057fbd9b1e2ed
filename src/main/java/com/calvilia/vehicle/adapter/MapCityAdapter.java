/*
 * Shows the offline-map city list. A record with a positive size is a city row, and one with size
 * 0 or less is a section title. City rows without children show their size and download status,
 * and start a download when tapped. Rows with children show an arrow and, when tapped, expand an
 * ExpandableLayout holding a nested ListView driven by its own MapChildCityAdapter.
 * selectedPosition holds the one expanded row; each getView hides every other row and rebuilds
 * that one.
 */
package com.calvilia.vehicle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.utils.Tools;
import com.calvilia.vehicle.view.ExpandableLayout;
import com.calvilia.vehicle.view.offlineMap.DownloadView;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市列表Adapter
 */
public class MapCityAdapter extends BaseAdapter {
    /**
     * Set by callers. The next bind of a row whose expandable area is visible refreshes that row's
     * child adapter and clears the flag, so one set refreshes one row.
     */
    public boolean refreshChild;
    /**
     * Position of the expanded parent row, or -1 when none is expanded.
     */
    private int selectedPosition = -1;
    private Context mContext;
    private LayoutInflater layoutInflater;
    private List<MKOLSearchRecord> records;
    private DownloadView downloadView;
    /**
     * Cities string last read while binding a city without children. All rows share it, and the
     * click handlers test and extend it.
     */
    private String citiesString;

    public MapCityAdapter(List<MKOLSearchRecord> records, Context context, DownloadView downloadView) {
        mContext = context;
        this.records = records;
        this.downloadView = downloadView;
        layoutInflater = LayoutInflater.from(context);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MKOLSearchRecord record = records.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_item_map_city, null, true);
            // The holder is created once per inflated view. Each view owns its own child list and
            // MapChildCityAdapter, which are refilled rather than replaced when the view is reused
            // for another record.
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.size = (TextView) convertView.findViewById(R.id.tv_size);
            holder.image = (ImageView) convertView.findViewById(R.id.img_status);
            holder.layoutTitle = (LinearLayout) convertView.findViewById(R.id.layout_title);
            holder.layoutCity = (LinearLayout) convertView.findViewById(R.id.layout_city);
            holder.moreLayout = (ExpandableLayout) convertView.findViewById(R.id.layout_more);
            holder.listCity = (ListView) convertView.findViewById(R.id.list_city);
            holder.records = new ArrayList<MKOLSearchRecord>();
            holder.adapter = new MapChildCityAdapter(holder.records, mContext, downloadView);
            holder.listCity.setAdapter(holder.adapter);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        // Records with size 0 or less act as section headers: only the title is shown and the city
        // layout is hidden.
        if (record.size > 0) {      // 设置标题和城市信息
            holder.name.setText(record.cityName);
            holder.layoutCity.setVisibility(View.VISIBLE);
            holder.layoutTitle.setVisibility(View.GONE);
            if (record.childCities == null) {   // 无子城市的单个城市
                citiesString = downloadView.getCitiesString();   // 每次都要重新获取，从而准确显示已下载城市状态
                holder.size.setVisibility(View.VISIBLE);
                holder.size.setText(formatDataSize(record.size));
                // 添加，刷新或者更新下载项列表
                if (citiesString.contains("<" + record.cityID + ">")) {
                    MKOLUpdateElement updateInfo = downloadView.getUpdateInfo(record.cityID);
                    if (updateInfo.ratio == 100) {  // 已下载
                        holder.image.setBackgroundResource(R.mipmap.offline_finish);
                    } else {    // 正在下载
                        holder.image.setBackgroundResource(R.mipmap.offline_downloading);
                    }
                } else {
                    holder.image.setBackgroundResource(R.mipmap.offline_download);
                }
            } else {        // 含子城市的父分类
                // Parent categories show an arrow instead of a status icon; their click handlers
                // do nothing about downloads because childCities is not null.
                holder.size.setVisibility(View.GONE);
                holder.image.setBackgroundResource(R.mipmap.angle_down_gray);
            }
        } else {
            holder.title.setText(record.cityName);
            holder.layoutCity.setVisibility(View.GONE);
            holder.layoutTitle.setVisibility(View.VISIBLE);
        }
        // This fires only when this row's expandable area is visible. Rows where it is hidden
        // leave the flag set for a later bind.
        if (refreshChild && holder.moreLayout.getVisibility() == View.VISIBLE && holder.adapter != null) {
            holder.adapter.notifyDataSetChanged();
            refreshChild = false;
        }

        // 点击展开或收起子城市列表，或开始下载
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parent rows toggle their nested list; rows without children start a download.
                if (record.childCities != null) {
                    // 显示与隐藏更新下一级列表
                    if (holder.moreLayout.getVisibility() == View.VISIBLE) {
                        // selectedPosition is reset only when the collapse animation ends, so the
                        // row counts as expanded until then.
                        holder.moreLayout.setOnCollapseFinishListener(new ExpandableLayout.OnCollapseFinishListener() {
                            @Override
                            public void onCollapseFinish() {
                                selectedPosition = -1;
                            }
                        });
                        holder.moreLayout.collapse();
                    } else {
                        // The nested list is filled and measured before expanding because the
                        // ExpandableLayout is given the list's final height, which
                        // Tools.setListViewHeight writes into its layout params.
                        holder.records.clear();
                        holder.records.addAll(record.childCities);
                        holder.adapter.notifyDataSetChanged();
                        Tools.setListViewHeight(holder.listCity);
                        int height = holder.listCity.getLayoutParams().height;
                        holder.moreLayout.setLayoutHeight(height);
                        holder.moreLayout.expand();
                        selectedPosition = position;
                    }
                    // Rebinding every row makes the GONE/VISIBLE state set at the end of getView
                    // match the new selectedPosition.
                    notifyDataSetChanged();
                } else {
                    int cityID = record.cityID;
                    // citiesString is still null when no city without children has been bound yet;
                    // in that case the tap starts the download.
                    if (citiesString == null || !citiesString.contains("<" + cityID + ">")) {
                        if (record.childCities == null) {
                            // 开始下载或继续下载
                            downloadView.getOffline().start(cityID);
                            downloadView.refreshList();
                            // The ID is appended so another tap before the next rebind does not
                            // start the same city twice.
                            citiesString += "<" + cityID + ">";
                            Toast.makeText(mContext
                                    , mContext.getString(R.string.map_download_toast, record.cityName)
                                    , Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
        // 下载相关
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int cityID = record.cityID;
                // This is the same test as the row click, but this handler also switches the icon
                // to downloading at once.
                if (citiesString == null || !citiesString.contains("<" + cityID + ">")) {
                    if (record.childCities == null) {   // 父分类城市不设下载按钮

                        // 开始下载或继续下载
                        downloadView.getOffline().start(cityID);
                        downloadView.refreshList();
                        citiesString += "<" + cityID + ">";
                        holder.image.setBackgroundResource(R.mipmap.offline_downloading);
                    } else return;
                    Toast.makeText(mContext
                            , mContext.getString(R.string.map_download_toast, record.cityName)
                            , Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 控制父分类展开后更新下一级列表
        holder.moreLayout.setLayoutHeight(10);  // 刷新后初始隐藏
        // The expanded row's child list is rebuilt on each bind, because a recycled view may hold
        // another record's children. The adapter is set again so the nested list drops its old
        // rows.
        if (selectedPosition == position) {
            holder.records.clear();
            holder.records.addAll(record.childCities);
            holder.listCity.setAdapter(holder.adapter);
            Tools.setListViewHeight(holder.listCity);
            int height = holder.listCity.getLayoutParams().height;
            holder.moreLayout.setLayoutHeight(height);
            holder.moreLayout.setVisibility(View.VISIBLE);
        } else {
            // Every other row is hidden, including a recycled view that was expanded for a
            // different position.
            holder.moreLayout.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Formats a byte count. Below 1 MiB it prints whole kilobytes, truncated; otherwise it prints
     * megabytes to one decimal. For example, 1000 gives "0K", 524288 gives "512K" and 1572864
     * gives "1.5M". String.format uses the default locale, so the decimal separator may be a
     * comma.
     */
    public static String formatDataSize(int size) {
        String ret = "";
        if (size < (1024 * 1024)) {
            ret = String.format("%dK", size / 1024);
        } else {
            ret = String.format("%.1fM", size / (1024 * 1024.0));
        }
        return ret;
    }

    /**
     * Holds the row's child views plus its nested list data and adapter, and is stored as the row
     * view's tag.
     */
    class ViewHolder {
        private TextView title;
        private TextView name;
        private TextView size;
        private ImageView image;
        private LinearLayout layoutTitle;
        private LinearLayout layoutCity;
        private ExpandableLayout moreLayout;
        private ListView listCity;
        private List<MKOLSearchRecord> records;
        private MapChildCityAdapter adapter;
    }
}
