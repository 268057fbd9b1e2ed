package com.calvilia.vehicle.utils;

import android.util.SparseArray;
import android.view.View;

/**
 * Per-row view cache for adapters: the row's tag holds a ViewLoader that remembers each child
 * found by id, so a recycled row looks each child up only once. Only the row itself gets a tag.
 */
public class ViewLoader {

	private final SparseArray<View> views = new SparseArray<View>();

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View convertView, int id) {
		ViewLoader loader = (ViewLoader) convertView.getTag();
		if (loader == null) {
			loader = new ViewLoader();
			convertView.setTag(loader);
		}
		View child = loader.views.get(id);
		if (child == null) {
			child = convertView.findViewById(id);
			loader.views.put(id, child);
		}
		return (T) child;
	}
}
