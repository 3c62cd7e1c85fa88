/*
 * Starts one logcat process limited to this app's pid and a named thread that passes each output
 * line to AppLogger.write. onDestroy kills the process, which ends the thread's loop, and closes
 * the log file.
 */
package com.welvavex.mobile.android.log;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * While it runs, copies this process's log (logcat) into the app's log file (AppLogger).
 */
public class LogReaderService extends Service {

	private java.lang.Process logcat = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A repeated start command finds the process already running and starts no second reader.
		if (logcat == null) {
			final AppLogger logger = AppLogger.getInstance(this);
			try {
				logcat = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time", "--pid=" + Process.myPid() });
			} catch (IOException e) {
				// Without logcat there is nothing to copy, so the service stops and asks not to be
				// restarted.
				stopSelf();
				return START_NOT_STICKY;
			}
			final BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
			new Thread("LogReaderService") {
				@Override
				public void run() {
					try {
						// readLine returns null once logcat's output ends, for example after
						// onDestroy destroys the process.
						for (String line; (line = reader.readLine()) != null; ) {
							logger.write(line);
						}
					} catch (IOException e) {
						// logcat ended
					}
				}
			}.start();
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (logcat != null) {
			logcat.destroy();
			logcat = null;
		}
		AppLogger.getInstance(this).close();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
