/*
 * Dialog base class that, when its class carries @InjectContentView, sets that layout and injects
 * into itself.
 */
package com.calvilia.inject.app;

import android.app.Dialog;
import android.content.Context;

import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectContentView;

public class InjectDialog extends Dialog {

	public InjectDialog(Context context) {
		this(context, 0);
	}

	public InjectDialog(Context context, int theme) {
		super(context, theme);

		// layout
		if (getClass().isAnnotationPresent(InjectContentView.class)) {
			InjectContentView injectLayout = getClass().getAnnotation(InjectContentView.class);
			setContentView(injectLayout.layout());
			// Injection runs only inside this branch, so a subclass without the annotation gets no
			// field or handler injection at all.
			Inject.init(this, getWindow().getDecorView());
		}

	}

}
