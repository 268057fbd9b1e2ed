/*
 * Help-center screen. It shows the app version and opens web pages and the phone dialer. init
 * reads a base host from the manifest meta-data "calvilia.host" into head. The two page actions
 * append a path to head and open it with ACTION_VIEW. The call action asks for confirmation first,
 * and the positive button then opens the dialer with the number shown on screen.
 */
package com.calvilia.vehicle.app;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calvilia.inject.annotation.InjectClick;
import com.calvilia.inject.annotation.InjectContentView;
import com.calvilia.inject.annotation.InjectView;
import com.calvilia.vehicle.R;
import com.calvilia.vehicle.dialog.ConfirmDialog;
import com.calvilia.vehicle.net.HttpUtils;
import com.umeng.analytics.MobclickAgent;

@InjectContentView(layout = R.layout.app_help)
public class HelpApp extends BaseApp {

	@InjectView(id = R.id.tv_version)
	private TextView tvVersion;

	@InjectView(id = R.id.tv_num)
	private TextView tvNum;

	/**
	 * Stays empty if the meta-data lookup throws, in which case the page links become just the
	 * bare paths.
	 */
	private String head = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleView.setText(R.string.help_center);
		init();
	}

	private void init() {
		// Example: a version name of "1.2.0" is shown as "v1.2.0".
		tvVersion.setText(String.format("v%1$s", HttpUtils.getVersionName(this)));
		try {
			// GET_META_DATA is needed for metaData to be filled in on the returned
			// ApplicationInfo.
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			head = appInfo.metaData.getString("calvilia.host");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@InjectClick(id = R.id.layout_back)
	public void actionBack(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Builds head plus "/service.html" and hands it to whichever app handles ACTION_VIEW for
		// that URI.
		Uri uri = Uri.parse(head + "/service.html");
		intent.setData(uri);
		startActivity(intent);
	}

	@InjectClick(id = R.id.layout_fqa)
	public void actionFQA(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(head + "/faq.html");
		intent.setData(uri);
		startActivity(intent);
	}

	@InjectClick(id = R.id.layout_call)
	public void actionCall(View view) {
		// Only the right button is set, and the listener acts only on the positive button.
		new ConfirmDialog.Builder(HelpApp.this).setMessage(R.string.help_phone_tibs).setListener(contactUsListener).setTitle(R.string.contact_us).setRightButton(R.string.help_phone_btn).build().show();
	}

	final ConfirmDialog.OnClickListener contactUsListener = new ConfirmDialog.OnClickListener() {
		@Override
		public void onClick(Dialog dialog, int which) {
			if (which == Dialog.BUTTON_POSITIVE) {
				// The number comes from tvNum's displayed text, so the dialer gets exactly what
				// the screen shows. ACTION_DIAL only pre-fills the dialer and does not place the
				// call.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse(String.format("tel:%1$s", tvNum.getText().toString())));
				startActivity(intent);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(getClass().getSimpleName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
	}
}
