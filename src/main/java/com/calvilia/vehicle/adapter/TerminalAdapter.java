/*
 * Binds each terminal of one vehicle to a list row showing its type name, serial number, work
 * status, activation date and battery level. The terminal list is read from the vehicle once in
 * the constructor and looked up by position in getView. Battery appears either as percentage text
 * or as an icon, and getView settles this in stages where later checks override earlier ones. The
 * status icon, and the battery icon except in the low-battery power-off case, come from four-entry
 * arrays indexed by getOnShowStatus.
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
import com.calvilia.vehicle.bean.Terminal;
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.utils.TimeFormatter;
import com.calvilia.vehicle.utils.ViewLoader;

import java.util.Date;
import java.util.List;

public class TerminalAdapter extends BaseAdapter {
    private List<Terminal> terminals;
    private LayoutInflater layoutInflater;
    /**
     * Indexed by getOnShowStatus, so that value must be 0 to 3; batteryIconRes uses the same
     * order.
     */
    private final int[] statusIconRes = {
            R.mipmap.terminal_offline, R.mipmap.terminal_online, 
            R.mipmap.terminal_waiting, R.mipmap.terminal_urgency
    }; 
    private final int[] batteryIconRes = {
            R.mipmap.power_charging_offline, R.mipmap.power_charging_online, 
            R.mipmap.power_charging_waiting, R.mipmap.power_charging_urgency
    }; 
    
    public TerminalAdapter(Context context, Vehicle vehicle) {
        this.terminals = vehicle.getTerminals();
        this.layoutInflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        return terminals.size();
    }

    @Override
    public Object getItem(int position) {
        return terminals.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means no recycled row is available; otherwise the previous row's
        // views are rebound with this terminal's data.
        if (convertView == null)
            convertView = layoutInflater.inflate(R.layout.list_item_terminal, null);
        
        ImageView img_status = ViewLoader.get(convertView, R.id.img_status);
        ImageView img_power = ViewLoader.get(convertView, R.id.img_power);
        TextView tv_name = ViewLoader.get(convertView, R.id.tv_name);
        TextView tv_percent = ViewLoader.get(convertView, R.id.tv_percent);
        TextView tv_sn = ViewLoader.get(convertView, R.id.tv_sn);
        TextView tv_describe = ViewLoader.get(convertView, R.id.tv_describe);
        TextView tv_time = ViewLoader.get(convertView, R.id.tv_time);
        
        Terminal terminal = terminals.get(position);
        tv_name.setText(terminal.getWholeType());
        tv_sn.setText("SN：" + terminal.getSn());
        // A login time of 0 is treated as the terminal never having logged in, so placeholder
        // texts replace the status, date and percentage.
        if (terminal.getLogin_time() == 0) {
            tv_describe.setText("设备未开机");
            tv_time.setText("-");
            tv_percent.setText("电量未知");
            tv_percent.setVisibility(View.VISIBLE);
            img_power.setVisibility(View.GONE);
        } else { 
            tv_describe.setText(terminal.getWorkStatus());
            // Activation time is multiplied by 1000L, so it is taken as seconds; for example 1
            // becomes 1000 ms, and the long literal makes the product long arithmetic.
            tv_time.setText("激活时间：" + TimeFormatter.formatYMD(new Date(terminal.getActivate_time() * 1000L)));
            tv_percent.setText(terminal.getPbat() + "%");
        }
        // 有充电时
        if (terminal.getChargeStatus() >= 1 && terminal.isZJ210()) {
            tv_percent.setVisibility(View.GONE);
            img_power.setVisibility(View.VISIBLE);
        } else {
            tv_percent.setVisibility(View.VISIBLE);
            img_power.setVisibility(View.GONE);
        }
        if (terminal.getLogin() == 0) { // 关机
            // A powered-off terminal that has logged in before and reports under 6 percent, for
            // example 5, gets the power-off icon; others get the status battery icon.
            if(terminal.getPbat() < 6 && terminal.getLogin_time() > 0) { // 关机,低电量
                img_power.setBackgroundResource(R.mipmap.power_off);
            } else {
                img_power.setBackgroundResource(batteryIconRes[terminal.getOnShowStatus()]);
            }
        } else {
            // When logged in, a ZJ211 shows the percentage text, undoing the charging choice
            // above.
            if (terminal.isZJ211()) {
                tv_percent.setVisibility(View.VISIBLE);
                img_power.setVisibility(View.GONE);
            } else {
                img_power.setBackgroundResource(batteryIconRes[terminal.getOnShowStatus()]);
            }
        }
        img_status.setBackgroundResource(statusIconRes[terminal.getOnShowStatus()]);
        return convertView;
    }
}
