/*
 * Base Activity that sets the layout named by an @InjectContentView class annotation and then runs
 * Inject on itself. It also offers shortcuts for starting activities and showing long or short
 * toasts.
 */
package com.calvilia.inject.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectContentView;

public class InjectActivity extends Activity {

	private Toast msgToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A single Toast is created once and reused, so a new message replaces the text of the one
		// on screen.
		msgToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		if (getClass().isAnnotationPresent(InjectContentView.class)) {
			InjectContentView injectLayout = getClass().getAnnotation(InjectContentView.class);
			// The layout must be set before Inject.init so that view fields and handlers resolve
			// against it.
			setContentView(injectLayout.layout());
		}
		Inject.init(this);
	}

	public void startActivity(Class<?> clazz) {
		startActivity(new Intent(this, clazz));
	}

	public void startActivity(Class<?> clazz, int enterAnim, int exitAnim) {
		startActivity(new Intent(this, clazz));
		// Calling this right after startActivity applies the given enter and exit animations to
		// that transition.
		overridePendingTransition(enterAnim, exitAnim);
	}

	private void showToast(String text) {
		msgToast.setText(text);
		msgToast.show();
	}

	public void showLongToast(int id) {
		showLongToast(getString(id));
	}

	public void showLongToast(String text) {
		msgToast.setDuration(Toast.LENGTH_LONG);
		showToast(text);
	}

	public void showShortToast(int id) {
		showShortToast(getString(id));
	}

	public void showShortToast(String text) {
		msgToast.setDuration(Toast.LENGTH_SHORT);
		showToast(text);
	}
}
