/*
 * Binds search results to rows of vehicle name and icon, optionally colouring the first occurrence
 * of the current search word in the name. The search word starts empty and is replaced through
 * setSearchWord, and rows pick it up on their next bind. Each vehicle is reduced to a two-state
 * online flag that selects from two-entry icon arrays by icon type.
 */
package com.calvilia.vehicle.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.utils.ViewLoader;

import java.util.List;

public class VehicleSearchAdapter extends BaseAdapter {
    private List<Vehicle> vehicles;
    private LayoutInflater layoutInflater;
    private Context mContext;
    private String searchWord;
    private boolean showWord;
    /**
     * Index 0 is the waiting image and index 1 the online image, matching the 0/1 flag computed in
     * getView.
     */
    int[] carRes = {R.mipmap.search_car_waiting, R.mipmap.search_car_online};
    int[] truckRes = {R.mipmap.search_truck_waiting, R.mipmap.search_truck_online};
    int[] busRes = {R.mipmap.search_bus_waiting, R.mipmap.search_bus_online};
    int[] motorcycleRes = {R.mipmap.search_motorcycle_waiting, R.mipmap.search_motorcycle_online};

    public VehicleSearchAdapter(List<Vehicle> vehicles, Context context, boolean showWord) {
        this.mContext = context;
        this.vehicles = vehicles;
        this.layoutInflater = LayoutInflater.from(context);
        this.searchWord = "";
        this.showWord = showWord;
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
            convertView = layoutInflater.inflate(R.layout.list_item_vehicle_search, null);

        ImageView img_vehicle = ViewLoader.get(convertView, R.id.img_vehicle);
        TextView tv_name = ViewLoader.get(convertView, R.id.tv_name);

        Vehicle vehicle = vehicles.get(position);
        String name = vehicle.getName();
        tv_name.setText(name);

        // Highlighting needs showWord, a non-empty word and a match. For example, name "A12B" with
        // word "12" gives indexOf 1 and colours characters 1 to 3, end exclusive.
        if (showWord && searchWord.length() > 0 && name.contains(searchWord)) {
            // Built from the plain name just set, so spans from an earlier bind do not carry over.
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(tv_name.getText().toString());
            ForegroundColorSpan redForegroundColorSpan = new ForegroundColorSpan(mContext.getResources().getColor(R.color.app_theme));
            int indexOf = name.indexOf(searchWord);
            spannableStringBuilder.setSpan(redForegroundColorSpan, indexOf, indexOf + searchWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_name.setText(spannableStringBuilder);
        }

        int status;
        int onShowStatus;
        // With a terminal list isNormal decides; without one only status 2 counts as online, so
        // status 1 or 3 shows the waiting image.
        if (vehicle.getTerminals() != null) {
            onShowStatus = vehicle.isNormal() ? 1 : 0;
        } else {
            status = vehicle.getStatus();  // 没有设备用STATUS字段判断
            onShowStatus = status == 2 ? 1 : 0;
        }

        int icon = vehicle.getVehicleIcon();
        img_vehicle.setBackgroundResource(getIconRes(icon, onShowStatus));
        return convertView;
    }

    /**
     * Status here is only 0 or 1; unknown icon types fall back to the offline car image.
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

    /**
     * Does not call notifyDataSetChanged; callers refresh the list for rows to show the new word.
     */
    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }
}
