package com.welvavex.mobile.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's shared helpers: server dates (ISO 8601, UTC), dates and decimals for display, named
 * worker threads, the network state, the storage folder, log paths and zips, and daily checks.
 */
public class DateFormatter {

	private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final long DAY_MS = 24L * 60 * 60 * 1000;
	private static String basePath = null;

	/** A server date: ISO 8601 in UTC. */
	public static String format(Date date) {
		SimpleDateFormat f = new SimpleDateFormat(UTC_FORMAT, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}

	/** Reads a server date (ISO 8601, UTC unless it names an offset), or null. */
	public static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		String s = text.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		SimpleDateFormat f = new SimpleDateFormat(s.length() > 19 ? "yyyy-MM-dd'T'HH:mm:ssZ" : "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			return f.parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String formatDate(Date date, Context context) {
		return android.text.format.DateFormat.getDateFormat(context).format(date);
	}

	public static String formatDateTime(Date date, Context context) {
		return formatDate(date, context) + " " + android.text.format.DateFormat.getTimeFormat(context).format(date);
	}

	/** The time of day of a date written by Date.toString(); the text itself if it is not one. */
	public static String formatDateString(String text) {
		try {
			Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(text);
			return DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
		} catch (ParseException e) {
			return text;
		}
	}

	/** A time for the log. */
	public static String formatTime(long timeMs) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMs));
	}

	/** A decimal written with '.' in the user's locale, e.g. "3.14" as "3,14". */
	public static String localizeDecimal(String value) {
		if (value == null) {
			return null;
		}
		return value.replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
	}

	/** A decimal typed in the user's locale written with '.', so that it parses. */
	public static String normalizeDecimal(String value) {
		if (value == null) {
			return null;
		}
		return value.replace(DecimalFormatSymbols.getInstance().getDecimalSeparator(), '.');
	}

	public static String formatDecimal(int scale, double value) {
		return localizeDecimal(toPlainString(round(scale, value)));
	}

	/** An area for display, with two decimals. */
	public static String formatArea(String area) {
		return formatDecimal(2, Double.parseDouble(normalizeDecimal(area)));
	}

	public static BigDecimal round(int scale, double value) {
		return new BigDecimal(Double.toString(value)).setScale(scale, RoundingMode.HALF_UP);
	}

	public static String toPlainString(BigDecimal value) {
		return value.toPlainString();
	}

	/** The live thread with this name, or null. */
	public static Thread getThread(String name) {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(name) && thread.isAlive()) {
				return thread;
			}
		}
		return null;
	}

	public static boolean isThreadRunning(String name) {
		return getThread(name) != null;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Deletes a file, or a folder with all it holds. */
	public static void deleteFile(String path) {
		delete(new File(path));
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	public static void setBasePath(String path) {
		basePath = path;
	}

	/** The folder where the app keeps its files. */
	public static String getStoragePath(Context context) {
		if (basePath != null) {
			return basePath;
		}
		File dir = context.getExternalFilesDir(null);
		return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
	}

	/** The path of the log file fileName in the folder directory of the app's storage. */
	public static String getLogPaths(Context context, String directory, String fileName) {
		return new File(new File(getStoragePath(context), directory), fileName).getAbsolutePath();
	}

	public static void zipFiles(String[] files, String zipPath) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath));
		try {
			byte[] buffer = new byte[8192];
			for (String path : files) {
				zip.putNextEntry(new ZipEntry(new File(path).getName()));
				InputStream in = new FileInputStream(path);
				try {
					for (int n; (n = in.read(buffer)) > 0; ) {
						zip.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				zip.closeEntry();
			}
		} finally {
			zip.close();
		}
	}

	/** True once a day for the update check; each true answer starts the next day. */
	public static boolean isDailyCheckDue(Context context) {
		return isDue(context, "daily_check_time");
	}

	/** True once a day for the dealer data update. */
	public static boolean isUpdateDue(Context context) {
		return isDue(context, "dealer_update_time");
	}

	private static boolean isDue(Context context, String key) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		long now = System.currentTimeMillis();
		if (now - prefs.getLong(key, 0) < DAY_MS) {
			return false;
		}
		prefs.edit().putLong(key, now).apply();
		return true;
	}
}
