/*
 * Counterpart of InjectActivity built on FragmentActivity: it sets the layout from
 * @InjectContentView, runs com.calvilia.inject.Inject.init on itself, and offers the same
 * class-based start and shared-Toast helpers.
 */
package com.calvilia.vehicle.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calvilia.inject.annotation.InjectContentView;

public class InjectFragmentActivity extends FragmentActivity{

	private Toast msgToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		msgToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		if (getClass().isAnnotationPresent(InjectContentView.class)) {
			int layout = getClass().getAnnotation(InjectContentView.class).layout();
			// Set before injection so the injector runs with the layout already in place.
			setContentView(layout);
		}
		com.calvilia.inject.Inject.init(this);
	}
	
	public void startActivity(Class<?> clazz) {
		startActivity(new Intent(this, clazz));
	}

	public void startActivity(Class<?> clazz, int enterAnim, int exitAnim) {
		startActivity(new Intent(this, clazz));
		overridePendingTransition(enterAnim, exitAnim);
	}
	
	/**
	 * One Toast is reused, so a new message replaces the visible text instead of stacking toasts.
	 */
	private void showToast(String msg){
		msgToast.setText(msg);
		msgToast.show();
	}
	
	public void showLongToast(int resId){
		showLongToast(getString(resId));
	}

	public void showLongToast(String msg) {
		msgToast.setDuration(Toast.LENGTH_LONG);
		showToast(msg);
	}

	public void showShortToast(int resId) {
		showShortToast(getString(resId));
	}

	public void showShortToast(String msg) {
		msgToast.setDuration(Toast.LENGTH_SHORT);
		showToast(msg);
	}
}
