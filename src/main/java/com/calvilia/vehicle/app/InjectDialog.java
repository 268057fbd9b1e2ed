package com.calvilia.vehicle.app;

import android.app.Dialog;
import android.content.Context;

import com.calvilia.inject.annotation.InjectContentView;

public class InjectDialog extends Dialog{

	public InjectDialog(Context context) {
		this(context, 0);
	}
	
	/**
	 * Layout and injection happen in this constructor, which the one-argument constructor calls
	 * with the default theme.
	 */
	public InjectDialog(Context context,int theme) {
		super(context,theme);
		if (getClass().isAnnotationPresent(InjectContentView.class)) {
			setContentView(getClass().getAnnotation(InjectContentView.class).layout());
			com.calvilia.inject.Inject.init(this, getWindow().getDecorView());
		}
	}
}
