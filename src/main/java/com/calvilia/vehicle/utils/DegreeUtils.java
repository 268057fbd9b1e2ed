/*
 * Maps a heading in degrees to one of eight string resources, one for each 45-degree sector
 * centred on 0, 45, 90 and so on.
 */
package com.calvilia.vehicle.utils;

import com.calvilia.vehicle.R;

public class DegreeUtils {
	private static int[] RES = {R.string.degree_01, R.string.degree_02, R.string.degree_03, R.string.degree_04,
			R.string.degree_05, R.string.degree_06, R.string.degree_07, R.string.degree_08};
	private static int[] ARRAY = {0, 45, 90, 135, 180, 225, 270, 315, 360};

	public static int getDirectionString(float degree) {
		// Adding 22.5 centres each sector. For example, 350 becomes 372, then 12, which gives
		// RES[0], and 100 becomes 122, which gives RES[2]. A negative result such as -77 matches
		// no range and also falls back to RES[0].
		int direction = (int) (degree + 22.5) % 360;
		for (int i = 2; i < ARRAY.length; i++) {
			if (ARRAY[i - 1] <= direction && direction < ARRAY[i]) {
				return RES[i - 1];
			}
		}
		return RES[0];
	}
}
