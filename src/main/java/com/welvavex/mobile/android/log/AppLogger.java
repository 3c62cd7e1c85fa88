package com.welvavex.mobile.android.log;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/**
 * The app's log file (log.txt in the log folder, moved to log_old.txt when it grows past 1 MB),
 * written by LogReaderService, and the copies of it and of other files that are sent as logs.
 */
public class AppLogger {

	public static final String LOG_FILE = "log.txt";
	public static final String OLD_LOG_FILE = "log_old.txt";
	public static final String EXPORT_FILE = "LogFile.txt";
	private static final long MAX_LOG_SIZE = 1024 * 1024;
	private static AppLogger instance = null;

	/** The folder where exported copies go. */
	public String exportDirectory;
	private final String logDirectory;
	private Writer writer = null;

	private AppLogger(Context context) {
		File dir = context.getExternalFilesDir("logs");
		if (dir == null) {
			dir = new File(context.getFilesDir(), "logs");
		}
		dir.mkdirs();
		logDirectory = dir.getAbsolutePath() + File.separator;
		exportDirectory = logDirectory;
	}

	public static synchronized AppLogger getInstance(Context context) {
		if (instance == null) {
			instance = new AppLogger(context.getApplicationContext());
		}
		return instance;
	}

	/** The log folder, ending with a separator. */
	public String getLogDirectoryPath() {
		return logDirectory;
	}

	/** The exported log, the one that is sent. */
	public File getLogFile() {
		return new File(logDirectory, EXPORT_FILE);
	}

	/** The folder for zipped logs. */
	public static File getLogArchiveDirectory(Context context) {
		File dir = new File(context.getCacheDir(), "log_archive");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Writes directory/name from oldName (a file beside sourcePath, if there is one) followed by
	 * sourcePath; a missing source adds nothing. False when the copy cannot be written.
	 */
	public synchronized boolean exportFile(String directory, String name, String sourcePath, String oldName) {
		flush();
		File source = new File(sourcePath);
		try {
			new File(directory).mkdirs();
			OutputStream out = new FileOutputStream(new File(directory, name));
			try {
				if (oldName != null) {
					copy(new File(source.getParentFile(), oldName), out);
				}
				copy(source, out);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void copy(File file, OutputStream out) throws IOException {
		if (!file.exists()) {
			return;
		}
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
	}

	/** Adds a line to the log file. */
	public synchronized void write(String line) throws IOException {
		File log = new File(logDirectory, LOG_FILE);
		if (writer == null || log.length() > MAX_LOG_SIZE) {
			close();
			if (log.length() > MAX_LOG_SIZE) {
				log.renameTo(new File(logDirectory, OLD_LOG_FILE));
			}
			writer = new FileWriter(log, true);
		}
		writer.write(line);
		writer.write('\n');
	}

	private void flush() {
		try {
			if (writer != null) {
				writer.flush();
			}
		} catch (IOException e) {
			close();
		}
	}

	public synchronized void close() {
		try {
			if (writer != null) {
				writer.close();
			}
		} catch (IOException e) {
			// the log is closed either way
		}
		writer = null;
	}
}
