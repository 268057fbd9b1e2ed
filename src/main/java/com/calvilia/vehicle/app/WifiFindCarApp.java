/*
 * Runs the WiFi-tracking screen for the terminal passed in the intent. Every 5 seconds a timer
 * task reads the device's WiFi scan results and posts the level of the network whose SSID equals
 * the terminal's sn, or WIFI_NULL when none is found, to mHandler. While this screen is shown the
 * handler redraws the signal icon and the countdown bar; otherwise it rebroadcasts the level as
 * "wifi_update" for the map screen. A receiver replaces mTerminal from "terminal_update_child"
 * broadcasts and tracks whether another ZJ300 terminal already has tracking on, which stops
 * setWifi from turning it on here.
 */
package com.calvilia.vehicle.app;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Windows;
import com.calvilia.vehicle.adapter.TerminalOperationAdapter;
import com.calvilia.vehicle.adapter.WifiNearbyAdapter;
import com.calvilia.vehicle.bean.Terminal;
import com.calvilia.vehicle.bean.WifiNearby;
import com.calvilia.vehicle.dialog.ConfirmDialog;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.request.TerminalSwitchRequest;
import com.calvilia.vehicle.net.request.WifiNearbyRequest;
import com.calvilia.vehicle.net.result.HttpResult;
import com.calvilia.vehicle.utils.TimeFormatter;
import com.calvilia.vehicle.view.TimeProgressView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * 查找爱车 - WiFi追踪
 */
@InjectContentView(layout=R.layout.app_wifi_find_car)
public class WifiFindCarApp extends BaseApp {
	
	@InjectView(id=R.id.btn_switch)
	private Button btnSwitch;
	@InjectView(id=R.id.btn_map)
	private Button btnMap;
	@InjectView(id=R.id.tv_battery)
	private TextView tvBattery;
	@InjectView(id=R.id.tv_name)
	private TextView tvName;
	@InjectView(id=R.id.time_progress)
	private TimeProgressView timeProgress;
	@InjectView(id=R.id.img_signal)
	private ImageView imgSignal;
	@InjectView(id=R.id.layout_wifi_list)
	private LinearLayout layoutWifiList;
	@InjectView(id=R.id.list_wifi_nearby)
	private ListView listWifiNearby;
	
	/**
	 * Replaced with a fresh parsed list in getWifiNearby's callback, so an adapter built earlier
	 * keeps the list it was given.
	 */
	private List<WifiNearby> wifiList = new ArrayList<WifiNearby>();
	private WifiManager mWifiManager;
	private Timer mTimer;
	private Terminal mTerminal;
	//WiFi不可用
	private final int WIFI_NULL = -101;
	//其他设备wifi找车是否开启
	private boolean anotherTerminalWifiIsOn;
	
