package com.welvavex.units;

import android.content.Context;

import com.welvavex.dealer.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.geo.GeodeticUtil;

/**
 * Class to retrieve distance in custom formats, meter/km, feet/mile etc
 */
public class UnitFormatter {

	/**
	 * Converts the distance to metric or Standard unit, Miles or km depending
	 * on settings
	 * 
	 * @param context
	 *            - Application context
	 * @param distance
	 *            - Distance to convert
	 * @return - Distance value in either Miles or metric unit
	 */
	public static double convertDistance(Context context, double distance) {
		// Casts the context itself, not its application context, so callers must pass the
		// application object or this throws ClassCastException.
		if (!((WelvavexBaseApplication) context).isMetricUnits()) {
			return GeodeticUtil.convertUnits(distance,
					GeodeticUtil.UNIT_METRE, GeodeticUtil.UNIT_MILE);
		} else {			
			return GeodeticUtil.convertUnits(distance, GeodeticUtil.UNIT_METRE, GeodeticUtil.UNIT_KILOMETRE);
		}
	}
	
	/**
	 * Formats the distance depending upon the unit setting
	 * 
	 * @param context
	 *            - Current context
	 * @param distance
	 *            - Distance to be formatted
	 * @return - Formatted distance with distance unit
	 */
	public static String formatDistance(Context context, int distance) {
		String unit = null;		
		// Goes through getApplicationContext(), so any Context from this application works here.
		if (!((WelvavexBaseApplication) context.getApplicationContext()).isMetricUnits()) {
			unit = context.getString(R.string.feet_abbreviation);
			// The cast truncates toward zero: 100 m is about 328.08 ft and gives 328.
			distance = (int) GeodeticUtil.convertUnits(distance, GeodeticUtil.UNIT_METRE,
					GeodeticUtil.UNIT_FOOT);
		} else {
			unit = context.getString(R.string.metre_abbreviation);			
		}
		return distance + " " + unit;
	}
	
	/**
	 * Method to get the unit abbreviation based on the current unit setting
	 * 
	 * @param context
	 *            - Application context
	 * @return the miles or kilometre abbreviation, based on the unit setting
	 */
	public static String getDistanceUnit(Context context) {		
		if (!((WelvavexBaseApplication) context).isMetricUnits()) {
			return context.getString(R.string.Miles_abbreviation);
		} else {
			return context.getString(R.string.Kilometer_abbreviation);
		}
	}
}
