/*
 * Binds nearby Wi-Fi sightings to rows showing a signal-strength icon, the MAC address, and the
 * address of the sighting's location. Addresses are fetched on demand: tapping a row that shows
 * the request prompt starts a reverse geocode through getAddress, whose callback writes to the
 * view only if the row's tag still points at the same location. Fetched addresses are kept on the
 * location object, so later binds show them without a request.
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
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.bean.WifiNearby;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.GeocodeRequest;
import com.calvilia.vehicle.net.result.GeocodeResult;
import com.calvilia.vehicle.utils.ViewLoader;

import java.util.List;

public class WifiNearbyAdapter extends BaseAdapter {
    private List<WifiNearby> wifiList;
    private LayoutInflater layoutInflater;
    private Context context;

    public WifiNearbyAdapter(Context context, List<WifiNearby> wifiList) {
        this.context = context;
        this.wifiList = wifiList;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return wifiList.size();
    }

    @Override
    public Object getItem(int position) {
        return wifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = layoutInflater.inflate(R.layout.list_item_wifi_nearby, null);

        ImageView img_signal = ViewLoader.get(convertView, R.id.img_signal);
        final TextView tv_address = ViewLoader.get(convertView, R.id.tv_address);
        TextView tv_mac = ViewLoader.get(convertView, R.id.tv_mac);

        final WifiNearby device = wifiList.get(position);
        // The tag is the location object itself, so geocode callbacks compare against it; a null
        // location gives a null tag.
        tv_address.setTag(R.id.tv_address, device.location);
        // The stored value is negated before the thresholds. For example, rssi 60 gives -60 and
        // three bars, 70 gives two bars, and 90 gives one. Weaker values clear the icon.
        int rssi = -device.rssi;
        if (rssi >= -65)
            img_signal.setBackgroundResource(R.mipmap.wifi_on3);
        else if (rssi >= -75)
            img_signal.setBackgroundResource(R.mipmap.wifi_on2);
        else if (rssi >= -100)
            img_signal.setBackgroundResource(R.mipmap.wifi_on1);
        else
            img_signal.setBackgroundResource(0);

        // The MAC is inserted into the wifi_find_car_mac format string.
        tv_mac.setText(context.getString(R.string.wifi_find_car_mac, device.mac));
        // No location shows the no-location text, a location with a null or empty address shows
        // the tap prompt, and otherwise the cached address is shown.
        if (device.location != null) {
            String address = device.location.address;
            if (address != null && address.length() > 0)
                tv_address.setText(address);
            else tv_address.setText(R.string.request_for_address);
        } else
            tv_address.setText(R.string.location_null);

        tv_address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only text exactly equal to the prompt triggers a request, so a row already
                // showing a fetched address does not request again.
                if (context.getString(R.string.request_for_address).equals(tv_address.getText().toString()))
                    getAddress(device.location, tv_address);
            }
        });
        return convertView;
    }

    /**
     * On error the prompt is restored so the user can tap again. On success the address is cached
     * on the position, so later binds show it directly. Either is shown only while the text view is
     * still bound to this position (its R.id.tv_address tag).
     */
    private void getAddress(final Vehicle.Position position, final TextView address) {
        HttpCallback callback = new HttpCallback<GeocodeResult>(context) {
            @Override
            public void onError(String message, int errcode) {
                // The base class handles the error first, then the prompt is restored.
                super.onError(message, errcode);
                if (address.getTag(R.id.tv_address) == position)
                    address.setText(R.string.request_for_address);
            }

            @Override
            public void onSuccess(GeocodeResult content) {
                String addressStr = content.getAddress().getDescription();
                if (address.getTag(R.id.tv_address) == position)
                    address.setText(addressStr);
                // Stored whether or not the tag matched, so a row rebound in the meantime still
                // shows the address on its next bind.
                position.address = addressStr;
            }
        };
        GeocodeRequest request = new GeocodeRequest(context);
        // Uses the position's point as stored, while the terminal adapter converts coordinates
        // with Tools.convertLatLng first.
        request.setLatLng(position.getPoint());
        request.asyncExecute(callback);
    }
}
