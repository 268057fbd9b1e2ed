package com.calvilia.vehicle.app.fragment;

import android.content.Context;

import com.calvilia.vehicle.app.InjectFragment;
import com.calvilia.vehicle.app.MainApp;

/**
 * Base of MainApp's tab fragments: mainApp is the hosting MainApp, set on attach, before the
 * subclasses' onActivityCreated runs.
 */
public class BaseFragment extends InjectFragment {

	protected MainApp mainApp;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mainApp = (MainApp) context;
	}
}
