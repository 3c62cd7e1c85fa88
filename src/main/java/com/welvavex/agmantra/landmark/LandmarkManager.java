package com.welvavex.agmantra.landmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welvavex.agmantra.codec.CoordinateFormatter;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.geo.GeoPoint2;
import com.welvavex.agmantra.recorder.ByteCodec;

import java.util.Iterator;
import java.util.Vector;

/**
 * LandManager class used to save the features,updatefeatures,save the feature
 * id for edit and done operations and return that saved feature id to perform
 * operations
 **/

public final class LandmarkManager {
	/** logger */
	private static final String TAG = LandmarkManager.class.getSimpleName();

	/** LandmarkManager instance */
	private static LandmarkManager instance = null;

	/** Application context */
	private Context context = null;

	/**
	 * Preference keys for the stored latitude, longitude and edit feature id
	 */
	private static final String OLD_LAT_KEY = "oldlat";
	private static final String OLD_LON_KEY = "oldlon";
	private static final String MOVE_LAND_ID_KEY = "move_land_id";

	/** AgDatabase instance */
	private AgDatabase database = null;

	/**
	 * Constructor
	 */
	private LandmarkManager(Context context) {
		this.context = context;
		// Rejects construction while an instance exists. getInstance is the only caller and checks
		// first.
		if (instance != null) {
			throw new IllegalAccessError("use getInstance for obtain object");
		}
		if (database == null) {
			database = AgDatabase.getInstance(context);
		}
	}

	/***
	 * Gives LandManager instance
	 * 
	 * @param context
	 * @return - if instance is null it creates the new instance and returns.
	 */
	public synchronized static LandmarkManager getInstance(Context context) {
		// Only the first caller's context is kept. Contexts passed on later calls are ignored
		// until reset.
		if (instance == null) {
			instance = new LandmarkManager(context);
		}
		return instance;
	}

	/**
	 * Insert the new feature(flag or marker) it may be new or updated one
	 * 
	 * @param - feature
	 *            realtime feature data
	 * */
	public void saveFeature(Feature feature) {
		database.saveFeature(feature);
	}

	/***
	 * Save the edit feature id in shared preferences , when the user enter
	 * edit-mode for the selected landmark(flag)
	 * 
	 * @param featureId
	 *            - feature id of landmark
	 */
	public void storeEditFeature(long featureId) {
		// The id is stored even when no feature exists for it. With -1 the lookup returns null, so
		// only the id changes and the old lat/lon stay in preferences.
		storeEditFeatureId(featureId);
		Feature feature = getFeatureById(featureId);
		if (feature != null) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = preferences.edit();
			// Stored as floats, so about seven significant digits survive. For example, 12.3456789
			// comes back near 12.34568.
			double[] latLon = getFeatureLatLon(feature);
			edit.putFloat(OLD_LAT_KEY, (float) latLon[0]);
			edit.putFloat(OLD_LON_KEY, (float) latLon[1]);

			edit.commit();
			Log.i(TAG, "setEditfeatureLatLon- lat=" + (float) latLon[0]
					+ ";lon=" + (float) latLon[1]);
		}
	}

	/**
	 * Gives latitude and longitude from given feature
	 * 
	 * @param feature
	 *            - Given feature
	 * @return available latitude and longitude for the given feature.
	 */
	public double[] getFeatureLatLon(Feature feature) {
		// Only the last decoded point survives the loop. With no geometry or no points, the result
		// is {-1, -1}.
		Vector<GeoPoint2> points = new Vector<GeoPoint2>();
		float lat = -1;
		float lon = -1;
		byte[] geometry = feature.getGeometry();
		if (geometry != null) {
			points = ByteCodec.decodePoints(4L, geometry);
		}
		Iterator iterator = points.iterator();
		while (iterator.hasNext()) {
			GeoPoint2 tempPoint = (GeoPoint2) iterator.next();
			lon = (float) CoordinateFormatter.toLongitude(tempPoint.longitude);
			lat = (float) CoordinateFormatter.toLatitude(tempPoint.latitude);

		}
		double[] latLon = { lat, lon };
		return latLon;
	}

	/**
	 * Get the saved lat-lon value for the feature from the preferences
	 * 
	 * @return lat-lon value as array, if not found -1 value will send
	 * */
	public double[] getEditLatLon() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// -1 is returned when nothing is stored. The float is widened to a double, so late digits
		// differ from the double that was saved.
		double oldlat = preferences.getFloat(OLD_LAT_KEY, -1);
		double oldlon = preferences.getFloat(OLD_LON_KEY, -1);
		double[] temp = { oldlat, oldlon };
		Log.i(TAG, "getEditfeatureLatLon- lat=" + oldlat + ";lon=" + oldlon);
		return temp;

	}

	/***
	 * The method used to store the feature id in shared preference, to retreive
	 * the modified or updated feature from db via feature id.
	 * 
	 * @param featureId
	 *            - feature id of the edit landmark(flag)
	 */

	public void storeEditFeatureId(long featureId) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = preferences.edit();
		// -1 in this key is the "not editing" marker that isEditing and getFeatureById rely on.
		e.putLong(MOVE_LAND_ID_KEY, featureId);
		e.commit();
		Log.i(TAG, "storeEditfeatureID :" + featureId);
	}

	/**
	 * gives the edit feature id from preferences
	 * 
	 * @return - Edit feature id , if no values in preferences it will return -1
	 *         */
	public long getEditFeatureId() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		long featureID = preferences.getLong(MOVE_LAND_ID_KEY, -1);
		Log.i(TAG, "gefeatureID-edit ID=" + featureID);
		return featureID;
	}

	/**
	 * gives the feature by id
	 * 
	 * @param featureID
	 *            - feature id
	 * @return corresponding feature with feature Id, or null for a negative id
	 */
	public Feature getFeatureById(long featureID) {
		Feature feature = null;
		// Negative ids, including the -1 marker, skip the database and return null.
		if (featureID >= 0) {
			feature = database.getFeature(featureID);
		} else {
			Log.i(TAG, "getfeatureByID - lfeatureID :" + featureID);
		}
		return feature;
	}

	/**
	 * Checks whether it is in edit-mode or not by checking whether the saved id
	 * is -1, if -1 then no feature is saved, hence no edit mode is started and
	 * returns boolean accordingly.
	 * 
	 * @return boolean whether the landmark is in edit-mode or not.
	 */
	public boolean isEditing() {
		// Any stored value other than -1 counts as editing, including other negative ids.
		return (getEditFeatureId() != -1);
	}

	/**
	 * Resets the manager instance, so the next getInstance call creates a new
	 * one.
	 */
	public void reset() {
		// Only the static reference is cleared. Holders of this object can keep using it, and the
		// next getInstance builds a new manager.
		instance = null;
	}

}
