package com.calvilia.vehicle.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug logging through android.util.Log. After init, each line is also appended to a file of
 * the day (yyyy-MM-dd.log) in getLogDir(), which the log list shows.
 */
public class LogManager {

	private static final String TAG = "vehicle";

	private static File logDir;
	private static final SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
	private static final SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	public static void init(Context context) {
		logDir = new File(context.getFilesDir(), "log");
		logDir.mkdirs();
	}

	/**
	 * The folder of the log files; null before init.
	 */
	public static File getLogDir() {
		return logDir;
	}

	public static void showLog(String msg) {
		showLog(TAG, msg);
	}

	public static synchronized void showLog(String tag, String msg) {
		Log.d(tag, msg);
		if (logDir == null) {
			return;
		}
		Date now = new Date();
		File file = new File(logDir, day.format(now) + ".log");
		try (FileWriter writer = new FileWriter(file, true)) {
			writer.write(time.format(now) + " " + tag + ": " + msg + "\n");
		} catch (IOException e) {
			Log.w(TAG, "log file not written", e);
		}
	}
}