	/**
	 * msg.what carries the scanned level or WIFI_NULL; for example -70 fails the -65 test, passes
	 * -75 and shows wifi_on2.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int level = msg.what;
			if(isActivityOnShow(WifiFindCarApp.class)){
				setTimeProgress();
				if(level >= -100){//已搜索到信号
					tvName.setText(mTerminal.getSn());
					if(level >= -65){
						imgSignal.setBackgroundResource(R.mipmap.wifi_on3);
					}else if(level >= -75){
						imgSignal.setBackgroundResource(R.mipmap.wifi_on2);
					}else if(level >= -100){
						imgSignal.setBackgroundResource(R.mipmap.wifi_on1);
					}
				}else{
					tvName.setText(R.string.searching);
					imgSignal.setBackgroundResource(R.mipmap.wifi_off);
				}
			}else{
				Intent intent=new Intent("com.calvilia.vehicle.wifi_update");
				intent.putExtra("signal", level);
				sendBroadcast(intent);
			}
			
		}
	};
	
	/**
	 * Runs on the Timer's thread and talks to the UI only through messages to the handler.
	 */
	private TimerTask mTask = new TimerTask() {

		@Override
		public void run() {
			// onDestroy nulls mHandler, possibly while this runs: it is read once, and a task that finds
			// it gone does nothing.
			Handler handler = mHandler;
			if(handler == null){
				return;
			}
			if(!mWifiManager.isWifiEnabled()){
				handler.sendEmptyMessage(WIFI_NULL);
				return;
			}
			// Reads the system's last scan results; this task does not start a scan.
			List<ScanResult> results = mWifiManager.getScanResults();
			ScanResult result = null;
			// The first network whose SSID matches the terminal sn wins.
			for(ScanResult res : results){
				if(mTerminal.getSn().equals(res.SSID)){
					result = res;
					break;
				}
			}
			if(result != null){
				handler.sendEmptyMessage(result.level);
			}else{
				handler.sendEmptyMessage(WIFI_NULL);
			}
		}
	};
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			// The flag is cleared before the loop so it reflects only this broadcast; the entry
			// with the same tid replaces mTerminal and refreshes the buttons.
			if(intent.hasExtra("terminals")){
				ArrayList<Terminal> terminals = (ArrayList<Terminal>) intent.getExtras().get("terminals");
				if(terminals != null){
					anotherTerminalWifiIsOn = false;
					for(Terminal terminal : terminals){
						if(terminal.getTid().equals(mTerminal.getTid())){
							mTerminal = terminal;
							setData();
						}else if(terminal.isZJ300() && terminal.getWifi() == 1){
							anotherTerminalWifiIsOn = true;
						}
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.calvilia.vehicle.terminal_update_child");
		registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		init();
	}
	
	private void init() {
		titleView.setText(R.string.wifi_find_car);
		ImageView imgBtn = (ImageView) findViewById(R.id.btn_time);
		imgBtn.setBackgroundResource(R.mipmap.btn_refresh);
		imgBtn.setVisibility(View.VISIBLE);
		// Must be present: the battery line just below dereferences it.
		mTerminal = (Terminal) getIntent().getSerializableExtra("terminal");
		anotherTerminalWifiIsOn = getIntent().getBooleanExtra("another_on", false);
		mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Estimated battery life from the battery value plus GPS and tracking state, each passed
		// as 0 or 1.
		tvBattery.setText(getString(R.string.life_of_battery, TimeFormatter.formatTime(this, Terminal.calRemainingBattery(mTerminal.getPbat(), mTerminal.getMode().isGpsOn() ? 1 : 0 , mTerminal.getWifi() == 1 ? 1 : 0))));
		mTimer = new Timer();
		// First run is immediate, then every 5000 ms until onDestroy cancels the timer.
		mTimer.schedule(mTask, 0, 5000);
		
		if(!mWifiManager.isWifiEnabled()){
			new ConfirmDialog.Builder(this).setMessage(R.string.wifi_off_notice).setListener(new ConfirmDialog.OnClickListener() {
				
				@Override
				public void onClick(Dialog dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						// 点击确认打开wifi
						mWifiManager.setWifiEnabled(true);
					}
				}
			}).build().show();
		}
		setData();
		getWifiNearby();
		//要使用WifiManager的setWifiEnabled需要动态 申请CHANGE_WIFI_STATE权限
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CHANGE_WIFI_STATE}, 0);
		}
	}
	
	private void setData(){
		if(mTerminal == null)
			return;
		// getWifi is the tracking switch; getWifiStatus decides whether the map button and nearby
		// list are shown.
		if(mTerminal.getWifi() == 1){//WiFi追踪已开启
			btnSwitch.setText(R.string.click_off);
		}else{
			btnSwitch.setText(R.string.click_on);
		}
		if(mTerminal.getWifiStatus() == 1){
			btnMap.setVisibility(View.VISIBLE);
			layoutWifiList.setVisibility(View.VISIBLE);
			getWifiNearby();
		}else{
			btnMap.setVisibility(View.INVISIBLE);
			layoutWifiList.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 显示时间进度条
	 */
	private void setTimeProgress(){
		if(mTerminal == null)
			return;
		int progress = 0;
		TerminalOperationAdapter.ProgressStyle style;
		StringBuffer text = new StringBuffer();
		long now = System.currentTimeMillis() / 1000;
		// Normal mode fills the bar as time runs from getLastTime toward getEmergencyTime.
		if(mTerminal.getDeviceMode() == 1){//正常模式
			style = TerminalOperationAdapter.ProgressStyle.ORANGE;
			// When now is not past getLastTime the bar stays at 0 with no text.
			if(now > mTerminal.getLastTime()){
				// Example: lastTime 1000, emergencyTime 2000, now 1500 gives 500/1000 = 50%.
				progress = (int) (((float)(now - mTerminal.getLastTime()) / (mTerminal.getEmergencyTime() - mTerminal.getLastTime())) * 100);
				if(progress < 90){
					text.append("约" + TimeFormatter.formatTime(this, mTerminal.getEmergencyTime() - now)+"后进入紧急模式");
				}else{
					text.append("待进入紧急模式");
					// Capped at 99 so normal mode never draws a full bar.
					if(progress > 99){
						progress = 99;
					}
				}
				if("1".equals(mTerminal.getMode().getGpsStatus())){
					text.append(",并开启GPS");
				}
			}
		}else{//紧急模式
			style = TerminalOperationAdapter.ProgressStyle.RED;
			// Emergency mode covers the 1800 s before getEmergencyTime; with now 900 s before it,
			// timeCost is 900 and progress 50%.
			int timeCost = (int) (now - (mTerminal.getEmergencyTime() - 30 * 60));
			if(timeCost < 0){
				timeCost = 0;
			}
			progress = (int) ((float)timeCost / (30 * 60) * 100);
			if(progress > 100){
				progress = 100;
			}
			if(progress < 90){
				text.append(getString(R.string.urgency_time_notice, TimeFormatter.formatTime(this, 30 * 60 - timeCost)));
			}else{
				text.append(getString(R.string.urgency_time_notice_endmost));
			}
		}
		timeProgress.setProgress(progress);
		timeProgress.textView.setText(text.toString());
		timeProgress.point.setBackgroundResource(style.circleColor);
		timeProgress.textView.setBackground(getResources().getDrawable(style.textBg));
		timeProgress.progressBar.setProgressDrawable(getResources().getDrawable(style.progressRes));
		timeProgress.imageAngle.setBackgroundResource(style.angleImg);
	}
	
	/**
	 * 追踪开关
	 * @param closeOnSuccess true ：切换成功后关闭页面，false : 切换成功后刷新页面
	 */
	private void setWifi(boolean closeOnSuccess){
		// The block applies only when turning tracking on; turning it off is always sent.
		if(mTerminal.getWifi() != 1 && anotherTerminalWifiIsOn){//其他设备也在wifi找车，不能再开
			Toast.makeText(this, R.string.multy_wifi_alert, Toast.LENGTH_SHORT).show();
			return;
		}
		// The current state is captured before the request, which asks for the opposite value.
		final boolean on = mTerminal.getWifi() == 1;
		HttpCallback callback = new HttpCallback<HttpResult>(this) {

			@Override
			public void onSuccess(HttpResult result) {
				if(!on){
					Toast.makeText(context, R.string.wifi_turn_on_successfully_notice, Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(context, R.string.function_off, Toast.LENGTH_SHORT).show();
				}
				// With closeOnSuccess the page closes, so the local state is not flipped.
				if(closeOnSuccess){
					finish();
				}else{
					// Flip the local state to match what the server accepted, then redraw the
					// buttons.
					mTerminal.setWifi(on ? 0 : 1);
					setData();
				}
				// The battery estimate changes with the tracking flag, so it is recomputed after
				// the switch.
				tvBattery.setText(getString(R.string.life_of_battery, TimeFormatter.formatTime(WifiFindCarApp.this, Terminal.calRemainingBattery(mTerminal.getPbat(), mTerminal.getMode().isGpsOn() ? 1 : 0 , mTerminal.getWifi() == 1 ? 1 : 0))));
			}
			
		};
		TerminalSwitchRequest request = new TerminalSwitchRequest(this);
		request.setTid(mTerminal.getTid());
		request.setWifiSetting(on ? 0 : 1);
		request.asyncExecute(callback);
	}
	
	private void getWifiNearby(){
		// No request is sent unless the terminal reports wifi status 1.
		if(mTerminal.getWifiStatus() != 1){
			return;
		}
		HttpCallback callback = new HttpCallback<JsonObject>(this) {

			@Override
			public void onSuccess(JsonObject result) {
				Gson gson = new Gson();
				wifiList.clear();
				// The "data" member of the response is parsed as a list of WifiNearby.
				wifiList = gson.fromJson(result.get("data"), new TypeToken<List<WifiNearby>>(){}.getType());
				
				// Lowest rssi first.
				Collections.sort(wifiList, new RssiComparator());
				WifiNearbyAdapter adapter = new WifiNearbyAdapter(WifiFindCarApp.this, wifiList);
				listWifiNearby.setAdapter(adapter);
			}
			
		};
		WifiNearbyRequest request = new WifiNearbyRequest(this);
		request.setTid(mTerminal.getTid());
		request.asyncExecute(callback);
	}
	
	//按信号强度排序附近WiFi
	class RssiComparator implements Comparator<WifiNearby>{

		@Override
		public int compare(WifiNearby node1, WifiNearby node2) {
			// Ascending by rssi: the higher value sorts later, and equal values compare as 0.
			if(node1.rssi > node2.rssi){
				return 1;
			}else if(node1.rssi < node2.rssi){
				return -1;
			}else{
				return 0;
			}
		}
	}
	
	@InjectClick(id=R.id.btn_switch)
	public void actionSwitch(View view){
		setWifi(false);
	}
	
	@InjectClick(id=R.id.btn_map)
	public void actionMap(View view){
		// Opens the map screen with the latest terminal data.
		Windows.getInstance().goWifiMapApp(this, mTerminal);
	}
	
	@InjectClick(id=R.id.btn_time)
	public void actionRefresh(View view){
		getWifiNearby();
	}
	
	@Override
	protected void onDestroy() {
		// Stop the timer, then null the handler so a task already running returns without posting.
		mTimer.cancel();
		mTimer = null;
		mHandler = null;
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Redraws the countdown when the window gains or loses focus, since the timer only redraws
		// on its 5-second ticks.
		setTimeProgress();
	}
	
	@Override
	public void onBackPressed() {
		// With tracking on, confirming sends a switch-off request and closes only on success; the
		// other button closes without changing anything.
		if(mTerminal.getWifi() == 1){
			new ConfirmDialog.Builder(this).setMessage(R.string.wifi_exit_notice).setListener(new ConfirmDialog.OnClickListener() {
				
				@Override
				public void onClick(Dialog dialog, int which) {
					if(which == DialogInterface.BUTTON_POSITIVE){
						//关闭find_car wifi
						setWifi(true);
					}else {
						finish();
					}
				}
			}).build().show();
		}else{
			finish();
		}
	}
}
