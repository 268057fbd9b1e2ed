/*
 * Lists the groups (motorcades) of the user's company, for user type 1 only; other types get the
 * no-authority view and a disabled pull. Every load goes through getData, whose answer setData
 * turns into the company (title and info button target) and the motorcade list the adapter shows.
 * Tapping a row opens that motorcade's vehicle list, carrying the noVehicle flag. onReceive
 * reloads the list when a push message says the data changed.
 */
package com.calvilia.vehicle.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectItemClick;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.Windows;
import com.calvilia.vehicle.adapter.VehicleAdapter;
import com.calvilia.vehicle.bean.Group;
import com.calvilia.vehicle.bean.Motorcade;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.GrouplistRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@InjectContentView(layout = R.layout.fragment_vehicle_list)
public class VehicleListFragment extends BaseFragment {


    @InjectView(id = R.id.head_title)
    private TextView titleView;

    @InjectView(id = R.id.btn_info)
    private ImageView btnInfo;

    @InjectView(id = R.id.swipe_layout)
    private SwipeRefreshLayout swipeLayout;

    @InjectView(id = R.id.list_vehicle)
    private ListView listVehicle;

    /**
     * Null until the first answer arrives; actionInfo passes it on as is, and onReceive uses its
     * id to filter messages.
     */
    private Group group;
    private List<Motorcade> motorcades;
    private VehicleAdapter adapter;
    /**
     * Set once from the host activity's intent and passed on to every motorcade list opened from
     * here.
     */
    private boolean noVehicle;

    private int userType;

    SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            getData("", false);
        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    private void init() {
        // Created once here; setData clears and refills this same instance.
        motorcades = new ArrayList<>();
        adapter = new VehicleAdapter(motorcades, mainApp);
        listVehicle.setAdapter(adapter);

        // Only the presence of the "none" extra counts; its value is never read.
        if (mainApp.getIntent().hasExtra("none"))
            noVehicle = true;

        userType = Settings.getUserType();
        // The refresh listener below is attached for every user type, but the pull is enabled
        // only for user type 1, so no request is sent while the no-authority view is shown.
        if (userType == 1) {
            btnInfo.setVisibility(View.VISIBLE);
            // First load for this user type, without a progress dialog.
            getData("", false);
        }else {
            btnInfo.setVisibility(View.GONE);
            getView().findViewById(R.id.view_no_authority).setVisibility(View.VISIBLE);
        }
        swipeLayout.setColorSchemeResources(R.color.app_theme);
        // 设置手指在屏幕下拉多少距离会触发下拉刷新
        swipeLayout.setDistanceToTriggerSync(300);
        // 设定下拉圆圈的背景
        swipeLayout.setProgressBackgroundColorSchemeResource(R.color.white);
        swipeLayout.setOnRefreshListener(mRefreshListener);
        swipeLayout.setEnabled(userType == 1);
    }

    @InjectClick(id = R.id.btn_info)
    public void actionInfo(View view) {
        // If the first load has not finished yet, group is still null here.
        Windows.getInstance().goGroupInfoApp(mainApp, group);
    }

    @InjectClick(id = R.id.btn_search_vehicle)
    public void actionSearch(View view) {
        Windows.getInstance().goSearchApp(mainApp);
    }

    @InjectItemClick(id = R.id.list_vehicle)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes motorcades directly because the adapter was built on this same list, so
        // setData must refill it in place rather than replace it.
        Motorcade motorcade = motorcades.get(position);
        Windows.getInstance().goMotorcadeListApp(mainApp, motorcade, noVehicle);
    }


    /**
     * Every caller in this class passes an empty motorcade id and no progress dialog.
     */
    private void getData(String motorcadeId, boolean showDialog){

        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(mainApp) {
            @Override
            public void onSuccess(HttpResult result) {
                setData(result.getData());
            }

            @Override
            public void onEnd() {
                super.onEnd();
                // Hides the pull spinner once the request has ended.
                swipeLayout.setRefreshing(false);
            }
        };
        // Must be set before asyncExecute so the callback knows whether to show its dialog.
        callback.setShowProgressDialog(showDialog);

        GrouplistRequest request = new GrouplistRequest(mainApp);
        request.setMotorcadeId(motorcadeId);
        request.asyncExecute(callback);
    }

    private void setData(JsonObject data){
        Gson gson = new Gson();
        // The "corp" object becomes the company whose name titles the screen.
        group = gson.fromJson(data.get("corp"), Group.class);
        titleView.setText(group.getCname());
        motorcades.clear();
        // For example, a "groups" array of 3 objects leaves exactly 3 rows, with any earlier rows
        // dropped by the clear above.
        motorcades.addAll(gson.fromJson(data.get("groups"), new TypeToken<List<Motorcade>>(){}.getType()));
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the push payload as JSON: packet type "S4" always reloads, while any other type
     * reloads only when the text names this company as pid; messages without packet_type are
     * ignored and text that is not JSON is only logged.
     */
    public void onReceive(Intent intent) {
        String message = intent.getStringExtra("com.calvilia.vehicle.push_data");

        try {
            JSONObject jo = new JSONObject(message);
            if (jo.has("packet_type")) {
                if ("S4".equals(jo.getString("packet_type"))) {
                    getData("", false);
                } else {
                    if (null != group) {
                        // A plain text match: with group id 12 it looks for "pid":"12", so it hits
                        // only when pid is written as a quoted string with no space after the
                        // colon.
                        if (message.contains("\"pid\":\"" + group.getId() + "\"")) {
                            getData("", false);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
