/*
 * Binds a mixed list of fleets and vehicles to rows. An entry with status 0 is treated as a
 * Motorcade and shown with a green flag and its car count. Any other entry gets an icon chosen by
 * icon type and status, and its name takes the theme colour when its id matches the vehicle id
 * read from Settings at construction.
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
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.bean.BaseVehicle;
import com.calvilia.vehicle.bean.Motorcade;
import com.calvilia.vehicle.utils.ViewLoader;

import java.util.List;

public class VehicleAdapter extends BaseAdapter {
    private List<? extends BaseVehicle> vehicles;
    private LayoutInflater layoutInflater;
    private Context mContext;
    /**
     * Read once in the constructor, so the highlight does not follow later changes to Settings
     * until a new adapter is built.
     */
    private String vehicleId;
    /**
     * Each array is ordered offline, online, waiting, urgency and indexed by vehicle status.
     */
    int[] carRes = {R.mipmap.search_car_offline, R.mipmap.search_car_online, R.mipmap.search_car_waiting, R.mipmap.search_car_urgency};
    int[] truckRes = {R.mipmap.search_truck_offline, R.mipmap.search_truck_online, R.mipmap.search_truck_waiting, R.mipmap.search_truck_urgency};
    int[] busRes = {R.mipmap.search_bus_offline, R.mipmap.search_bus_online, R.mipmap.search_bus_waiting, R.mipmap.search_bus_urgency};
    int[] motorcycleRes = {R.mipmap.search_motorcycle_offline, R.mipmap.search_motorcycle_online, R.mipmap.search_motorcycle_waiting, R.mipmap.search_motorcycle_urgency};

    public VehicleAdapter(List<? extends BaseVehicle> vehicles, Context context) {
        this.mContext = context;
        this.vehicles = vehicles;
        this.layoutInflater = LayoutInflater.from(context);
        this.vehicleId = Settings.getVehicleId();
    }

    @Override
    public int getCount() {
        return vehicles.size();
    }

    @Override
    public Object getItem(int position) {
        return vehicles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = layoutInflater.inflate(R.layout.list_item_vehicle, null);

        ImageView img_status = ViewLoader.get(convertView, R.id.img_status);
        TextView tv_name = ViewLoader.get(convertView, R.id.tv_name);
        TextView tv_num = ViewLoader.get(convertView, R.id.tv_num);

        BaseVehicle vehicle = vehicles.get(position);
        tv_name.setText(vehicle.getName());

        int status = vehicle.getVehicleStatus();
        // unset old record
        tv_name.setTextColor(mContext.getResources().getColor(R.color.black));
        if (status == 0) {
            img_status.setBackgroundResource(R.mipmap.icon_flag_green);
            tv_num.setVisibility(View.VISIBLE);
            // Entries with status 0 must be Motorcade instances for this cast to succeed.
            Motorcade motorcade = (Motorcade) vehicle;
            tv_num.setText(String.valueOf(motorcade.getCarQuantity()));
        } else {
            tv_num.setVisibility(View.GONE);

            int icon = vehicle.getVehicleIcon();
            img_status.setBackgroundResource(getIconRes(icon, vehicle.getVehicleStatus()));

            // Calling equals on vehicleId requires it to be non-null; the vehicle's own id may be
            // null.
            if (vehicleId.equals(vehicle.getId()))
                tv_name.setTextColor(mContext.getResources().getColor(R.color.app_theme));
        }
        return convertView;
    }

    /**
     * Icon types 1 to 4 pick motorcycle, car, truck or bus, and status must be 0 to 3. Any other
     * icon type returns the offline car image whatever the status, e.g. icon 7 with status 2.
     */
    private int getIconRes(int icon, int status) {
        switch (icon) {
            case 1:
                return motorcycleRes[status];
            case 2:
                return carRes[status];
            case 3:
                return truckRes[status];
            case 4:
                return busRes[status];
            default:
                return R.mipmap.search_car_offline;
        }
    }
}
