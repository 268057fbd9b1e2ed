package com.calvilia.vehicle.app;

import android.app.Dialog;
import android.content.Context;

import com.calvilia.inject.annotation.InjectContentView;

public class InjectDialog extends Dialog{

	public InjectDialog(Context context) {
		super(context, 0);
	}
	
	/**
	 * Layout and injection happen only in this constructor. The one-argument constructor does
	 * neither.
	 */
	public InjectDialog(Context context,int theme) {
		super(context,theme);
		if (getClass().isAnnotationPresent(InjectContentView.class)) {
			setContentView(getClass().getAnnotation(InjectContentView.class).layout());
			com.calvilia.inject.Inject.init(this, getWindow().getDecorView());
		}
	}
}
