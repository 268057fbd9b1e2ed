/*
 * Fragment base class whose onCreateView inflates the layout named by @InjectContentView and whose
 * onActivityCreated runs Inject against that view. Toast helpers share one reused Toast that is
 * created in onActivityCreated, so they work only after that call.
 */
package com.calvilia.inject.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calvilia.inject.Inject;
import com.calvilia.inject.annotation.InjectContentView;

public class InjectFragment extends Fragment {

	private Toast msgToast;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		msgToast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
		// getView returns the view made in onCreateView, and by this point the host Activity is
		// attached, so getActivity supplies the context for resources, services and extras.
		Inject.init(this, getView());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getClass().isAnnotationPresent(InjectContentView.class)) {
			InjectContentView injectLayout = getClass().getAnnotation(InjectContentView.class);
			// Passing false for attachToRoot leaves adding the view to the container to the
			// fragment manager.
			return inflater.inflate(injectLayout.layout(), container, false);
		} else {
			return super.onCreateView(inflater, container, savedInstanceState);
		}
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
