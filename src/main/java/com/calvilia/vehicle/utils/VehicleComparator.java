/*
 * Orders vehicles by name in reverse lexicographic order by comparing the second name to the
 * first, so "B" precedes "A".
 */
package com.calvilia.vehicle.utils;

import com.calvilia.vehicle.bean.BaseVehicle;

import java.util.Comparator;

public class VehicleComparator<T extends BaseVehicle> implements Comparator<T> {

	@Override
	public int compare(T vehicle1, T vehicle2) {
		// 按车名倒序排序
		return (vehicle2.getName().compareTo(vehicle1.getName()));
	}
}
