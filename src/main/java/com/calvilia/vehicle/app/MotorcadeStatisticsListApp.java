/*
 * Shows a drill-down list of groups and vehicles for one statistics category, which is picked by
 * the launching intent's "type" extra. init maps that extra to a numeric type and asks for the top
 * level. getData sends the request asynchronously. setData turns the response's "groups" and
 * "cars" arrays into a MotorcadePage, links it to the page shown before, and setView refills the
 * list behind the adapter. Tapping a group loads it as a new level, and back walks up the parent
 * chain, popping titles from guides in step with pages.
 */
package com.calvilia.vehicle.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectItemClick;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.Constants;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Windows;
import com.calvilia.vehicle.adapter.VehicleAdapter;
import com.calvilia.vehicle.bean.BaseVehicle;
import com.calvilia.vehicle.bean.Motorcade;
import com.calvilia.vehicle.bean.MotorcadePage;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.GetStatisticsMotorcadeRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@InjectContentView(layout = R.layout.app_motorcade_list)
public class MotorcadeStatisticsListApp extends BaseApp {
    @InjectView(id = R.id.list_vehicle)
    private ListView listVehicle;
    private VehicleAdapter adapter;
    private String name;
    private String id;
    /**
     * Level now on screen; earlier levels are reached through its parent chain.
     */
    private MotorcadePage page;
    /**
     * Title stack with one entry per loaded level: setData pushes and onBackPressed pops, so its
     * top always belongs to page.
     */
    private List<String> guides;
    private BaseVehicle baseVehicle;
    /**
     * Backing list given to the adapter; it is cleared and refilled in place so the adapter keeps
     * the same reference.
     */
    private List<BaseVehicle> mMotorcades;
    /**
     * Statistics category code, sent with every request, including drill-downs into groups.
     */
    private int mStatisticsType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        findViewById(R.id.btn_time).setVisibility(View.INVISIBLE);

        findViewById(R.id.layout_search).setVisibility(View.GONE);

        mMotorcades = new ArrayList<>();

        adapter = new VehicleAdapter(mMotorcades, this);
        listVehicle.setAdapter(adapter);

        guides = new ArrayList<>();

        String type = getIntent().getStringExtra("type");
        // The four known labels map to codes 1 to 4, and any other label gives 0; the label is
        // also used as the title and as the top level's name.
        switch (type) {
            case "低电状态":
                mStatisticsType = 2;
                break;

            case "离线设备":
                mStatisticsType = 1;
                break;

            case "设备拔出":
                mStatisticsType = 3;
                break;

            case "紧急模式":
                mStatisticsType = 4;
                break;

            default:
                mStatisticsType = 0;
                break;
        }

        // An empty group id asks for the top level of the chosen category.
        id = "";
        name = type;

        titleView.setText(name);

        getData(id, name);

    }

    @InjectItemClick(id = R.id.list_vehicle)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        baseVehicle = mMotorcades.get(position);
        // Status 0 marks a group entry, whose id is fetched as the next level with the same
        // statistics type; any other entry is looked up by id in the current page's vehicle map.
        if (baseVehicle.getVehicleStatus() == 0) {
            getData(baseVehicle.getId(), baseVehicle.getName());
        } else {
            if (User.hasShowTerminalAuthority) {
                Windows.getInstance().goVehicleInfoApp(this, page.getVehicles().get(baseVehicle.getId()));
            } else {
                // Without terminal authority the vehicle goes out in a broadcast for the map
                // screen to show, and the vehicle list is closed.
                Intent intent = new Intent("com.calvilia.vehicle.map_common");
                intent.putExtra("com.calvilia.vehicle.map_action", Constants.MAP_ACTION_SHOW);
                Vehicle vehicle = page.getVehicles().get(baseVehicle.getId());
                intent.putExtra("vehicle_e", vehicle);
                intent.putExtra("vehicle_id", vehicle.getId());
                sendBroadcast(intent);
                closeVehicleList();
            }
        }
    }

    @InjectClick(id = R.id.btn_back)
    public void actionExit(View view) {
        finish();
    }

    /**
     * id and name are captured for the callback to label the new page; since replies arrive later,
     * levels are stacked in the order responses come back.
     */
    private void getData(final String id, final String name) {
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(MotorcadeStatisticsListApp.this) {
            @Override
            public void onSuccess(HttpResult result) {
                setData(result.getData(), id, name);
            }
        };
        GetStatisticsMotorcadeRequest request = new GetStatisticsMotorcadeRequest(MotorcadeStatisticsListApp.this);
        request.setType(mStatisticsType);
        request.setGid(id);
        request.asyncExecute(callback);
    }

    @SuppressWarnings("Duplicates")
    private void setData(JsonObject jsonObject, String id, String name) {
        // This local page shadows the field, so this.page still holds the previous level until the
        // end of the method.
        MotorcadePage page = new MotorcadePage();
        page.setId(id);
        page.setName(name);

        Map<String, Motorcade> motorcades = page.getMotorcades();
        JsonArray groups = jsonObject.getAsJsonArray("groups");
        Gson gson = new Gson();
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                Motorcade motorcade = gson.fromJson(groups.get(i), Motorcade.class);
                // Entries are keyed by id, so a later entry with the same id replaces an earlier
                // one.
                motorcades.put(motorcade.getId(), motorcade);
            }
        }
        Map<String, Vehicle> vehicles = page.getVehicles();
        JsonArray cars = jsonObject.getAsJsonArray("cars");
        if (cars != null) {
            for (int i = 0; i < cars.size(); i++) {
                Vehicle vehicle = gson.fromJson(cars.get(i), Vehicle.class);
                vehicles.put(vehicle.getId(), vehicle);
            }
        }
        // The title is pushed at the same time the page is linked, keeping guides and the parent
        // chain the same length.
        guides.add(name);
        // Only the first page loaded has no parent, so back from it finishes the activity.
        if (this.page != null) {
            page.setParent(this.page);
        }
        this.page = page;
        setView(page);
    }

    private void setView(MotorcadePage page) {
        mMotorcades.clear();
        mMotorcades.addAll(page.getList());
        adapter.notifyDataSetChanged();
        titleView.setText(guides.get(guides.size() - 1));
    }

    @Override
    public void onBackPressed() {
        // page is still null when back is pressed before the first response arrives.
        if (page == null) {
            this.finish();
        } else {
            if (page.hasParent()) {
                page = page.getParent();
                // The title is popped together with the page so the title shown matches the level
                // shown.
                guides.remove(guides.size() - 1);
                setView(page);
            } else {
                this.finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
