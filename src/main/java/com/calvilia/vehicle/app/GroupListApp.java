/*
 * Shows the motorcades of the user's group and keeps that list current. onCreate registers a
 * receiver for the map action and loads the list through GrouplistRequest with an empty motorcade
 * id. setData then parses "corp" into group, which also sets the title, and refills motorcades
 * from "groups". motorcades is the same list the adapter displays. Push broadcasts and a result
 * code of 2 from a launched screen trigger reloads. When the screen is started with the "none"
 * extra, back re-checks the group's car count instead of just closing.
 */
package com.calvilia.vehicle.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectItemClick;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.adapter.VehicleAdapter;
import com.calvilia.vehicle.dialog.ConfirmDialog;
import com.calvilia.vehicle.bean.Group;
import com.calvilia.vehicle.bean.Motorcade;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.GrouplistRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.utils.Windows;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@InjectContentView(layout = R.layout.app_group_list)
public class GroupListApp extends BaseApp {

    @InjectView(id = R.id.list_vehicle)
    private ListView listVehicle;

    @InjectView(id = R.id.edit_search)
    private EditText editSearch;

    @InjectView(id = R.id.layout_menu)
    private LinearLayout layoutMenu;

    /**
     * Filled by setData from the "corp" object. actionCreate, actionInfo and onReceive read it.
     */
    private Group group;

    /**
     * This list instance is handed to the adapter, so setData changes it in place and never
     * replaces it.
     */
    private List<Motorcade> motorcades;
    /**
     * Set only when the launch intent carries "none". It is passed on to each motorcade screen and
     * changes what back does.
     */
    private boolean noVehicle;

    private VehicleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(R.string.group_info);
        btnBack.setImageResource(R.drawable.btn_down);
        // This registration is paired with unregisterReceiver in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calvilia.vehicle.map.action");
        registerReceiver(receiver, filter);
        init();
        // The first load shows the progress dialog and sends an empty motorcade id.
        getData("", true);
    }

    private void init() {
        motorcades = new ArrayList<Motorcade>();
        adapter = new VehicleAdapter(motorcades, this);
        listVehicle.setAdapter(adapter);
        if (this.getIntent().hasExtra("none")) {
            noVehicle = true;
        }
        // The menu is made visible only for user type 1; for any other type it is left as the
        // layout defines it.
        if (Settings.getUserType() == 1)
            layoutMenu.setVisibility(View.VISIBLE);
    }

    @InjectClick(id = R.id.bt_add)
    public void actionCreate(View view) {
        // Needs `group`, which is set only once the first list response has been applied; until
        // then a tap does nothing.
        if (group == null) {
            return;
        }
        Windows.getInstance().goCreateMotorcadeApp(this, group.getId());
    }

    @InjectClick(id = R.id.bt_info)
    public void actionInfo(View view) {
        Windows.getInstance().goGroupInfoApp(this, group);
    }

    @InjectClick(id = R.id.btn_search)
    public void actionSearch(View view) {
        Windows.getInstance().goSearchApp(this);
    }

    @InjectItemClick(id = R.id.list_vehicle)
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // position indexes motorcades directly, because the adapter was built on the same list.
        Motorcade motorcade = motorcades.get(position);
        Windows.getInstance().goMotorcadeListApp(this, motorcade, noVehicle);
    }

    private void getData(String motorcadeId, boolean show) {
        HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(this) {
            @Override
            public void onSuccess(HttpResult result) {
                setData(result.getData());
            }
        };
        // True for loads the user started, false for silent refreshes triggered by pushes.
        callback.setShowProgressDialog(show);
        GrouplistRequest request = new GrouplistRequest(this);
        request.setMotorcadeId(motorcadeId);
        request.asyncExecute(callback);
    }

    private void setData(JsonObject jo) {
        Gson gson = new Gson();
        group = gson.fromJson(jo.get("corp"), Group.class);
        JsonArray array = jo.getAsJsonArray("groups");
        titleView.setText(group.getCname());

        // Clearing before refilling makes a reload replace the rows rather than append to them.
        // notifyDataSetChanged then redraws the shared list.
        motorcades.clear();
        for (int i = 0; i < array.size(); i++) {
            Motorcade motorcade = gson.fromJson(array.get(i), Motorcade.class);
            motorcades.add(motorcade);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onReceive(Intent intent) {
        if (intent.hasExtra("push_data")) {
            String data = intent.getStringExtra("push_data");
            try {
                JSONObject object = new JSONObject(data);
                String packetType = object.getString("packet_type");
                // An "S4" packet always reloads. Any other packet reloads only if the raw text
                // contains "pid":"<group id>" exactly. For example, with group id 12, the text
                // must contain "pid":"12" with no space after the colon.
                if ("S4".equals(packetType)) {
                    getData("", false);
                } else {
                    // Before the first response, group is null and non-S4 pushes are ignored.
                    if (group != null) {
                        if (data.contains("\"pid\":\"" + group.getId() + "\"")) {
                            getData("", false);
                        }
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON, or a missing "packet_type", ends up here and the push is
                // dropped.
                e.printStackTrace();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 2 from a launched screen triggers a reload, which shows the progress
        // dialog.
        if (resultCode == 2) {
            getData("", true);
        }
    }

    @Override
    public void onBackPressed() {
        // With noVehicle set, back does not close the screen. It fetches the group again: a car
        // count above zero opens the main screen, and otherwise a dialog offers OK or going to
        // login.
        if (noVehicle) {
            HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(this) {
                @Override
                public void onSuccess(HttpResult result) {
                    JsonObject jo = result.getData();
                    Gson gson = new Gson();
                    // This local group shadows the field, so the field and the title are not
                    // updated here.
                    Group group = gson.fromJson(jo.get("corp"), Group.class);
                    if (group.getCar_quantity() > 0) {
                        Windows.getInstance().goMainApp(GroupListApp.this);
                    } else {
                        new ConfirmDialog.Builder(GroupListApp.this).setMessage(R.string.vehicle_null_alert)
                                .setListener(onClickListener).setLeftButton(R.string.dialog_bt_ok)
                                .setRightButton(R.string.go_login).build().show();
                    }
                }
            };
            GrouplistRequest request = new GrouplistRequest(this);
            request.setMotorcadeId("");
            request.asyncExecute(callback);
        } else {
            // The closing animation is applied right after finish.
            finish();
            overridePendingTransition(R.anim.close_bottom_in, R.anim.close_bottom_out);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    final ConfirmDialog.OnClickListener onClickListener = new ConfirmDialog.OnClickListener() {
        @Override
        public void onClick(Dialog dialog, int which) {
            // On the positive button, only the stored password is blanked and the other user
            // fields are saved back. All activities are finished, then the login screen is opened.
            if (which == Dialog.BUTTON_POSITIVE) {
                User user = Settings.getUser();
                user.setPassword("");
                Settings.setUser(user);
                finishAllActivities();
                Windows.getInstance().goLoginApp(GroupListApp.this);
            }
        }
    };
}
