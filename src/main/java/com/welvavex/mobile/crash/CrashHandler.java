/*
 * Records an uncaught exception and then ends or hands it on. The stack trace is rendered to one
 * string, which goes to the debug log, is appended to a crash file in the cache directory, and is
 * stored in the log database with the app version. Failures in the file and database steps are
 * logged and swallowed, so the final step still runs. An OutOfMemoryError with a context ends the
 * process here; any other throwable goes to the handler passed in.
 */
package com.welvavex.mobile.crash;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Log;

import com.welvavex.mobile.log.DebugLog;
import com.welvavex.mobile.log.LogDatabase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Name of the crash file created under the external cache directory, or under the internal
	 * cache when no external one is available.
	 */
	public static final String CRASH_LOG_FILE = "CrashLog.txt";
	
	/**
	 * Handler that receives every throwable except an OutOfMemoryError when a context is set.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	
	private Context context;
	
	public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler, Context context){
		this.defaultHandler = defaultHandler;
		this.context = context;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// The trace is captured once and the same text is written to all three destinations.
		throwable.printStackTrace(pw);
		DebugLog.printLine(sw.toString());
		writeCrashLog(sw.toString());
		// The log database keeps it for CrashReporter, which reports it at the next start.
		LogDatabase log = null;
		try {
			log = new LogDatabase(context).open();
			log.insertError(sw.toString(), getAppVersion());
		} catch (RuntimeException e) {
			Log.e(CrashHandler.class.getSimpleName(), e.getMessage(), e);
		} finally {
			try {
				if (log != null) {
					log.close();
				}
			} catch (RuntimeException e) {
				Log.e(CrashHandler.class.getSimpleName(), e.getMessage(), e);
			}
		}
		// Only this case skips the handler passed in.
		if (throwable instanceof OutOfMemoryError && context != null) {
			exitProcess();
		} else {
			defaultHandler.uncaughtException(thread, throwable);
		}
	}
	
	private void writeCrashLog(String errorLog) {
		FileOutputStream fileOutput = null;
		try {
			File crashLog = null;
			File rootPath = context.getExternalCacheDir();
			if (rootPath == null) {
				rootPath = context.getCacheDir();
			}
			crashLog = new File(rootPath, CRASH_LOG_FILE);
			// A file over 5 MiB (5,242,880 bytes) is deleted before writing, so the log starts
			// over instead of growing without bound.
			if (crashLog.exists() && crashLog.length() > 5 * 1024 * 1024) {
				crashLog.delete();
			}
			// Opened in append mode, so each crash adds a new entry after the earlier ones.
			fileOutput = new FileOutputStream(crashLog, true);
			Date now = new Date();
			// A null version is printed as the text "null" by string concatenation.
			String crashLogEntry = "Application Version:" + getAppVersion() + "\nCrash Date:" + now.toLocaleString()
				+ "\nLocale:" + Locale.getDefault().toString() + "\nCrash Log:\n" + errorLog + "\n------------------XXXXX--------------------\n";
			fileOutput.write(crashLogEntry.getBytes());
			fileOutput.flush();
		} catch (FileNotFoundException fnfe) {
			Log.e(CrashHandler.class.getSimpleName(), fnfe.getMessage(), fnfe);
		} catch (IOException ioe) {
			Log.e(CrashHandler.class.getSimpleName(), ioe.getMessage(), ioe);
		} finally {
			try {
				if (fileOutput != null) {
					fileOutput.close();
				}
			} catch (IOException e) {
				Log.e(CrashHandler.class.getSimpleName(), e.getMessage(), e);
			}
		}
	}
	
	private String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A null result leaves the version blank in the database row and shows "null" in the
			// crash file.
			return null;
		}
	}
	
	/**
	 * Starts a thread running its own Looper, waits six seconds, and then ends the process with
	 * exit status 10.
	 */
	private void exitProcess() {
		// Need to catch Throwable so that we can print stack traces for OutOfMemory
		// errors, which extend Error (versus just Exceptions).
		try {
			// Start a new thread that runs its own Looper.
			Thread newThread = new Thread(){
				@Override
				public void run(){
					Looper.prepare();
					Looper.loop();
				} 
			};
			newThread.start();
			try {
				Thread.sleep(6000); 
			} catch (InterruptedException e) {
				// ignored
			}
			System.exit(10);
			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

}
