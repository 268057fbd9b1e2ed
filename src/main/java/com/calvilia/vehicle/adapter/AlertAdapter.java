/*
 * Binds a list of Alert records to ListView rows. Each row shows the alert's name, device type,
 * formatted time and title, plus an icon chosen from its w_type. The adapter reads the list passed
 * to the constructor on every call, so callers change that list and then notify the adapter. Two
 * view types keep rows with w_type 8 or 9 in a separate recycling pool from all others, though
 * both use the same layout.
 */
package com.calvilia.vehicle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.Alert;
import com.calvilia.vehicle.utils.TimeFormatter;
import com.calvilia.vehicle.utils.ViewLoader;

import java.util.Date;
import java.util.List;

/**
 * 告警消息列表Adapter
 */
public class AlertAdapter extends BaseAdapter {

    /**
     * getCount, getItem and getView all index straight into this list, so a position past its end
     * throws.
     */
    private List<Alert> alerts;
    private LayoutInflater layoutInflater;

    public AlertAdapter(Context context, List<Alert> alerts) {
        this.alerts = alerts;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return alerts.size();
    }

    @Override
    public Object getItem(int position) {
        return alerts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever items are inserted or removed ahead
        // of a row.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // This must stay one more than the highest value getItemViewType returns, which is 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int w_type = alerts.get(position).w_type;
        // Any type other than 8 or 9 falls to view type 1; for example, w_type 3 gives 1 and
        // w_type 9 gives 0.
        int viewType = 1;
        switch (w_type) {
            case 8:
            case 9:
                viewType = 0;
                break;
        }
        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, which is safe because every field below is overwritten
        // on each call.
        if (convertView == null)
            convertView = layoutInflater.inflate(R.layout.list_item_alert, null);
        ImageView eventImage = (ImageView) ViewLoader.get(convertView, R.id.img_event);
        TextView nameView = (TextView) ViewLoader.get(convertView, R.id.tv_name);
        TextView terminalView = (TextView) ViewLoader.get(convertView, R.id.tv_terminal);
        TextView timeView = (TextView) ViewLoader.get(convertView, R.id.tv_time);
        TextView contentView = (TextView) ViewLoader.get(convertView, R.id.tv_content);

        Alert alert = alerts.get(position);
        nameView.setText(alert.name);
        eventImage.setBackgroundResource(getIconRes(alert.w_type));
        terminalView.setText(alert.dev_type);
        // timestamp is taken as seconds and multiplied by 1000L into milliseconds for Date, in
        // long arithmetic: 1 becomes 1000 ms.
        timeView.setText(TimeFormatter.formatYMDHMS(new Date(alert.timestamp * 1000L)));
        contentView.setText(alert.getTitle());
        return convertView;
    }

    /**
     * 根据告警类型选定图标
     * 1离线报警，2低电压告警，3断开告警，4紧急告警，5停车告警，6断电告警，8低电蓄电池告警，9停车超时告警，10超速告警，11发光二极管告警
     */
    private int getIconRes(int w_type) {
        // The offline icon is the default, so type 1 and any type not listed below, such as 7 or
        // 0, get it.
        int res = R.mipmap.alert_offline;
        switch (w_type) {
            case 2:    // 低电压
                res = R.mipmap.alert_low_power;
                break;
            case 3:    // 断开
                res = R.mipmap.alert_disconnect;
                break;
            case 4:    // 紧急
                res = R.mipmap.alert_urgency;
                break;
            case 5:    // 停车
                res = R.mipmap.alert_waiting;
                break;
            case 6:    // 断电
                res = R.mipmap.alert_power_off;
                break;
            case 8:
                res = R.mipmap.alert_low_power_accumulator;
                break;
            case 9:
                res = R.mipmap.alert_park_overtime;
                break;
            case 10:   // 超速
                res = R.mipmap.alert_overspeed;
                break;
            case 11:
                res = R.mipmap.alert_light;
                break;
        }
        return res;
    }
}
