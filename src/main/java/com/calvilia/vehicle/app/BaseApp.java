package com.calvilia.vehicle.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvilia.vehicle.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen. It keeps a registry of the live screens (added in onCreate, removed in
 * onDestroy, the resumed one remembered) and finds the shared title bar itself, since Inject only
 * scans the subclass's own members.
 */
public class BaseApp extends InjectFragmentActivity {

	private static final List<BaseApp> activities = new ArrayList<BaseApp>();
	private static BaseApp onShow;

	/** Title of the shared title bar (layout/head), or null on a screen without one. */
	protected TextView titleView;
	protected ImageView btnBack;
	/** When true, a touch outside the focused input hides the keyboard. */
	protected boolean mIsHideKeyboardWhenTouchBlank = true;

	/** Hands every broadcast it receives on to onReceive(Intent). */
	protected BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BaseApp.this.onReceive(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activities.add(this);
		titleView = (TextView) findViewById(R.id.head_title);
		btnBack = (ImageView) findViewById(R.id.head_back_btn);
		if (btnBack != null) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		onShow = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (onShow == this) {
			onShow = null;
		}
	}

	@Override
	protected void onDestroy() {
		activities.remove(this);
		super.onDestroy();
	}

	public void onReceive(Intent intent) {
	}

	/** Shows the title bar's back button as the screen's close button. */
	public void enableClose() {
		if (btnBack != null) {
			btnBack.setVisibility(View.VISIBLE);
		}
	}

	public void finishAllActivities() {
		for (Activity activity : new ArrayList<BaseApp>(activities)) {
			activity.finish();
		}
	}

	public void removeActivity(Class<?>... classes) {
		for (BaseApp activity : new ArrayList<BaseApp>(activities)) {
			for (Class<?> clazz : classes) {
				if (activity.getClass() == clazz) {
					activity.finish();
				}
			}
		}
	}

	public boolean hasActivity(Class<?> clazz) {
		for (BaseApp activity : activities) {
			if (activity.getClass() == clazz && !activity.isFinishing()) {
				return true;
			}
		}
		return false;
	}

	public boolean isActivityOnShow(Class<?> clazz) {
		return onShow != null && onShow.getClass() == clazz;
	}

	/** Closes the vehicle list screens, so that the map is in front again. */
	public void closeVehicleList() {
		removeActivity(MotorcadeListApp.class, MotorcadeStatisticsListApp.class, SearchApp.class,
				VehicleInfoApp.class);
	}

	public void hideKeyboard() {
		View focus = getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mIsHideKeyboardWhenTouchBlank && ev.getAction() == MotionEvent.ACTION_DOWN) {
			View focus = getCurrentFocus();
			if (focus instanceof EditText) {
				Rect rect = new Rect();
				focus.getGlobalVisibleRect(rect);
				if (!rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
					hideKeyboard();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
