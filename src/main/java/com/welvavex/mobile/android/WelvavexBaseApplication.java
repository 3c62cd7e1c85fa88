package com.welvavex.mobile.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welvavex.projectcore.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * Base application that owns the shared DeviceHelper, the cached metric flag, the analytics
 * trackers and the locale receiver. Subclasses hook in through getCustomValue and onLocaleChanged.
 */
public abstract class WelvavexBaseApplication extends Application
{
	private boolean ready;
	private boolean analyticsEnabled = true;
	private boolean metricUnits;
	private DeviceHelper deviceHelper = null;
	private LocaleBroadcastReceiver localeReceiver = null;
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = null;

	/**
	 * Preference key whose boolean is passed to setAppOptOut by the listener in
	 * registerPreferenceListener; true opts the app out of analytics.
	 */
	public static final String TRACKING_KEY = "tracking_AppOut_Key";
	
	public static final String UNIT_SYSTEM_KEY = "unitsys";
	
	// unit system of localizations from server
	public static final String UNIT_SYSTEM_SERVER_KEY = "unitsys_server";

	/**
	 * Stored under UNIT_SYSTEM_KEY. Any stored value other than UNIT_SYSTEM_METRIC, including 2,
	 * makes isMetricUnits false.
	 */
	public static final int UNIT_SYSTEM_METRIC = 0;
	public static final int UNIT_SYSTEM_IMPERIAL = 1;
	/**
	 * Only compared against the value under UNIT_SYSTEM_SERVER_KEY, in
	 * isUnitSystemServerSecondary.
	 */
	public static final int SERVER_UNIT_SYSTEM_SECONDARY = 2;

	public static String FONT_ICONS_FILE = "cf-font-icons.ttf";
	public static String FONT_AWESOME_FILE = "fontawesome-webfont.ttf";
	public static String RESELLER_FONT_FILE = "reseller.ttf";

	public WelvavexBaseApplication()
	{
	}

