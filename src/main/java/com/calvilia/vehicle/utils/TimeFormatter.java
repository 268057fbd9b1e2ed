/*
 * Formats dates with three fixed Locale.CHINA patterns held as shared static SimpleDateFormat
 * instances in the default time zone. The millisecond and Calendar overloads convert to a Date and
 * hand it to the matching Date version. formatTime turns a duration in seconds into day, hour and
 * minute text using localized unit strings.
 */
package com.calvilia.vehicle.utils;

import android.content.Context;

import com.calvilia.vehicle.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeFormatter {
	public final static SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);//定义一种格式
	public final static SimpleDateFormat yyyyMMddHHmm = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);//定义一种格式
	public final static SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);//定义一种格式

	/**
	 * yyyy-MM-dd HH:mm
	 */
	public static String formatYMDHM(long millis) {
		return formatYMDHM(new Date(millis));
	}

	public static String formatYMDHMS(long millis) {
		return formatYMDHMS(new Date(millis));
	}

	/**
	 * yyyy-MM-dd
	 */
	public static String formatYMD(Date date) {
		return yyyyMMdd.format(date);
	}

	public static String formatYMDHM(Date date) {
		return yyyyMMddHHmm.format(date);
	}

	public static String formatYMDHMS(Date date) {
		return yyyyMMddHHmmss.format(date);
	}

	public static String formatYMDHM(Calendar calendar) {
		return formatYMDHM(calendar.getTime());
	}

	public static String formatYMDHMS(Calendar calendar) {
		return formatYMDHMS(calendar.getTime());
	}

	/**
	 * 将秒数格式化为天、小时、分钟，不足一分钟向上取整
	 */
	public static String formatTime(Context c, long seconds) {
		// For example, 3601 seconds gives 60 minutes with 1 second left over, which rounds up to
		// 61 and shows as 1 hour 1 minute. An input of 0 becomes 1 minute.
		long totalMinute = seconds / 60;
		if (totalMinute == 0 || seconds % 60 != 0) {
			totalMinute++;
		}
		long m = totalMinute % 60;
		long h = totalMinute / 60 % 24;
		long d = totalMinute / (60 * 24);
		StringBuilder time = new StringBuilder();
		// Zero units are left out, so 86400 seconds shows only as 1 day.
		if (d > 0) {
			time.append(d).append(c.getString(R.string.date_day));
		}
		if (h > 0) {
			time.append(h).append(c.getString(R.string.date_hour));
		}
		if (m > 0) {
			time.append(m).append(c.getString(R.string.date_minute));
		}
		return time.toString();
	}
}
