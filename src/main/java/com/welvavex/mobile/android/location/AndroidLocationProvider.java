/*
 * Connects Android's GPS and orientation sensor to the app's PositionProvider. GPS updates arrive
 * in onLocationChanged, toLocationInfo turns them into PositionFix objects, and they are passed to
 * processFix; sensor events keep a CompassReading in filter whose heading replaces the GPS
 * bearing. getAltitude must run first, because it fetches the LocationManager that setMode, the
 * GPS checks and the fix lookups depend on. GPS updates are requested and removed only inside
 * setMode, which setGpsEnabled, setSuspended, stop and onStop all call. A chosen place is kept in
 * default SharedPreferences as micro-degree longs, and getUserLocation falls back from it to a
 * recent fix, then the last saved place, then fixed coordinates.
 */
package com.welvavex.mobile.android.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.geo.GeodeticCoordinate;
import com.welvavex.mobile.log.DebugLog;
import com.welvavex.mobile.position.CompassReading;
import com.welvavex.mobile.position.PositionFix;
import com.welvavex.mobile.position.PositionProvider;

import java.util.Date;

public class AndroidLocationProvider extends PositionProvider 
implements SensorEventListener, LocationListener {

    /**
     * Mode values double as indexes into MIN_TIMES and MIN_DISTANCES, so 0 and 1 must stay the
     * first two slots.
     */
    public static final int MODE_LOW_POWER = 0;
    public static final int MODE_HIGH_ACCURACY = 1;
    public static final int MODE_TRACKING = MODE_HIGH_ACCURACY;
    public static final int MODE_STOPPED = 2;
    private static final long MIN_TIME_MS_FAST = 10000;
    private static final long MIN_TIME_MS_SLOW = 1000;
    /**
     * By mode: MODE_LOW_POWER asks for updates at most every 10000 ms and 5 m, and
     * MODE_HIGH_ACCURACY every 1000 ms with no distance threshold; MODE_STOPPED returns before any
     * lookup.
     */
    private static final long[] MIN_TIMES = { MIN_TIME_MS_FAST, MIN_TIME_MS_SLOW };
    private static final float MIN_DISTANCE_M_FAST = 5; // meters
    private static final float MIN_DISTANCE_M_SLOW = 0; // meters
    private static final float[] MIN_DISTANCES = {MIN_DISTANCE_M_FAST, MIN_DISTANCE_M_SLOW};
    private Criteria[] criteria;
    LocationManager locationManager;
    /**
     * Starts outside the range of LocationProvider status codes, so the first onStatusChanged call
     * always reports.
     */
    int lastStatus = -99;
    /**
     * Starting stopped makes an initial setMode(MODE_STOPPED), or setGpsEnabled(false), a no-op.
     */
    private int mode = MODE_STOPPED;
    private Context context=null;
    
	public AndroidLocationProvider(Context context){
		this.context=context;
	}
	/**
	 * Slot order matches the mode constants: coarse and low power at index 0, fine with altitude
	 * and bearing at index 1.
	 */
	private void configureCriteria() {
        criteria = new Criteria[2];

        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_COARSE);
        c.setPowerRequirement(Criteria.POWER_LOW);
        c.setAltitudeRequired(false);
        c.setBearingRequired(false);
        criteria[0] = c; // MODE_LOW_POWER

        c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_FINE);
        c.setPowerRequirement(Criteria.POWER_HIGH);
        c.setAltitudeRequired(true);
        c.setBearingRequired(true);
        criteria[1] = c; // MODE_HIGH_ACCURACY
    }
	@Override
	public void getAltitude() {
		 // Must run before any other location call, or locationManager is still null.
		 configureCriteria();
	        locationManager = (LocationManager) getLatitude().getSystemService(Context.LOCATION_SERVICE);
	}
	public Context getLatitude(){
		return context;
	}
	/**
	 * Both GPS checks read locationManager, so getAltitude has to have run.
	 */
	public boolean isGpsEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	
	}
	public boolean hasGpsProvider(){
		return locationManager.getProvider(LocationManager.GPS_PROVIDER)!=null;
	}
	
	@Override
	public String getLongitudeE6() {
		return getLatitude().getString(R.string.android_location_manager);
	}
	public void setGpsEnabled(boolean enabled) {
        if (enabled) {
            setMode(MODE_LOW_POWER);
        } else {
            setMode(MODE_STOPPED);
        }
	}

    /**
     * Repeating the current mode returns at once, so to re-request updates in the same mode,
     * callers go through MODE_STOPPED first.
     */
    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            switch (this.mode) {
                case MODE_LOW_POWER:
                    // Calls the superclass directly, because this class's setSuspended calls
                    // setMode again.
                    super.setSuspended(false);
                    break;
                case MODE_HIGH_ACCURACY:
                	super.setSuspended(true);
                    break;
                case MODE_STOPPED:
                	super.setSuspended(false);
                	// Returns early so the array lookup below never sees index 2.
                	locationManager.removeUpdates(this);
                	return;
                default:
                    break;
            }
            // If the request throws, the mode is already stored, so repeating the same mode will
            // not retry.
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIMES[this.mode], MIN_DISTANCES[this.mode], this);
            } catch (Exception e) {
                // updates stay off when the request fails
                DebugLog.print("ALM requestLocationUpdates failed for mode " + this.mode + ": " + e);
             }
        }
    }
    /**
     * true selects high-accuracy tracking and false stops updates; neither selects MODE_LOW_POWER.
     */
    @Override
    public void setSuspended(boolean suspended) {

		if (suspended) {
			setMode(MODE_HIGH_ACCURACY);
		} else {
			setMode(MODE_STOPPED);
		}
	}

	/**
	 * Uses the context passed in, not the stored one; the same context should be given to
	 * stopCompass.
	 */
	public void startCompass(Context context) {
		DebugLog.print("ALM startCompass()");
		SensorManager sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			final Sensor sensor = sensorManager
					.getDefaultSensor(Sensor.TYPE_ORIENTATION);
			sensorManager.registerListener(this, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
	public void stopCompass(Context context) {
		DebugLog.print("ALM stopCompass()");
		SensorManager sensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			
		}

	}
	/** {@inheritDoc} */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// not worried about this right now.
	}
	/** {@inheritDoc} */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// The reading is replaced only when there is none yet or the azimuth moves more than 5
		// degrees: stored 90 with event 94 keeps it, with 96 replaces it.
		if (filter == null
				|| Math.abs(filter.getHeading() - event.values[0]) > 5) {
			float x, y, z;
			
		    x = event.values[SensorManager.DATA_X];
	        y = event.values[SensorManager.DATA_Y];
		     z = event.values[SensorManager.DATA_Z];
			filter = new CompassReading(x, true, y, z);
			
		
		}
	}
	@Override
	public void onLocationChanged(Location location) {
		// Fixes with an accuracy radius above 64 m are reported as NO_FIX instead of being used.
		if (location.getAccuracy() <= 64.00) {
			int heading = (int) location.getBearing();
			if (getFilter() != null) {
				heading = (int) getFilter().getHeading();
			}

			// The compass heading, when present, overrides the bearing that toLocationInfo copied
			// in.
			final PositionFix gpsInformation = toLocationInfo(location);
			gpsInformation.setCourse(heading);
			super.processFix(gpsInformation, 1);
		} else {
			PositionFix positionFix = PositionFix.NO_FIX;
			super.processFix(positionFix, -2);
		}
	}
	
	/**
	 * Tries GPS and then network last-known locations, and falls back to the superclass's last
	 * valid fix when there is no manager or neither gives a result.
	 */
	public PositionFix getLastLocation() {
		if (locationManager != null) {
			Location last = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (last == null) {
				try {
				last = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			if (last != null) {
				return toLocationInfo(last);
			}
		}

		return super.getLastValidFix();
	}

	private PositionFix toLocationInfo(Location location) {
		// Accuracy is scaled by 1000 (12.5 m becomes 12500), speed goes from m/s to km/h (10 m/s
		// becomes 36.0), and altitude and bearing are truncated to int.
		final PositionFix gpsInformation = PositionFix.create(
				location.getLatitude(), location.getLongitude(), (int) location
						.getAltitude(),
				(int) (location.getAccuracy() * 1000.0), 0, 0, 4, location
						.getSpeed() * 3.6, (int) location.getBearing(),
				location.getTime(), PositionFix.qualityFromAccuracy((int) (location.getAccuracy() * 1000.0)),location.hasSpeed(),false,false,location.hasAccuracy(), location.hasBearing(),
				System.currentTimeMillis());
		return gpsInformation;
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Only GPS enable and disable events change the state; other providers are ignored.
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			super.setLatitudeE6(-7);
		}
	}
	@Override
	public void onProviderEnabled(String provider) {
		if (LocationManager.GPS_PROVIDER.equals(provider)) {
			super.setLatitudeE6(0);
		}
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Repeated identical statuses are dropped, so the state changes only on transitions.
		if (status!=lastStatus){
			lastStatus=status;
			// Both temporarily unavailable and out of service map to -2.
			if (status!=LocationProvider.AVAILABLE){
				if (status==LocationProvider.TEMPORARILY_UNAVAILABLE){
					super.setLatitudeE6(-2);
				}else{
					super.setLatitudeE6(-2);
				}
			}else{
				super.setLatitudeE6(1);
			}
		}
		
	}
	@Override
	public void onStop() {
		setMode(MODE_STOPPED);
		
	}
	@Override
	public void stop() {
		// Going through MODE_STOPPED removes updates first, so the high-accuracy request is made
		// again instead of being skipped as unchanged.
		if (isSuspended()) {
			setMode(MODE_STOPPED);
			setMode(MODE_HIGH_ACCURACY);
		} else {
			setMode(MODE_STOPPED);
		}
	}

	/**
	 * Needs no instance state: it gets its own LocationManager from the given context.
	 */
	public static boolean isGpsProviderEnabled(Context context){
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		DebugLog.print("GPS_PROVIDER = " + lm.isProviderEnabled(LocationManager.GPS_PROVIDER));
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	public String getLocationName(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getLatitude());
		String name= prefs.getString("pref_location_name", null);
		return name;
	}
	public String getLocationTimezone(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getLatitude());
		String timezone= prefs.getString("pref_location_tmz", null);
		return timezone;
	}
	/*
	 * gets the selected location
	 */
	public GeodeticCoordinate getSavedLocation(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getLatitude());
		String name= prefs.getString("pref_location_name", null);
		//if user chose 'Current Location' name will be null and this call should return null
		GeodeticCoordinate location=null;
		if (name!=null){
			// Coordinates are stored as degrees times one million, so 33421155 reads back as
			// 33.421155; a missing key gives 0.0.
			double lat=(prefs.getLong("pref_location_lat", 0)/1e6);
			double lon=(prefs.getLong("pref_location_long", 0)/1e6);
			location=new GeodeticCoordinate(lat,lon);
		}
		return location;
	}
	
	/*
	 * gets the last selected location
	 */
	public GeodeticCoordinate getLastSavedLocation(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getLatitude());
		String name= prefs.getString("pref_last_location_name", null);
		GeodeticCoordinate location=null;
		if (name!=null){
			double lat=(prefs.getLong("pref_last_location_lat", 0)/1e6);
			double lon=(prefs.getLong("pref_last_location_long", 0)/1e6);
			location=new GeodeticCoordinate(lat,lon);
		}
		return location;
	}
	public void saveLocation(String name, double lat, double lon, String timezone){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getLatitude());
		SharedPreferences.Editor editor=prefs.edit();
		// A null name clears only the current name, leaving coordinates and the last-location
		// keys, so getSavedLocation then returns null while getLastSavedLocation still returns the
		// previous place.
		if (name==null){
			editor.putString("pref_location_name", null);
		}else{
			editor.putString("pref_location_name", name);
			// Casting to long truncates toward zero, so precision beyond six decimal places is
			// lost.
			editor.putLong("pref_location_lat", (long)(lat*1e6));
			editor.putLong("pref_location_long", (long)(lon*1e6));
			editor.putString("pref_location_tmz", timezone);
			editor.putString("pref_last_location_name", name);
			editor.putLong("pref_last_location_lat", (long)(lat*1e6));
			editor.putLong("pref_last_location_long", (long)(lon*1e6));
		}
		editor.commit();
	}
	
	/**
	 * Return the most recently received location fix.
	 */
	@Override
	public PositionFix getRecentFix() {
        Location lastKnownLocation = null;
        try {
        	// The GPS lookup needs locationManager to be set; a null manager is not caught here.
        	lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException e) {
        	e.printStackTrace();
        }
        PositionFix pi = null;
        if (lastKnownLocation != null) {
        	long timeDiff = System.currentTimeMillis() - lastKnownLocation.getTime();
        	DebugLog.print("Last known location time diff is: " + timeDiff + ", lT:"+new Date(lastKnownLocation.getTime()) + ", sT:"+new Date(System.currentTimeMillis()));
        	// Consider a location is recent if it was fixed within the last 10 minutes
        	if(timeDiff <= 600000) { // value in msec
        		pi = toLocationInfo(lastKnownLocation);
        	}
        }
        
        // The network fallback has no age limit, so an old network location can still be returned;
        // null means neither provider had one.
        if(pi == null) {
        	try {
            Location netLastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (netLastKnownLocation != null) {
            	pi = toLocationInfo(netLastKnownLocation);
            }
        	} catch (IllegalArgumentException e) {
        		e.printStackTrace();
        	}
        }
        
        return pi;
	}
	
	public GeodeticCoordinate getUserLocation(){
    	GeodeticCoordinate loc=getSavedLocation();
    	if (loc==null){
    		PositionProvider provider=PositionProvider.getCurrentProvider();
    		
    		// Asks the current provider, which need not be this instance, for a recent fix.
    		loc= provider.getRecentFix();
    		DebugLog.print("getUserLocation-- got lastLocation using fastfix as user set 'Current Location'");
    		
    		if (loc==null){
    			//fast location was null so get last saved Location
    			loc=getLastSavedLocation();
    			if (loc!=null) return loc;
    		}
    		// Reached only when there is no saved place, no recent fix and no last saved place.
    		if (loc==null){
    			//no saved location and no fastFix, so fall back to default coordinates
    			DebugLog.print("getUserLocation--  location was null so defaulting to  33.421155, -111.908855 ");
    			loc= new GeodeticCoordinate(33.421155,-111.908855);
    		}
    	}else{
    		//loc is not current position but user set location at settings
    		DebugLog.print("getUserLocation-- user set location = " +getLocationName());
    	}
    	return loc;
    }
	
}
