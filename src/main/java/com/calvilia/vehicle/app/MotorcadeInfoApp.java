/*
 * Shows a motorcade's name, its creation date as year-month-day and its car count. All three are
 * read once from the Motorcade passed in the starting intent under "motorcade".
 */
package com.calvilia.vehicle.app;

import android.os.Bundle;
import android.widget.TextView;

import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.bean.Motorcade;
import com.calvilia.vehicle.utils.TimeFormatter;

import java.util.Date;

@InjectContentView(layout = R.layout.app_motorcade_info)
public class MotorcadeInfoApp extends BaseApp {

	@InjectView(id = R.id.tv_name)
	private TextView tvName;
	@InjectView(id = R.id.tv_time)
	private TextView tvTime;
	@InjectView(id = R.id.tv_vehicle)
	private TextView tvVehicle;

	private Motorcade motorcade;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleView.setText(getString(R.string.motorcade_info));

		init();
	}

	private void init() {
		// The starting intent must carry a Motorcade under "motorcade"; the next line reads it
		// without a null check.
		motorcade = (Motorcade) getIntent().getSerializableExtra("motorcade");
		name = motorcade.getName();

		tvName.setText(name);
		// The creation time goes straight into new Date, so it is taken as milliseconds since the
		// epoch.
		tvTime.setText(TimeFormatter.formatYMD(new Date(motorcade
				.getCreateTime())));
		tvVehicle.setText(String.valueOf(motorcade.getCarQuantity()));
	}

}