	/**
	 * Filled lazily by getTracker, with one entry per tracker type.
	 */
	HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Constructing DeviceHelper also sets up the position provider. It must exist before
		// getDeviceHelper or closeApp is used.
		deviceHelper = new DeviceHelper(getApplicationContext());
		// Loaded here so isMetricUnits reflects the stored preference from the first call on.
		loadUnitSystem();
		isMetricUnits();
		// Only created here. It receives nothing until registerLocaleListener is called.
		localeReceiver = new LocaleBroadcastReceiver(this);
	}
	
	/**
	 * simple mark for completed initial initialization of application.
	 */
	public void markReady()
	{
		this.ready = true;
	}

	public boolean isReady()
	{
		return this.ready;
	}

	public boolean isAnalyticsEnabled()
	{
		return analyticsEnabled;
	}

	public void disableAnalytics()
	{
		this.analyticsEnabled = false;
	}

	public enum TrackerType
	{
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,
	}

	/**
	 * Creates a tracker on first request for a type and caches it. Synchronized so two threads
	 * cannot both create one for the same type. Only APP_TRACKER is built, from R.xml.app_tracker;
	 * for other types null is stored and returned.
	 */
	synchronized public Tracker getTracker(final TrackerType trackerId)
	{
		if (!trackers.containsKey(trackerId))
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = null;

			if (trackerId == TrackerType.APP_TRACKER)
				t = analytics.newTracker(R.xml.app_tracker);
			trackers.put(trackerId, t);
		}
		return trackers.get(trackerId);
	}

	/**
	 * Chains to the previously installed default handler, so existing crash handling still runs
	 * after the exception is reported.
	 */
	public void installExceptionHandler()
	{
		final Tracker tracker = getTracker(TrackerType.APP_TRACKER);
		Thread
				.setDefaultUncaughtExceptionHandler(new ExceptionReporter(tracker,
						Thread
								.getDefaultUncaughtExceptionHandler(), this));
	}
	
	protected boolean isAnalyticsReady()
	{
		return GoogleAnalytics.getInstance(this).isInitialized();
	}

	/**
	 * Category and action are string resource IDs resolved with getString; an unknown ID throws
	 * Resources.NotFoundException.
	 */
	public void trackEvent(int category, int action)
	{
		Tracker t = getTracker(TrackerType.APP_TRACKER);
		
		t.send(
				new HitBuilders.EventBuilder()
				.setCategory(getString(category))
				.setAction(getString(action))
				.build()
			);
	}

	public void trackEvent(int category, int action, int label)
	{
		Tracker t = getTracker(TrackerType.APP_TRACKER);
		
		t.send(
				new HitBuilders.EventBuilder()
				.setCategory(getString(category))
				.setAction(getString(action))
				.setLabel(getString(label))
				.build()
			);
	}

	public void trackEvent(int category, int action, int label, long value)
	{
		Tracker t = getTracker(TrackerType.APP_TRACKER);
		
		t.send(
				new HitBuilders.EventBuilder()
				.setCategory(getString(category))
				.setAction(getString(action))
				.setLabel(getString(label))
				.setValue(value)
				.build()
			);
	}
	
	/**
	 * Strings are sent as given, with no resource lookup.
	 */
	public void trackEvent(String category, String action, String label)
	{
		Tracker t = getTracker(TrackerType.APP_TRACKER);
		
		t.send(
				new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build()
			);
	}
	
	public void trackEvent(String category, String action, String label, long value)
	{
		Tracker t = getTracker(TrackerType.APP_TRACKER);
		
		t.send(
				new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
				.build()
			);
		
	}
	
	/**
	 * Registers a listener for preferences to react on, e.g. switching
	 * tracking on/off.
	 */
	protected void registerPreferenceListener()
	{
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		preferenceListener =
				new SharedPreferences.OnSharedPreferenceChangeListener()
				{
					@Override
					public void onSharedPreferenceChanged(SharedPreferences sharedPreference, String key)
					{
						// Only the tracking key changes opt-out. A missing value reads as false,
						// which opts back in.
						if (key.equals(WelvavexBaseApplication.TRACKING_KEY))
						{
							GoogleAnalytics.getInstance(getApplicationContext()).setAppOptOut(sharedPreference.getBoolean(key, false));
						}
					}
				};
		preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
	}
	
	public void setUserId(String uid, String category, String action)
	{
		final Tracker t = getTracker(TrackerType.APP_TRACKER);

		// Set the user ID using signed-in user_id.
		t.set("&uid", uid);

		// The ID set above stays on the tracker, so this event and every later hit from it carry
		// it.
		t.send(
		    new HitBuilders.EventBuilder()
		       .setCategory(category)
		       .setAction(action)
		       .build());
	}
	
	/**
	 * Returns a custom value for the given key.
	 * The default implementation returns null. Overwrite this method in your
	 * derived class.
	 * @param key
	 * @return the object or null
	 */
	public String getCustomValue(String key)
	{
		return null;
	}
	
	
	public DeviceHelper getDeviceHelper()
	{
		return this.deviceHelper;
	}
	
	/**
	 * App shuts down
	 * @param activity
	 */
	public void closeApp(WelvavexBaseActivity activity)
	{
		deviceHelper.closeApp(activity);
	}
	
	/**
	 * Loads the unit system preference.
	 * If the unit system cannot be loaded the default is metric.
	 */
	public void loadUnitSystem()
	{
		int unitSystemPreference = UNIT_SYSTEM_METRIC;
		Context context = getApplicationContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// An absent key reads as metric, so a fresh install shows metric units.
		unitSystemPreference = preferences.getInt(UNIT_SYSTEM_KEY, UNIT_SYSTEM_METRIC);
		
		this.metricUnits	= unitSystemPreference == UNIT_SYSTEM_METRIC;
	}

	public boolean isMetricUnits()
	{
		return metricUnits;
	}
	
	/**
	 * This method stores the given unitSystem and updates the cached 
	 * unit information as needed.
	 * @param unitSystem
	 */
	public void setUnitSystem(int unitSystem, Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editPref = preferences.edit();
		editPref.putInt(UNIT_SYSTEM_KEY, unitSystem);
		// The cached flag is updated before the asynchronous apply, so isMetricUnits is current at
		// once, before the write reaches disk.
		metricUnits = unitSystem == UNIT_SYSTEM_METRIC;
		editPref.apply();
	}

	// Save the server unit system setting in preferences
	public void setUnitSystemServer(int unitSystemServer, Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editPref = preferences.edit();
		editPref.putInt(UNIT_SYSTEM_SERVER_KEY, unitSystemServer);
		// commit writes synchronously, unlike apply in setUnitSystem, so the value is on disk when
		// this returns.
		editPref.commit();
	}

	/**
	 * Gets the unit system for the server when using user localizations stored in the server
	 * @return server unit system as saved in the user preferences
	 */
	public int getUnitSystemServer()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to UNIT_SYSTEM_METRIC (0) when nothing is saved, so
		// isUnitSystemServerSecondary stays false until a server value is stored.
		int unitSystem = settings.getInt(UNIT_SYSTEM_SERVER_KEY, UNIT_SYSTEM_METRIC);
		return unitSystem;
	}

	/**
	 * Checks if unit system server is of type secondary
	 * @return true if unit system server is of type secondary, otherwise false
	 */
	public boolean isUnitSystemServerSecondary(){
		return getUnitSystemServer() == SERVER_UNIT_SYSTEM_SECONDARY;
	}

	/**
	 * Listener method called when application language gets changed
	 * This should be overridden to handle further functionalities
	 * @param newLanguage new language applied to the application
	 */
	protected void onLocaleChanged(String newLanguage)
	{
	}
	
	public void registerLocaleListener()
	{
		registerLocaleReceiver();
	}

	/**
	 * Registers Broadcast listener to listen for language changes
	 */
	private void registerLocaleReceiver()
	{
		try
		{
			// The flag keeps the receiver from being registered twice. If registerReceiver throws
			// IllegalArgumentException, the flag stays false.
			if (!localeReceiverRegistered)
			{
				IntentFilter localeFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
				registerReceiver(localeReceiver, localeFilter);
				localeReceiverRegistered = true;
			}
		}
		catch(IllegalArgumentException e){
		}
	}

	public void unregisterLocaleListener()
	{
		try
		{
			unregisterLocaleReceiver();
		}
		catch(IllegalArgumentException e){
		}
	}


		/** Unregisters listener to avoid leaks */
	private void unregisterLocaleReceiver()
	{
		// The guard avoids unregistering a receiver that was never registered, which would throw
		// IllegalArgumentException.
		if (localeReceiverRegistered)
		{
			unregisterReceiver(localeReceiver);
			localeReceiverRegistered = false;
		}
	}

	boolean localeReceiverRegistered = false;;

	/**
	 * Static nested class, so it holds no implicit reference to the application. Built with the
	 * no-arg constructor, app is null and locale changes are ignored.
	 */
	public static final class LocaleBroadcastReceiver extends BroadcastReceiver
	{
		private WelvavexBaseApplication app = null;
		
		public LocaleBroadcastReceiver()
		{
			super();
		}
		
		public LocaleBroadcastReceiver(WelvavexBaseApplication app)
		{
			super();
			this.app = app;
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent != null)
			{
				String action = intent.getAction();
				
				if (action != null)
				{
					if (action.equals(Intent.ACTION_LOCALE_CHANGED))
					{
						if (app != null)
						{
							// Passes the language name of the new default locale, shown in that
							// locale, e.g. "Deutsch" for German.
							app.onLocaleChanged(Locale.getDefault().getDisplayLanguage());
						}							
					}
				}
			}
		}		
	}	
}
