/*
 * Orders objects by comparing their toString() values in natural String order.
 */
package com.calvilia.vehicle.utils;

import java.util.Comparator;

public class DataComparator<T> implements Comparator<T> {
	@Override
	public int compare(T t1, T t2) {
		// A null argument throws NullPointerException, and numbers compare as text, so "10" sorts
		// before "9".
		return t1.toString().compareTo(t2.toString());
	}
}
