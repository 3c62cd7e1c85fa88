package com.welvavex.crashreport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.sync.report.ReportSubmitter;
import com.welvavex.agmantra.sync.report.log.LogReport;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.crash.CrashHandler;
import com.welvavex.mobile.log.LogDatabase;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Installs the handler that captures crash logs and reports the crash logs
 * saved in the log database to the application.
 */
public class CrashReporter {

	private static CrashReporter instance;
	LogDatabase store;
	long lastSendTime = -1; 
	private Context context = null;

	private CrashReporter(Context context) {
		this.context = context;
		store = new LogDatabase(context);
	}

	/**
	 * The first Context passed is kept for the life of the process; contexts given to later calls
	 * are ignored.
	 */
	public static synchronized CrashReporter getInstance(Context context) {
		if (instance == null) {
			instance = new CrashReporter(context);
		}
		return instance;
	}

	
	/**
	 * Method for installing the Handler for the uncaught exception
	 */
	public void installHandler() {
		Thread.UncaughtExceptionHandler currentHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		// Skips installing when a CrashHandler is already the default, so repeated calls never
		// wrap it twice; the previous handler is handed to the new one.
		if (!(currentHandler instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
					currentHandler, context));
		}
	}

	
	/**
	 * Method for Sending the crash Report on a background thread.
	 */
	public void sendCrashes(final Context context,
			final boolean enableSendErrorFlag,
			final boolean checkActivation, boolean enableRoamToWifi) {
		// With enableRoamToWifi false nothing is sent or deleted.
		if (enableRoamToWifi) {
			Thread sendThread = new Thread() {
				@Override
				public void run() {
					// Locking on store keeps two send threads from opening, reading and closing
					// the database at once.
					synchronized (store) {
						// Recorded before reading, so saveLastSendTime deletes only entries older
						// than the start of this run.
						lastSendTime = System.currentTimeMillis();
						try {
							store.open();
							boolean hasErrors = store.hasErrors();
							// With activation checking on and sending off, nothing is sent;
							// existing entries are pruned instead.
							if (checkActivation && !enableSendErrorFlag) {
								if (hasErrors) {
									// errors exist but are not sent now;
									// drop the entries older than this run
									saveLastSendTime();
								}
							} else if (enableSendErrorFlag || hasErrors) {
								// send errors
								Cursor cursor = store.queryAll();
								try {
									formatReport(cursor, context);
								} finally {
									cursor.close();
								}
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							// Runs on every outcome, including runtime exceptions that are not
							// caught above.
							store.close();
						}
					}
				}
			};
			sendThread.setName("send crash thread");
			sendThread.start();
		}
	}

	
	/**
	 * Method is for sending the Crash Report with formatted string as the Crash
	 * reason, device system version, system os version and applications version name with version code
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	private void formatReport(Cursor data, Context context)
			throws IllegalArgumentException, IllegalStateException, IOException {

		StringBuilder bufReport = new StringBuilder();
		OutdoorsApplication app;
		if (data.moveToFirst()) {
			// The context must be the OutdoorsApplication itself, or this cast throws
			// ClassCastException. An empty cursor sends nothing.
			app = ((OutdoorsApplication) context);
			bufReport.append("AppVersion:").append(getVersionInfo())
					.append("\n").append("AppName:")
					.append(app.getAppName()).append("\n")
					.append("Device:").append(android.os.Build.MANUFACTURER)
					.append(" ").append(android.os.Build.MODEL).append("\n")
					.append("Android:").append(android.os.Build.VERSION.RELEASE)
					.append("\n");

			do {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss");
				// Column 0 is left out. Columns other than the four named get only their name and
				// a colon.
				for (int idx = 1; idx < data.getColumnCount(); idx++) {
					String columnName = data.getColumnName(idx);
					bufReport.append(columnName).append(":");

					if ("date".equals(columnName)) {
						// Formatted in the device's default time zone, with no zone suffix.
						bufReport.append(formatter.format(new Date(data
								.getLong(idx))));
					} else if ("message".equals(columnName)) {
						bufReport.append(data.getString(idx));
					} else if ("type".equals(columnName)) {
						bufReport.append(Integer.toString(data.getInt(idx)));
					} else if ("version".equals(columnName)) {
						bufReport.append(data.getString(idx));
					}
					bufReport.append("\n");
				}
				bufReport.append("\n").append(
						"******************************").append("\n");
			} while (data.moveToNext());
			// The report goes to the server as a diagnostic log; once it is there, the entries
			// older than this run are dropped.
			LogReport report = new LogReport(LogReport.TYPE_DIAG);
			report.setLogData(bufReport.toString());
			if (new ReportSubmitter(context).submitReport(Session.getInstance(context), report, null)) {
				saveLastSendTime();
			}
		}
	}

	
	
	/**
	 * Method for getting the Version information of the application
	 */
	private String getVersionInfo() {
		String versionInfo = null;
		try {
			PackageInfo packageInfo = null;
			packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			// Version code 12 with name "1.2" gives "12,1.2"; on NameNotFoundException null is
			// returned and appended as "null".
			versionInfo = packageInfo.versionCode + ","
					+ packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		return versionInfo;

	}

	public void saveLastSendTime() {
		// -1 means no send run has set the time yet; then everything older than now is deleted.
		if (lastSendTime == -1) {
			lastSendTime = System.currentTimeMillis(); 
		} 
		if (store != null) {
			store.deleteOlderThan(lastSendTime);
		}
	}
}
