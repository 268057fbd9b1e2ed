/*
 * Shows the details of a Group passed in the intent: its name, creation date, number of motorcades
 * and number of vehicles. If the extra is missing, the labels keep their layout text.
 */
package com.calvilia.vehicle.app;

import android.os.Bundle;
import android.widget.TextView;

import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.Group;
import com.calvilia.vehicle.utils.TimeFormatter;

import java.util.Date;

/**
 * Function: 车队详情
 */

@InjectContentView(layout = R.layout.app_group_info)
 public class GroupInfoApp extends BaseApp {
    @InjectView(id = R.id.tv_name) private TextView tvName;
    @InjectView(id = R.id.tv_time) private TextView tvTime;
    @InjectView(id = R.id.tv_motorcade) private TextView tvMotorcade;
    @InjectView(id = R.id.tv_vehicle) private TextView tvVehicle;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.group_info);
        init();
    }

    private void init() {
        Group group = (Group) getIntent().getSerializableExtra("group");
        if (group != null) {
            tvName.setText(group.getCname());
            // The creation time is given straight to Date, so it is read as milliseconds;
            // AlertMapApp multiplies its timestamps by 1000 first.
            tvTime.setText(TimeFormatter.formatYMD(new Date(group.getCreate_time())));
            // String.valueOf shows a count as text instead of passing it to setText's resource-id
            // overload.
            tvMotorcade.setText(String.valueOf(group.getGroup_quantity()));
            tvVehicle.setText(String.valueOf(group.getCar_quantity()));
        }
    }
}
