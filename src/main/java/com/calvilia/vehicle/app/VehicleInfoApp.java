/*
 * Shows one vehicle, taken from the launching Intent's "vehicle" extra, as two swipeable pages in
 * a ViewPager: a detail page and a terminal list page. The radio buttons and the pager stay in
 * step both ways. Tapping a button moves the pager, and selecting a page checks the matching
 * button. Whether the buttons or a plain title appear depends on the stored user type. The map
 * button broadcasts this vehicle to the map screen and then calls closeVehicleList.
 */
package com.calvilia.vehicle.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.Constants;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.adapter.TerminalAdapter;
import com.calvilia.vehicle.bean.Terminal;
import com.calvilia.vehicle.bean.Vehicle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 车辆/终端详情页
 */
@InjectContentView(layout = R.layout.app_vehicle_info)
public class VehicleInfoApp extends BaseApp {

	/**
	 * The two pages are built in init and added in this order, so the detail page is index 0 and
	 * the terminal page is index 1. openVehicle, openTerminal and onPageSelected all rely on those
	 * indexes.
	 */
	private VehicleView vehicleView;
	private TerminalView terminalView;
	@InjectView(id = R.id.vp)
	private ViewPager myViewPager;
	private List<View> mListViews;
	@InjectView(id = R.id.radio_group)
	private RadioGroup radioGroup;
	@InjectView(id = R.id.rb_vehicle)
	private RadioButton rbVehicle;
	@InjectView(id = R.id.rb_terminal)
	private RadioButton rbTerminal;
	/**
	 * Read once from the Intent and shared by both pages and by actionMap.
	 */
	private Vehicle vehicle;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		// The launching Intent must carry a Serializable Vehicle under "vehicle". Without it this
		// is null and the next line throws NullPointerException.
		vehicle = (Vehicle) getIntent().getSerializableExtra("vehicle");
		vehicle.getTerminals();
		vehicle.getId();
		mListViews = new ArrayList<View>();
		vehicleView = new VehicleView(this, vehicle);
		terminalView = new TerminalView(this, vehicle);
		mListViews.add(vehicleView);
		mListViews.add(terminalView);
		// The pages are supplied through the adapter class nested in GuideApp, fed with
		// mListViews.
		myViewPager.setAdapter(new GuideApp.MyAdapter(mListViews));
		myViewPager.setOnPageChangeListener(new PageChangeListener());
		myViewPager.setCurrentItem(0);
		// Only user type 1 gets the tabs, and the title is hidden for it. Any other value, for
		// example 2, hides the tabs and shows the fixed vehicle_info title, though the terminal
		// page can still be reached by swiping.
		int userType = Settings.getUserType();
		if (userType == 1) {
			radioGroup.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.GONE);
		} else {
			radioGroup.setVisibility(View.GONE);
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(R.string.vehicle_info);
		}
	}


	@InjectClick(id = R.id.btn_close)
	public void actionExit(View view) {
		closeVehicleList();
	}

	@InjectClick(id = R.id.rb_vehicle)
	public void openVehicle(View view) {
		// The guard skips a redundant setCurrentItem when the page is already showing.
		if (myViewPager.getCurrentItem() != 0) {
			myViewPager.setCurrentItem(0);
		}

	}

	@InjectClick(id = R.id.rb_terminal)
	public void openTerminal(View view) {
		if (myViewPager.getCurrentItem() != 1) {
			myViewPager.setCurrentItem(1);
		}

	}

	@InjectClick(id = R.id.btn_map)
	public void actionMap(View view) {
		// The map screen reads the action code, "vehicle_id" and "vehicle_e". This page sends
		// getId() as the id and then closes.
		Intent intent = new Intent("com.calvilia.vehicle.map_common");
		intent.putExtra("com.calvilia.vehicle.map_action", Constants.MAP_ACTION_SHOW);
		intent.putExtra("vehicle_id", vehicle.getId());
		intent.putExtra("vehicle_e", vehicle);
		sendBroadcast(intent);
		closeVehicleList();
	}

	/**
	 * The terminal page inflates its layout into itself, so this LinearLayout is the page. Its
	 * ListView is filled by a TerminalAdapter built from the whole vehicle.
	 */
	class TerminalView extends LinearLayout {

		private View view;
		private ListView listTerminal;
		private InjectFragmentActivity context;
		private TerminalAdapter adapter;
		private Vehicle vehicle;


		public TerminalView(InjectFragmentActivity context, Vehicle vehicle) {
			super(context);
			this.context = context;
			this.vehicle = vehicle;
			// When attachToRoot is true, inflate returns the root, so view is this layout and the
			// findViewById calls search inside it.
			view = LayoutInflater.from(context).inflate(R.layout.view_terminal_list, this, true);
			init();
		}

		private void init() {
			listTerminal = (ListView) view.findViewById(R.id.list_terminal);
			adapter = new TerminalAdapter(context, vehicle);
			listTerminal.setAdapter(adapter);
		}

	}

	/**
	 * The detail page fills in the VIN, the plate number and a type icon from the vehicle.
	 */
	class VehicleView extends LinearLayout {
		private View view;
		private Vehicle vehicle;
		private TextView tvIdentification, tvNum;
		private ImageView imgCar;
		private String carNum = "";
		private int iconId = 1;

		public VehicleView(InjectFragmentActivity activity, Vehicle vehicle) {
			super(activity);
			this.vehicle = vehicle;
			view = LayoutInflater.from(activity).inflate(R.layout.view_vehicle_info_detail, this, true);
			init();
		}

		private void init() {
			imgCar = (ImageView) view.findViewById(R.id.img_car);
			tvIdentification = (TextView) view.findViewById(R.id.tv_identification);
			tvNum = (TextView) view.findViewById(R.id.tv_num);
			tvIdentification.setText(vehicle.getVin());
			carNum = vehicle.getCnum();
			// 设置了车牌号时才显示
			if (carNum != null && carNum.length() > 0) {
				tvNum.setText(carNum);
			}
			iconId = vehicle.getIcon();
			// Icon codes map 1 to motorcycle, 2 to car, 3 to truck and 4 to bus. For example, 3
			// sets icon_truck, and any other code leaves the layout's background unchanged.
			switch (iconId) {
				case 1:
					imgCar.setBackgroundResource(R.mipmap.icon_motorcycle);
					break;
				case 2:
					imgCar.setBackgroundResource(R.mipmap.icon_car);
					break;
				case 3:
					imgCar.setBackgroundResource(R.mipmap.icon_truck);
					break;
				case 4:
					imgCar.setBackgroundResource(R.mipmap.icon_bus);
					break;
				default:
					break;
			}
			// The terminals are copied into a new list, so the remove calls below change only this
			// copy and not the vehicle's own list.
			List<Terminal> terminals = new ArrayList<Terminal>();
			terminals.addAll(vehicle.getTerminals());
			// Only terminals whose firmware version is "T" or "F" are kept. After a removal, i is
			// stepped back so the element that shifted into slot i is not skipped. For example,
			// [T, X, F] removes X at i=1, then checks F at the same index.
			for (int i = 0; i < terminals.size(); i++) {
				Terminal terminal = terminals.get(i);
				// 新 版本
				if ("T".equals(terminal.getFirmwareVersion()) || "F".equals(terminal.getFirmwareVersion())) {
					if ("ZJ210".equals(terminal.getType())) {
						if ("2".equals(terminal.getMode().getTerminalMode())) {
						}
					}
					//不做任何处理
				} else {
					terminals.remove(i);
					i--;
				}
			}
		}

	}

	/**
	 * Orders terminals by type, descending, because it compares t2 against t1. For example,
	 * "ZJ210" sorts before "ZJ100".
	 */
	class TypeComparator implements Comparator<Terminal> {

		@Override
		public int compare(Terminal t1, Terminal t2) {
			return t2.getType().compareTo(t1.getType());
		}
	}

	/**
	 * Only onPageSelected acts; the scroll callbacks are left empty.
	 */
	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int index) {
			// Index 0 checks the vehicle button and any other index checks the terminal one.
			// Inside a RadioGroup, checking one button unchecks the other.
			if (index == 0) {
				rbVehicle.setChecked(true);
			} else {
				rbTerminal.setChecked(true);
			}

		}
	}
}
