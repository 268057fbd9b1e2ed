/*
 * Lists the terminals of a Vehicle passed as the serializable "vehicle" extra through a
 * TerminalAdapter. Tapping a row opens TerminalInfoApp for vehicle.getTerminals().get(position).
 * This only picks the right terminal while the adapter's rows follow the same order as that list.
 * Page start and end are reported to Umeng analytics.
 */
package com.calvilia.vehicle.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectItemClick;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.adapter.TerminalAdapter;
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.utils.Windows;
import com.umeng.analytics.MobclickAgent;

@InjectContentView(layout = R.layout.app_terminal_list)
public class TerminalListApp extends BaseApp {

    @InjectView(id = R.id.list_device)
    private ListView listDevice;

    private Vehicle vehicle;
    private TerminalAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.device_info);
        enableClose();
        init();
    }

    @Override
    public void onReceive(Intent intent) {
    }

    private void init() {
        vehicle = (Vehicle)getIntent().getExtras().getSerializable("vehicle");
        adapter = new TerminalAdapter(this, vehicle);
        listDevice.setAdapter(adapter);
    }

    @InjectItemClick(id = R.id.list_device)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes straight into the vehicle's terminal list.
        Windows.getInstance().goTerminalInfoApp(this, vehicle.getTerminals().get(position));
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
