/*
 * Binds a list of terminals to rows showing a status icon, display name, work status with a
 * mode-coloured badge, and the last known address. Each row's address view is tagged with its
 * terminal, so that a reverse geocode started by tapping the address through getAddress can tell
 * whether the row still shows that terminal before writing the result. Results are also cached on
 * the terminal's position, so later binds read the address directly.
 */
package com.calvilia.vehicle.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.Terminal;
import com.calvilia.vehicle.bean.User;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.GeocodeRequest;
import com.calvilia.vehicle.net.result.GeocodeResult;
import com.calvilia.vehicle.utils.Tools;
import com.calvilia.vehicle.utils.ViewLoader;

import java.util.List;

public class TerminalInfoAdapter extends BaseAdapter {
	private List<Terminal> terminals;
	private Context mContext;
	private LayoutInflater layoutInflater;
	/**
	 * Indexed by getOnShowStatus, which must return 0 to 3.
	 */
	private final int[] iconRes = {
		R.mipmap.terminal_offline, R.mipmap.terminal_online, 
		R.mipmap.terminal_waiting, R.mipmap.terminal_urgency
	};

	public TerminalInfoAdapter(Context context, List<Terminal> terminals) {
		this.mContext = context;
		this.terminals = terminals;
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
		if(convertView == null)
			convertView = layoutInflater.inflate(R.layout.list_item_terminal_info, null);

		ImageView img_status = ViewLoader.get(convertView, R.id.img_status);
		TextView tv_name = ViewLoader.get(convertView, R.id.tv_name);
		TextView tv_describe = ViewLoader.get(convertView, R.id.tv_describe);
		final TextView tv_address = ViewLoader.get(convertView, R.id.tv_address);

		final Terminal terminal = terminals.get(position);
		// Retagging on each bind lets a pending geocode reply for a previous terminal see the
		// mismatch and leave this view alone.
		tv_address.setTag(R.id.tv_address, terminal);
		img_status.setBackgroundResource(iconRes[terminal.getOnShowStatus()]);
		tv_name.setText(mContext.getString(R.string.terminal_whole_name, terminal.getOnShowName()));
		// A null address means none has been fetched yet; otherwise the cached address is shown
		// via getOnShowAddress, which is passed the user's location-type permission flag.
		if(terminal.getPosition().address != null)
			tv_address.setText(terminal.getPosition().getOnShowAddress(User.hasShowLocationTypeAuthority));
		else tv_address.setText(R.string.location_null);

		tv_describe.setText(terminal.getWorkStatus());
        // Badge colour is grey when logged out, otherwise orange for device mode 1, red for mode
        // 2, and green for any other mode.
        if (terminal.getLogin() == 0) {
            tv_describe.setBackgroundResource(R.drawable.btn_bg_gray_round);
        } else {
            if (terminal.getDeviceMode() == 1) { //运动模式
                tv_describe.setBackgroundResource(R.drawable.btn_bg_orange_round);
            } else if (terminal.getDeviceMode() == 2){ //省电模式
                tv_describe.setBackgroundResource(R.drawable.btn_bg_red_round);
            } else {
                tv_describe.setBackgroundResource(R.drawable.btn_bg_green_round);
            }
        }

		tv_address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Geocoding starts only when the text contains the request-for-address prompt;
				// otherwise a tap does nothing.
				if(tv_address.getText().toString().contains(mContext.getString(R.string.request_for_address)))
					getAddress(mContext, terminal, tv_address);
			}
		});
		return convertView;
	}

	/**
	 * Reverse-geocodes asynchronously. On success the address is stored on the terminal's
	 * position, so later binds show it without a request, and shown in tv_address while that view
	 * is still bound to the terminal (its R.id.tv_address tag). onError is not overridden, so on
	 * failure the view keeps its text.
	 */
	public static void getAddress(Context context, final Terminal terminal, final TextView tv_address) {
		HttpCallback callback = new HttpCallback<GeocodeResult>(context) {
			@Override
			public void onSuccess(GeocodeResult content) {
				String addressStr = content.getAddress().getDescription();
				// Cached before the tag check, so the terminal keeps the address even if its row
				// was rebound meanwhile.
				terminal.getPosition().address = addressStr;
				if (tv_address.getTag(R.id.tv_address) == terminal)
					tv_address.setText(terminal.getPosition().getOnShowAddress(User.hasShowLocationTypeAuthority));
			}
		};
		// Stored coordinates pass through Tools.convertLatLng, and the request gets the converted
		// latitude and longitude.
		LatLng latLng = Tools.convertLatLng(terminal.getPosition().latitude, terminal.getPosition().longitude);
		GeocodeRequest request = new GeocodeRequest(context);
		request.setLatitude(latLng.latitude);
		request.setLongitude(latLng.longitude);
		request.asyncExecute(callback);
	}
}
