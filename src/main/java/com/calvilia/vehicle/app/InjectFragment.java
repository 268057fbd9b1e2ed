/*
 * Base Fragment that inflates its layout from @InjectContentView in onCreateView and passes itself
 * and that view to com.calvilia.inject.Inject.init once the activity is created. Toast helpers
 * reuse one Toast made at that same point, so they work only after onActivityCreated has run.
 */
package com.calvilia.vehicle.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calvilia.inject.annotation.InjectContentView;

public class InjectFragment extends Fragment{
	
	private Toast msgToast;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		msgToast = Toast.makeText(getActivity(), "", Toast.LENGTH_LONG);
		// getView() returns the view from onCreateView, so injection runs after the layout exists.
		com.calvilia.inject.Inject.init(this,getView());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getClass().isAnnotationPresent(InjectContentView.class)) {
			int layout = getClass().getAnnotation(InjectContentView.class).layout();
			// attachToRoot is false because the fragment system adds the returned view to the
			// container itself.
			return inflater.inflate(layout, container, false);
		}else{
			return super.onCreateView(inflater, container, savedInstanceState);
		}
	}
	
	private void showToast(String msg){
		msgToast.setText(msg);
		msgToast.show();
	}
	
	public void showLongToast(int resId) {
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
