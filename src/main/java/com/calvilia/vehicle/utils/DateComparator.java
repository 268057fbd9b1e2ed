/*
 * Orders objects by their toString() text lexicographically, so "10" sorts before "9".
 */
package com.calvilia.vehicle.utils;

import java.util.Comparator;

public class DateComparator<T> implements Comparator<T> {
	@Override
	public int compare(T object1, T object2) {
		return object1.toString().compareTo(object2.toString());
	}
}
