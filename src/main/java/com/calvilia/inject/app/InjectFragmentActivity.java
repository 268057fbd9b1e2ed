/*
 * FragmentActivity counterpart of InjectActivity, with the same layout handling, injection and
 * helpers for a host that needs the androidx fragment support.
 */
package com.calvilia.inject.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectContentView;

public class InjectFragmentActivity extends FragmentActivity {

	private Toast msgToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The toast is built before injection, so handlers bound by Inject can show messages as
		// soon as they fire.
		msgToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		if (getClass().isAnnotationPresent(InjectContentView.class)) {
			InjectContentView injectLayout = getClass().getAnnotation(InjectContentView.class);
			setContentView(injectLayout.layout());
		}
		// Injection uses the window's decor view as root, so only views of this activity's own
		// window are found, not views that an attached fragment adds later.
		Inject.init(this);
	}

	public void startActivity(Class<?> clazz) {
		startActivity(new Intent(this, clazz));
	}

	public void startActivity(Class<?> clazz, int enterAnim, int exitAnim) {
		startActivity(new Intent(this, clazz));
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
