/*
 * Keeps one process-wide pair of boolean flags, dev mode and log enabled, backed by the app's
 * default shared preferences. The constructor reads both flags once. Where a key is absent, the
 * field defaults (false and true) are used. Each setter commits the value to preferences and then
 * updates the field, so getters only read memory and never touch preferences.
 */
package com.welvavex.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Encapsulate application settings that can change.
 */
public final class DebugSettings {

	private static final String TAG = DebugSettings.class.getSimpleName();
	private static final String DEV_MODE_KEY = "dev_mode";
	private static final String LOG_ENABLED_KEY = "log_enabled";
	
	/**
	 * Created lazily by getInstance. The first caller's Context is kept for every later preference
	 * read and write.
	 */
	private static DebugSettings instance = null;
	private Context context = null;

	private transient boolean devMode = false;
	private transient boolean logEnabled = true;

	private DebugSettings(final Context context) {
		this.context = context;
		loadSettings();
	}

	/**
	 * Synchronized so two threads racing on the first call cannot build two instances. Later calls
	 * ignore their context argument.
	 */
	public static synchronized DebugSettings getInstance(Context context) {
		if (instance == null) {
			instance = new DebugSettings(context);
		}

		return instance;
	}

	/**
	 * Set the dev mode flag.
	 * 
	 * @param devMode
	 *            <CODE>true</CODE> to set dev mode, <CODE>false</CODE> to
	 *            unset.
	 */
	public void setDevMode(boolean devMode) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(DEV_MODE_KEY, devMode);
		// commit() writes synchronously on the calling thread, so the value is stored before the
		// field changes and survives a restart.
		editor.commit();
		this.devMode = devMode;
	}
	
	public void setLogEnabled(boolean enabled) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(LOG_ENABLED_KEY, enabled);
		editor.commit();
		this.logEnabled = enabled;
	}

	/**
	 * Load the settings from shared preference.
	 * 
	 * @return the loaded dev mode flag.
	 */
	private boolean loadSettings() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The current field values serve as defaults, so a fresh install reads devMode false and
		// logEnabled true.
		devMode = prefs.getBoolean(DEV_MODE_KEY, devMode);
		logEnabled = prefs.getBoolean(LOG_ENABLED_KEY, logEnabled);
		
		return devMode;
	}
	
	public boolean isLogEnabled() {
		return logEnabled;
	}

	public boolean isDevMode() {
		return devMode;
	}
}
