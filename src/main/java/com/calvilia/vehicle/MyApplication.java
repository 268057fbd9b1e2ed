/*
 * Runs process-wide setup when the app starts: it binds the preferences store, starts logging,
 * loads a hotfix patch through Sophix and asks the server whether a newer app version exists.
 * onCreate fixes the order of these steps, and both network-facing steps report back through
 * callbacks: the update check may post a notification, and the patch listener either logs the
 * outcome or relaunches the app.
 */
package com.calvilia.vehicle;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.calvilia.vehicle.app.UpdateApp;
import com.calvilia.vehicle.net.HttpCallback;
import com.calvilia.vehicle.net.HttpUtils;
import com.calvilia.vehicle.net.request.CheckUpdateRequest;
import com.calvilia.vehicle.utils.LogManager;
import com.google.gson.JsonObject;
import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// Settings is bound first because every Settings accessor reads the static preferences
		// object that this call sets.
		Settings.setSettings(this);
		// Logging starts before init() because the patch listener in initHotfix writes through
		// LogManager.
		LogManager.init(this);
		init();
	}

	public void initBaiduMap() {
		SDKInitializer.initialize(this);
	}

	private void init() {
		initHotfix();
		checkUpdate();
	}

	private void checkUpdate() {
		HttpCallback callback = new HttpCallback<JsonObject>(this, false) {

			@Override
			public void onSuccess(JsonObject result) {
				// Compares the installed version code with the server's "version" field. With 148
				// installed and 150 on the server, a notification is posted. With an equal or
				// lower value, or with no "version" key, nothing happens.
				int code = HttpUtils.getVersionCode(MyApplication.this.getApplicationContext());
				JsonObject data = result.getAsJsonObject();
				if (data.has("version")) {
					int latestCode = data.get("version").getAsInt();
					if (code < latestCode) {
						Intent intent = new Intent(context, UpdateApp.class);
						intent.putExtra("path", data.get("href").getAsString());
						// latestCode is both the PendingIntent request code and the notification
						// id, so repeated checks that report the same version replace a single
						// notification, and FLAG_UPDATE_CURRENT refreshes its "path" extra.
						PendingIntent pendingIntent = PendingIntent.getActivity(context, latestCode,
								intent, PendingIntent.FLAG_UPDATE_CURRENT);
						Notification.Builder builder = new Notification.Builder(context);
						builder.setContentText(MyApplication.this.getString(R.string.update_contents,
								data.get("name").getAsString()));
						builder.setContentTitle(MyApplication.this.getString(R.string.app_name_official));
						builder.setSmallIcon(R.mipmap.app_icon_official);
						builder.setTicker(
								MyApplication.this.getString(R.string.update_contents, data.get("name").getAsString()));
						builder.setAutoCancel(true);
						builder.setWhen(System.currentTimeMillis());
						builder.setContentIntent(pendingIntent);
						Notification n = builder.build();
						NotificationManager nm = (NotificationManager) MyApplication.this.getSystemService(NOTIFICATION_SERVICE);
						nm.notify(latestCode, n);
					}
				}
			}
		};
		new CheckUpdateRequest(MyApplication.this).asyncExecute(callback);
	}

	private void initHotfix() {
		SophixManager.getInstance()
				.setContext(this)
				.setAppVersion(BuildConfig.VERSION_NAME)
				.setAesKey(null)
				.setEnableDebug(false)
				.setPatchLoadStatusStub(new PatchLoadStatusListener() {
					@Override
					public void onLoad(final int mode, final int code, final String msg, final int handlePatchVersion) {
						// 1: patch loaded, 12: patch needs a relaunch to take effect
						if (code == 1) {
							LogManager.showLog("热修复补丁加载【成功】");
						} else if (code == 12) {
							restartApp();
						} else {
							LogManager.showLog("热修复补丁加载【失败】");
						}
					}
				}).initialize();
		// Runs after initialize() so that the status stub registered above receives the outcome of
		// this query.
		SophixManager.getInstance().queryAndLoadNewPatch();
	}

	private void restartApp() {
		Toast.makeText(this, R.string.restart_app_notice, Toast.LENGTH_LONG).show();
		new Thread() {
			@Override
			public void run() {
				// The pause gives the long toast time to be seen before the process goes away.
				SystemClock.sleep(4000);
				Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(
						getBaseContext().getPackageName());
				PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
				AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				// The alarm is set before the process is killed, so the system fires the launch
				// intent about one second later and brings the app back up.
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
				SophixManager.getInstance().killProcessSafely();
			}
		}.start();
	}

}
