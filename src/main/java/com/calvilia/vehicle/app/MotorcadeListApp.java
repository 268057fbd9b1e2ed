/*
 * Browses a tree of motorcades one level at a time. Each level is fetched with a GrouplistRequest,
 * parsed by setData into a MotorcadePage of sub-motorcades and cars, and shown by setView through
 * the list behind the adapter. Open levels form a chain through each page's parent, and guides
 * holds their titles in step, one per level: drilling in pushes to both, and back pops both.
 * Tapping a car either opens its info or sends it to the map and closes the list. A receiver
 * reloads or patches the current level on push and rename broadcasts.
 */
package com.calvilia.vehicle.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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
import com.calvilia.vehicle.net.request.GrouplistRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@InjectContentView(layout = R.layout.app_motorcade_list)
public class MotorcadeListApp extends BaseApp{

    @InjectView(id = R.id.list_vehicle)
    private ListView listVehicle;
    @InjectView(id = R.id.swipe_layout)
    private SwipeRefreshLayout swipeLayout;

    private VehicleAdapter adapter;
    /**
     * The adapter's backing list. setView refills this same instance and nothing reassigns it
     * after init, so the adapter always sees the current level.
     */
    private List<BaseVehicle> mMotorcades;
    /**
     * Stack of level titles; the last entry is the title on screen.
     */
    private List<String> guides;
    private Motorcade mMotorcade;
    /**
     * The entry tapped last. Rename results and "vin" broadcasts apply to it.
     */
    private BaseVehicle baseVehicle;
    /**
     * The level on screen, or null until a load has succeeded.
     */
    private MotorcadePage page;
    /**
     * The root motorcade from the intent, used for loads while page is still null.
     */
    private String id, name;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.calvilia.vehicle.map_common");
        registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);

        init();
    }
    
    private void init(){
    	mMotorcades = new ArrayList<BaseVehicle>();
    	adapter = new VehicleAdapter(mMotorcades, this);
    	listVehicle.setAdapter(adapter);

        guides = new ArrayList<String>();
    	// The starting intent must carry the root Motorcade under "motorcade".
    	mMotorcade = (Motorcade) getIntent().getSerializableExtra("motorcade");
		id = mMotorcade.getId();
		name = mMotorcade.getName();
		titleView.setText(name);

        // With reload false, the first load pushes name onto guides.
        getData(id, name, false);

        swipeLayout.setColorSchemeResources(R.color.app_theme);
        swipeLayout.setDistanceToTriggerSync(300);// 滑动距离
        swipeLayout.setProgressBackgroundColorSchemeResource(R.color.white);
        swipeLayout.setOnRefreshListener(mRefreshListener);
    }

    SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // A refresh reloads the level on screen with reload true, replacing it in place
            // instead of adding a level.
            if (page != null) {
                getData(page.getId(), page.getName(), true);
            } else {
                getData(id, name, true);
            }
        }
    };

    @InjectItemClick(id = R.id.list_vehicle)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        baseVehicle = mMotorcades.get(position);
        // Status 0 marks a sub-motorcade, which opens as a new level. Any other status is a car,
        // looked up by id in the current page's vehicle map.
        if(baseVehicle.getVehicleStatus() == 0){
            getData(baseVehicle.getId(), baseVehicle.getName(), false);
        }else if(User.hasShowTerminalAuthority){
            Windows.getInstance().goVehicleInfoApp(this, page.getVehicles().get(baseVehicle.getId()));
        }else {
            // MainApp's receiver switches to its map tab on this map_action extra and passes the
            // intent on to its realtime fragment.
            Intent intent = new Intent("com.calvilia.vehicle.map_common");
            intent.putExtra("com.calvilia.vehicle.map_action", Constants.MAP_ACTION_SHOW);
            Vehicle vehicle = page.getVehicles().get(baseVehicle.getId());
            intent.putExtra("vehicle_e", vehicle);
            intent.putExtra("vehicle_id", vehicle.getId());
            sendBroadcast(intent);
			closeVehicleList();
        }
    }

    @InjectClick(id = R.id.iv_exit)
    public void actionExit(View v){
    	finish();
    }
    
    @InjectClick(id = R.id.btn_touch)
    public void actionInfo(View v){
		Motorcade motorcade;
		// A nested level's own Motorcade record lives in its parent page's map under the level's
		// id. The root level, or a screen with nothing loaded yet, uses the one from the intent.
		if(page != null && page.hasParent()){
			motorcade = page.getParent().getMotorcades().get(page.getId());
		}else {
			motorcade = mMotorcade;
		}
		// Copies the shown title onto the record, so a rename made in onActivityResult reaches the
		// info screen.
		motorcade.setName(titleView.getText().toString());
    	Windows.getInstance().goMotorcadeInfoApp(this, motorcade);
    }
    
    @InjectClick(id = R.id.btn_search)
    public void actionSearch(View v){
        Windows.getInstance().goSearchApp(this);
    }

    private void getData(final String id, final String name, final boolean reload){
        HttpCallback callback = new HttpCallback<HttpResult>(this, !reload) {
            @Override
            public void onSuccess(HttpResult result) {
                setData(result.getData(), id, name, reload);
            }

            @Override
            public void onEnd() {
                super.onEnd();
                // Stops the pull-to-refresh spinner whenever a request ends, after the base
                // class's own end handling.
                swipeLayout.setRefreshing(false);
            }
        };
        GrouplistRequest request = new GrouplistRequest(this);
        request.setMotorcadeId(id);
        request.asyncExecute(callback);
    }

    /**
     * Builds a page from the "groups" and "cars" arrays, and a repeated id keeps the last entry.
     * Example: with root R and level B open, reloading B (reload true) steps this.page back to R, and
     * the new B gets R as parent with guides unchanged. Opening C from B (reload false) appends C to
     * guides and gives C parent B. A reload with no level loaded yet adds its title as a first
     * load does.
     */
    private void setData(JsonObject data, String id, String name, boolean reload) {
        MotorcadePage page = new MotorcadePage();
        page.setId(id);
        page.setName(name);

        Map<String, Motorcade> motorcades = page.getMotorcades();
        JsonArray groups = data.getAsJsonArray("groups");
        Gson gson = new Gson();
        Motorcade motorcade;
        for(int i = 0; i < groups.size(); i++){
            motorcade = gson.fromJson(groups.get(i), Motorcade.class);
            motorcades.put(motorcade.getId(), motorcade);
        }

        Map<String, Vehicle> vehicles = page.getVehicles();
        JsonArray cars = data.getAsJsonArray("cars");
        Vehicle vehicle;
        for(int i = 0; i < cars.size(); i++){
            vehicle = gson.fromJson(cars.get(i), Vehicle.class);
            vehicles.put(vehicle.getId(), vehicle);
        }
        if(reload && this.page != null){
            this.page = this.page.getParent();
        } else {
            guides.add(name);
        }
        if(this.page != null) {
            page.setParent(this.page);
        }
        // this.page is reassigned only after setParent has read its old value.
        this.page = page;
        setView(page);
    }

    private void setView(MotorcadePage page){
        mMotorcades.clear();
        mMotorcades.addAll(page.getList());
        adapter.notifyDataSetChanged();
        // The title comes from guides rather than page.getName(), so a rename recorded in guides
        // shows here.
        titleView.setText(guides.get(guides.size() - 1));
    }
    
    @Override
    public void onBackPressed() {
        // With no level loaded yet there is nothing to step back to, so back just closes.
        if(page == null) {
            finish();
            return;
        }
        if(page.hasParent()){
            page = page.getParent();
            // Popping guides together with page keeps one title per level.
            guides.remove(guides.size() - 1);
            setView(page);
        }else{
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 carries a new name for the current level under "name"; results 2 and 3 reload
        // the current level. Example: renaming level B to B2 swaps the top of guides from B to B2
        // and passes result 2 on to this screen's own caller.
        if(resultCode == 1){
        	String name = data.getStringExtra("name");
        	titleView.setText(name);
        	if(page != null){
                page.setName(name);
            }
            guides.remove(guides.size() - 1);
            guides.add(name);
            titleView.setText(guides.get(guides.size() - 1));
            setResult(2);
            // The entry tapped last gets the same new name in the list.
            if(baseVehicle != null){
                baseVehicle.setName(name);
            }
        } else if(resultCode == 2 || resultCode == 3){
            if(page != null) {
                getData(page.getId(), page.getName(), true);
            }else {
                getData(id, name, true);
            }
        }
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored until a level has loaded.
            if(page == null) return;
            if (intent.hasExtra("com.calvilia.vehicle.push_data")) {
                String json = intent.getStringExtra("com.calvilia.vehicle.push_data");
                // Matches the raw text "pid":"<id>" exactly, with no spaces. Example: for level id
                // 12, a payload containing "pid":"12" reloads the level, and one with "pid": "12"
                // does not.
                if (json.contains("\"pid\":\"" + page.getId() + "\"")) {
                    getData(page.getId(), page.getName(), true);
                }
            }else if(intent.hasExtra("vin")){
                String vin = intent.getStringExtra("vin");
                String num = intent.getStringExtra("num");
                // The icon defaults to 1 when the extra is absent.
                int icon = intent.getIntExtra("icon", 1);
                // These updates go to the entry tapped last, so a vehicle must have been tapped
                // before such a broadcast arrives.
                baseVehicle.setName(vin);
                baseVehicle.setVehicleIcon(icon);
                // The full Vehicle record in the page map is updated in step with the list entry,
                // so later taps pass on the new name, number and icon.
                Vehicle vehicle = page.getVehicles().get(baseVehicle.getId());
                vehicle.setName(vin);
                vehicle.setCnum(num);
                vehicle.setIcon(icon);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(receiver);
    }
}
