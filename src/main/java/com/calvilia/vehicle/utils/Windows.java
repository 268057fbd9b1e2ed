/*
 * Central navigation helper used as a lazy singleton: each go method opens one screen from the
 * given activity, passing its model object or id as an intent extra, some with custom animations
 * and several through startActivityForResult. goMainApp first makes sure a vehicle id is stored,
 * fetching it when the stored id is empty, and doTranslate chains a group-list request into either
 * goMainApp or the group list screen. Both requests are asynchronous, so navigation on those paths
 * happens later in HTTP callbacks.
 */
package com.calvilia.vehicle.utils;

import android.content.Intent;
import android.os.Bundle;

import com.calvilia.vehicle.app.InjectFragmentActivity;
import com.calvilia.vehicle.Constants;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Settings;
import com.calvilia.vehicle.app.AdministratorApp;
import com.calvilia.vehicle.app.CreateMotorcadeApp;
import com.calvilia.vehicle.app.GroupInfoApp;
import com.calvilia.vehicle.app.GroupListApp;
import com.calvilia.vehicle.app.HelpApp;
import com.calvilia.vehicle.app.LoginApp;
import com.calvilia.vehicle.app.MainApp;
import com.calvilia.vehicle.app.ModifyPasswordApp;
import com.calvilia.vehicle.app.MoreApp;
import com.calvilia.vehicle.app.MotorcadeInfoApp;
import com.calvilia.vehicle.app.MotorcadeListApp;
import com.calvilia.vehicle.app.OfflineMapApp;
import com.calvilia.vehicle.app.QrCodeApp;
import com.calvilia.vehicle.app.RegisterOneApp;
import com.calvilia.vehicle.app.SearchApp;
import com.calvilia.vehicle.app.StartApp;
import com.calvilia.vehicle.app.TerminalInfoApp;
import com.calvilia.vehicle.app.TerminalListApp;
import com.calvilia.vehicle.app.TrackApp;
import com.calvilia.vehicle.app.VehicleAddApp;
import com.calvilia.vehicle.app.VehicleInfoApp;
import com.calvilia.vehicle.app.VehicleInfoDetailApp;
import com.calvilia.vehicle.app.VehicleSearchApp;
import com.calvilia.vehicle.bean.Group;
import com.calvilia.vehicle.bean.Motorcade;
import com.calvilia.vehicle.bean.Terminal;
import com.calvilia.vehicle.bean.Vehicle;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.GrouplistRequest;
import com.calvilia.vehicle.net.request.VehicleInfoRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class Windows {

	/**
	 * Created lazily by getInstance and never reset here.
	 */
	private static Windows windows;

	/**
	 * Synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized Windows getInstance() {
		if (windows == null) {
			windows = new Windows();
		}
		return windows;
	}

	/** 启动界面 */
	public void goStartApp(InjectFragmentActivity context) {
		context.startActivity(StartApp.class);
	}

	/** 主界面 */
	public void goMainApp(final InjectFragmentActivity ctx) {
		// An empty stored vehicle id means none is chosen yet; a null id does not equal "" and
		// takes the direct path below.
		if ("".equals(Settings.getVehicleId())) {
			@SuppressWarnings("serial")
			HttpCallback<HttpResult> callback = new HttpCallback<HttpResult>(ctx) {
				@Override
				public void onSuccess(HttpResult result) {
					try {
						// A missing data or id field throws into the catch, which closes the
						// calling screen without navigating.
						String carId = result.getData().get("id").getAsString();
						Settings.setVehicleId(carId);
						// If the caller's string form contains MainApp, the map already open there
						// is told to search for the vehicle instead of a second main screen being
						// opened.
						if (ctx.toString().contains("MainApp")) {
							Intent intent = new Intent("com.calvilia.vehicle.map.action");
							intent.putExtra("map_action", Constants.MAP_ACTION_SEARCH);
							intent.putExtra("vehicle_id", carId);
							ctx.sendBroadcast(intent);
						} else {
							// Finishing the caller removes it from the back stack behind the main
							// screen.
							ctx.startActivity(MainApp.class);
							ctx.finish();
						}
					} catch (Exception e) {
						ctx.finish();
						e.printStackTrace();
					}
				}
			};
			VehicleInfoRequest request = new VehicleInfoRequest(ctx);
			request.asyncExecute(callback);
		} else {
			// A vehicle id is already stored, so the main screen opens at once.
			ctx.startActivity(MainApp.class);
			ctx.finish();
		}
	}

	/** 注册第一步 */
	public void goRegisterOneApp(InjectFragmentActivity context) {
		// Opens with the bottom slide-in animation pair, shared with the more and login screens.
		context.startActivity(RegisterOneApp.class, R.anim.open_bottom_in, R.anim.open_bottom_out);
	}

	/** 扫一扫 */
	public void goQrCodeApp(InjectFragmentActivity context) {
		Intent intent = new Intent(context, QrCodeApp.class);
		// Request code 0, used by every startActivityForResult call in this class, so the caller's
		// onActivityResult gets 0 from any of these screens.
		context.startActivityForResult(intent, 0);
	}

	/** 车辆查询 */
	public void goVehicleSearchApp(InjectFragmentActivity context) {
		context.startActivity(VehicleSearchApp.class, R.anim.zoomin, R.anim.zoomin_close);
	}

	/** 离线地图 */
	public void goOfflineMapApp(InjectFragmentActivity context) {
		context.startActivity(OfflineMapApp.class);
	}

	/** 车辆轨迹 */
	public void goTrackApp(InjectFragmentActivity context, Vehicle vehicle) {
		Intent intent = new Intent(context, TrackApp.class);
		// The vehicle travels as the "vehicle" extra, the key also used by the info, detail and
		// terminal list screens.
		intent.putExtra("vehicle", vehicle);
		context.startActivity(intent);
		// Called right after startActivity so the zoom animations apply to this transition.
		context.overridePendingTransition(R.anim.zoomin, R.anim.zoomin_close);
	}

	/** 更多 */
	public void goMoreApp(InjectFragmentActivity context) {
		context.startActivity(MoreApp.class, R.anim.open_bottom_in, R.anim.open_bottom_out);
	}

	/** 车辆信息 */
	public void goVehicleInfoApp(InjectFragmentActivity context, Vehicle vehicle) {
		Intent intent = new Intent(context, VehicleInfoApp.class);
		intent.putExtra("vehicle", vehicle);
		context.startActivityForResult(intent, 0);
	}

	/** 创建车队 */
	public void goCreateMotorcadeApp(InjectFragmentActivity context, String motorcadeId) {
		Intent intent = new Intent(context, CreateMotorcadeApp.class);
		// The motorcade id is passed as "pid", the same key goVehicleAddApp uses.
		intent.putExtra("pid", motorcadeId);
		context.startActivityForResult(intent, 0);
	}
	/** 终端列表 */
	public void goTerminalListApp(InjectFragmentActivity context, Vehicle vehicle) {
		Intent intent = new Intent(context, TerminalListApp.class);
		intent.putExtra("vehicle", vehicle);
		context.startActivity(intent);
	}

	/** 终端详情页 */
	public void goTerminalInfoApp(InjectFragmentActivity ctx, Terminal terminal) {
		Intent intent = new Intent(ctx, TerminalInfoApp.class);
		Bundle bundle = new Bundle();
		// Here the terminal is wrapped in a Bundle as a Serializable under "terminal" rather than
		// put on the intent directly.
		bundle.putSerializable("terminal", terminal);
		intent.putExtras(bundle);
		ctx.startActivityForResult(intent, 0);
	}
	/** 管理员 */
	public void goAdministratorApp(InjectFragmentActivity context) {
		context.startActivity(AdministratorApp.class);
	}

	/** 修改密码 */
	public void goModifyPasswordApp(InjectFragmentActivity context) {
		context.startActivity(ModifyPasswordApp.class);
	}

	/** 帮助与反馈 */
	public void goHelpApp(InjectFragmentActivity context) {
		context.startActivity(HelpApp.class);
	}

	/** 搜索界面 */
	public void goSearchApp(InjectFragmentActivity context) {
		context.startActivity(SearchApp.class);
	}

	/** 登录界面 */
	public void goLoginApp(InjectFragmentActivity context) {
		context.startActivity(LoginApp.class, R.anim.open_bottom_in, R.anim.open_bottom_out);
	}

	/** 添加车辆 */
	public void goVehicleAddApp(InjectFragmentActivity context, String motorcadeId) {
		Intent intent = new Intent(context, VehicleAddApp.class);
		intent.putExtra("pid", motorcadeId);
		context.startActivityForResult(intent, 0);
	}

	/** 切换车队 */
	public void goGroupListApp(InjectFragmentActivity context, boolean none) {
		Intent intent = new Intent(context, GroupListApp.class);
		if (none) {
			// The flag is the presence of a "none" extra with an empty value; false leaves the
			// extra out.
			intent.putExtra("none", "");
		}
		context.startActivity(intent);
		context.overridePendingTransition(R.anim.open_bottom_in, R.anim.open_bottom_out);
	}

	/** 车队列表 */
	public void goMotorcadeListApp(InjectFragmentActivity context, Motorcade motorcade, boolean none) {
		Intent intent = new Intent(context, MotorcadeListApp.class);
		intent.putExtra("motorcade", motorcade);
		if (none) {
			intent.putExtra("none", "");
		}
		context.startActivityForResult(intent, 0);
	}

	/** 跳转组详情 */
	public void goGroupInfoApp(InjectFragmentActivity context, Group group) {
		Intent intent = new Intent(context, GroupInfoApp.class);
		intent.putExtra("group", group);
		context.startActivityForResult(intent, 0);
	}

	/** 跳转车队详情 */
	public void goMotorcadeInfoApp(InjectFragmentActivity context, Motorcade motorcade) {
		Intent intent = new Intent(context, MotorcadeInfoApp.class);
		intent.putExtra("motorcade", motorcade);
		context.startActivityForResult(intent, 0);
	}

	/** 车辆详情 */
	public void goVehicleInfoDetailApp(InjectFragmentActivity context, Vehicle vehicle) {
		Intent intent = new Intent(context, VehicleInfoDetailApp.class);
		intent.putExtra("vehicle", vehicle);
		context.startActivityForResult(intent, 0);
	}

	/**
	 * Looks up the group list for an empty motorcade id and routes by the returned corp's car
	 * count: with cars it goes through goMainApp, which may fetch a vehicle id first, and with
	 * none it opens the group list flagged "none" and closes the caller.
	 */
	public void doTranslate(final InjectFragmentActivity ctx) {
		HttpCallback<HttpResult> httpCallback = new HttpCallback<HttpResult>(ctx) {
			@Override
			public void onSuccess(HttpResult result) {
				JsonObject jo = result.getData();
				Gson gson = new Gson();
				// The "corp" object of the response data is mapped onto Group by Gson field names.
				Group group = gson.fromJson(jo.get("corp"), Group.class);
				// For example car_quantity 3 takes the main path, while 0 opens the group list.
				if (group.getCar_quantity() > 0) {
					goMainApp(ctx);
				} else {
					goGroupListApp(ctx, true);
					// Finished here because goGroupListApp, unlike goMainApp, leaves the caller
					// open.
					ctx.finish();
				}
			};
		};

		GrouplistRequest grouplistRequest = new GrouplistRequest(ctx);
		grouplistRequest.setMotorcadeId("");
		// Asynchronous; navigation happens only in the success callback above.
		grouplistRequest.asyncExecute(httpCallback);
	}
}
