package com.calvilia.vehicle.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

public class Tools {

	private static String uuid;

	/**
	 * Raw GPS values in 1/3600000 degree to a Baidu (BD-09) point, e.g. 113400000 gives 31.5
	 * degrees before the conversion.
	 */
	public static LatLng convertLatLng(double latitude, double longitude) {
		CoordinateConverter converter = new CoordinateConverter();
		converter.from(CoordinateConverter.CoordType.GPS);
		converter.coord(new LatLng(latitude / 3600000.0, longitude / 3600000.0));
		return converter.convert();
	}

	/**
	 * dp to px, rounded to the nearest pixel.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 判断是否拥有可用的经纬度: either coordinate above 0.00001 degrees counts as a fix.
	 */
	public static boolean isAvailablePoint(LatLng latLng) {
		return Math.abs(latLng.latitude) > 0.00001 || Math.abs(latLng.longitude) > 0.00001;
	}

	/**
	 * Rounds half up to the given number of decimal places.
	 */
	public static double decimalFormat(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * 将秒数格式化为小时、分钟、秒，e.g. 3725 gives "1小时2分5秒" and 0 gives "0秒".
	 */
	public static String formatSecond(int seconds) {
		int h = seconds / 3600;
		int m = seconds % 3600 / 60;
		int s = seconds % 60;
		StringBuilder time = new StringBuilder();
		if (h > 0) {
			time.append(h).append("小时");
		}
		if (m > 0) {
			time.append(m).append("分");
		}
		if (s > 0 || time.length() == 0) {
			time.append(s).append("秒");
		}
		return time.toString();
	}

	/**
	 * Sets the list's height to the sum of its rows and dividers, so the caller can read it back
	 * from getLayoutParams().height.
	 */
	public static void setListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	/**
	 * The id this installation gives the push server, made once per process.
	 */
	public static synchronized String getUUID() {
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
		}
		return uuid;
	}

	/**
	 * Asks for the permission when it is not granted yet; returns whether it was granted already.
	 */
	public static boolean checkAndRequestForPermissions(Activity activity, String permission) {
		if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		activity.requestPermissions(new String[]{permission}, 0);
		return false;
	}

	/**
	 * 判断应用是否已安装
	 */
	public static boolean isAppAvailable(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static LatLng bdLocationToGeoPoint(BDLocation location) {
		return new LatLng(location.getLatitude(), location.getLongitude());
	}
}
