package com.welvavex.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.welvavex.mobile.android.location.AndroidLocationProvider;
import com.welvavex.mobile.log.DebugLog;
import com.welvavex.mobile.position.PositionProvider;
import com.welvavex.mobile.filter.HoldFilter;
import com.welvavex.mobile.filter.NullFilter;
import com.welvavex.mobile.filter.SpeedFilter;

/**
 * Wraps device and network queries and sets up the position provider used across the app.
 */
public class DeviceHelper
{
	private Context appContext;

	/**
	 * Constructs the DeviceHelper and initializes the position provider.
	 * 
	 * @param appContext
	 */
	public DeviceHelper(Context appContext)
	{
		this.appContext = appContext;
		// Initialize location before user activates it
		AndroidLocationProvider lh = new AndroidLocationProvider(
				this.appContext);

		PositionProvider.selectProvider(lh);
		addFilters(lh);
	}

	/**
	 * This method enables the default filters.
	 * 
	 * @param lh
	 */
	private void addFilters(PositionProvider lh)
	{
		lh.addFilter(new SpeedFilter());
		lh.addFilter(new HoldFilter());
		lh.addFilter(new NullFilter());
	}
	
	/**
	 * App shuts down
	 * @param activity
	 */
	public void closeApp(Activity activity)
	{
		// Stopping the provider or writing the preference may fail. The exception is only logged,
		// and the activity is still finished in finally.
		try 
		{
			PositionProvider.getCurrentProvider().onStop();
			PositionProvider.stopAll();
			
			// Reset show splash screen to display on next launch
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(activity);
			// commit, not apply, so the flag is on disk before the activity finishes.
			preferences.edit().putBoolean(AppConstants.PreferenceKeys.SHOW_SPLASH_KEY, true).commit();
		}
		catch (Exception ex)
		{
			DebugLog.printDebug("APP closeApp ex" + " " + ex.getMessage(), true);
		}
		finally
		{
			// close the activity after stopping the position provider
			activity.finish();
		}		
	}

	/**
	 * This method returns the information if a Wifi connection is available and connected
	 * @return true if is wifi connected otherwise false
	 */
	public boolean isWifiConnected() {
		ConnectivityManager connManager = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Requires both availability and CONNECTED state, so a Wi-Fi link that is still connecting
		// counts as not connected.
		if (mWifi != null && mWifi.isAvailable() && mWifi.getState() == NetworkInfo.State.CONNECTED) {
			return true;
		}
		return false;
	}
	
	public String getNetworkOperatorName()
	{
		TelephonyManager telephonyManager = ((TelephonyManager) appContext
				.getSystemService(Context.TELEPHONY_SERVICE));
		return telephonyManager.getNetworkOperatorName();
	}
	
	public String getDeviceId()
	{
		String deviceId = null;
		// getDeviceId throws SecurityException without phone-state permission. That case and a
		// null result both fall back to ANDROID_ID.
		try {
			TelephonyManager RegName = (TelephonyManager) appContext
					.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = RegName.getDeviceId();
		} 
		catch (SecurityException e) {

		}
		if (deviceId == null)
		{
			// no device id available -> use the android_id instead
			deviceId = Settings.Secure.getString(appContext.getContentResolver(),
					   Settings.Secure.ANDROID_ID);
		}
		
		return deviceId ;
	}

	public String getModel()
	{
		return android.os.Build.MODEL;
	}

	public Context getContext()
	{
		return appContext;
	}

	public String getManufacturer()
	{
		return android.os.Build.MANUFACTURER;
	}
	
	public String getPhoneNumber()
	{
		String phoneNumber = "";
		TelephonyManager telephonyManager = ((TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE));
		// getLine1Number returns null when the number is unknown.
		phoneNumber = telephonyManager.getLine1Number();
		
		return phoneNumber;
	}
	
	 /**
	  * True if Wi-Fi or mobile data is CONNECTED. Other network types are not checked, and a
	  * missing ConnectivityManager gives false.
	  */
	 public boolean isAnyNetworkConnected() 
	 {
		boolean connected = false;
		
		// check Network Connection
		ConnectivityManager connManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager != null)
		{
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mNet = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			if ((mWifi != null && mWifi.getState() == NetworkInfo.State.CONNECTED) || 
				(mNet != null && mNet.getState() == NetworkInfo.State.CONNECTED))
			{
				connected = true;
			}
		}
		return connected;
	 }

}
