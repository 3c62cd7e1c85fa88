package com.welvavex.mobile.geo;

import com.welvavex.mobile.geo2.GeoPosition;
import com.welvavex.mobile.util.MathUtil;

/**
 * This class represents a globe-based
 * WGS84 geodetic coordinate
 */
public class GeodeticCoordinate {
	
	/**
	 * Decimal degree format
	 */
	public static final int FORMAT_DECIMAL_DEGREES = 0;
	public static final int FORMAT_0 = FORMAT_DECIMAL_DEGREES;
	/**
	 * Degree and Decimal minutes format
	 */
	public static final int FORMAT_DEGREES_DECIMAL_MINUTES = 1;
	/**
	 * Alias for FORMAT_DEGREES_DECIMAL_MINUTES
	 */
	public static final int FORMAT_1 = FORMAT_DEGREES_DECIMAL_MINUTES;
	/**
	 * Degree, minutes, seconds format
	 */
	public static final int FORMAT_DEGREES_MINUTES_SECONDS = 2;
	/**
	 * Alias for FORMAT_DEGREES_MINUTES_SECONDS
	 */
	public static final int FORMAT_2 = FORMAT_DEGREES_MINUTES_SECONDS;
	/**
	 * UTM coordinate
	 */
	public static final int FORMAT_UTM = 3;
	/**
	 * MGRS format
	 */
	public static final int FORMAT_4 = 4;
	/**
	 * MGRS format, no separator
	 */
	public static final int FORMAT_5 = 5;
	/**
	 * "+" separator
	 */
	public static final int FORMAT_6 = 6;
	/**
	 * "newline" separator
	 */
	public static final int FORMAT_7 = 7;
	
	public static int gridTable[][];
	
	/*
	 * Geodetic coordinate portions
	 */
	protected double latitude = 0.0;
	protected double longitude = 0.0;
	protected int altitude = 0;
	
	/**
	 * Constructs a new geodetic coordinate
	 */
	public GeodeticCoordinate()
	{}
	
	/**
	 * Constructs a new geodetic coordinate based on the
	 * given latitude and longitude
	 * @param latitude Decimal degrees latitude
	 * @param longitude Decimal degrees longitude
	 */
	public GeodeticCoordinate(double latitude, double longitude)
	{
		this();
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	/**
	 * Constructs a new geodetic coordinate based on the
	 * given latitude, longitude, and altitude
	 * @param latitude Decimal degrees latitude
	 * @param longitude Decimal degrees longitude
	 * @param altitude Altitude in meters
	 */
	public GeodeticCoordinate(double latitude, double longitude, int altitude)
	{
		this(latitude, longitude);
		this.altitude = altitude;
	}
	
	/**
	 * Returns an integer representation of the altitude
	 * @return An integer representation of the altitude
	 */
	public int getAltitude() {
		return altitude;
	}

	/**
	 * Sets the altitude of this object
	 * @param altitude - The altitude to set
	 */
	public void setAltitude(int altitude) {
		this.altitude = altitude;
	}

	/**
	 * Returns the latitude in decimal degrees
	 * @return Latitude
	 */
	public double getLatitude()
	{
		return latitude;
	}
	
	/**
	 * Sets the latitude for this point
	 * @param latitude Decimal degrees latitude
	 */
	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}
	
	/**
	 * Gets the longitude for this point
	 * @return Longitude
	 */
	public double getLongitude()
	{
		return longitude;
	}
	
	/**
	 * Sets the longitude for this point
	 * @param longitude Decimal degrees longitude
	 */
	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}
	
	/**
	 * Sets the latitude for the coordinate using a bitwise latitude.
	 *
	 */
	public void setLatitudeE6(int latitude)
	{
		final double e6 = 6000000.0;
		setLatitude( latitude / e6);
	}
	
	/**
	 * Sets the longitude for the coordinate using a bitwise longitude.
	 *
	 */
	public void setLongitudeE6(int longitude)
	{
		final double e6 = 6000000.0;
		setLongitude(longitude / e6);
	}
	
	/**
	 * Returns the bitwise latitude in bitwise
	 * coordinates
	 * @return Latitude
	 */
	public int getLatitudeE6()
	{
		final double e6 = 6000000.0;
		return (int)(getLatitude() * e6);
	}
	
	/**
	 * Returns the bitwise longitude in bitwise
	 * coordinates
	 * @return Longitude
	 */
	public int getLongitudeE6()
	{
		final double e6 = 6000000.0;
		return (int)(getLongitude() * e6);
	}
	
	/**
	 * Returns a string representing this point
	 * in the given geographic format
	 * @param format One of the given formats: FORMAT_DECIMAL_DEGREES FORMAT_DEGREES_DECIMAL_MINUTES
	 * // FORMAT_DEGREES_MINUTES_SECONDS, FORMAT_UTM
	 * @return String representing this point in the given geographic format
	 */
	public String formatWithDatum(int format, Datum datum, final String separator)
	{		
		String coordString = "";
		// The UTM path converts the stored latitude and longitude with datum and always joins the
		// parts with a comma. separator is used only by the degree formats.
		if(format == FORMAT_UTM)
		{
			MgrsCoordinate utmC = GeodeticUtil.toUtm(getLatitude(), getLongitude(), datum);

			coordString = utmC.formatWithSeparator(",");
		}
		else
		{
			//All "normal" coordinates are going to be out of WGS 84 first
			GeodeticCoordinate converted = Datum.transform(Datum.WGS84, datum, this);
			
			// The point is taken as WGS84 and shifted into datum before formatting. Format values
			// other than 0, 1 and 2 give an empty string.
			coordString = converted.format(format, separator);

		}
		return coordString;
	}
	
	/**
	 * Returns a string representing this point
	 * in the given geographic format
	 * @param format One of the given formats: FORMAT_DECIMAL_DEGREES FORMAT_DEGREES_DECIMAL_MINUTES
	 * // FORMAT_DEGREES_MINUTES_SECONDS
	 * @return String representing this point in the given geographic format
	 */
	public String format(int format, final String separator)
	{		
		String latString = "";
		String lonString = "";
		String coordString = "";
		if(format == GeodeticCoordinate.FORMAT_0)
		{
			latString = (this.latitude>=0)?"N":"S";
			latString += " ";
			// For example, 5.25 gives "N 05.25000".
			latString += formatFixed(Math.abs(this.latitude), 2, 5);
			
			coordString += latString + separator;
			
			lonString = (this.longitude>0)?"E":"W";
			lonString += " ";
			lonString += formatFixed(Math.abs(this.longitude), 3, 5);
			
			coordString += lonString;
		}
		else if(format == GeodeticCoordinate.FORMAT_1)
		{
			//N 12 34.567, W 123 34.567
			latString += (this.latitude>=0)?"N":"S";
			latString += " ";
			double aLatitude = Math.abs(this.latitude);
			int degrees = (int) aLatitude;
			// Precision 0 keeps only the integer part, so degrees are truncated. For example,
			// −12.5 gives "S 12 30.000".
			latString += formatFixed(aLatitude, 2, 0);
			latString += " ";
			latString += formatFixed(((aLatitude-degrees)*60), 2, 3);
			
			coordString += latString + separator;
			
			lonString += (this.longitude>0)?"E":"W";
			lonString += " ";
			double aLongitude = Math.abs(this.longitude);
			degrees = (int) aLongitude;
			lonString += formatFixed(aLongitude, 3, 0);
			lonString += " ";
			lonString += formatFixed(((aLongitude-degrees)*60), 2, 3);
			
			coordString += lonString;
		}
		else if(format == GeodeticCoordinate.FORMAT_2)
		{
			//N 12 34 56.789, W 123 34 56.789
			latString += (this.latitude>=0)?"N":"S";
			latString += " ";
			double aLatitude = Math.abs(this.latitude);
			int degrees = (int) aLatitude;
			latString += formatFixed(aLatitude, 2, 0);
			latString += " ";
			double minutes = (aLatitude-degrees)*60;
			int minutesAsInt = (int)minutes;
			latString += formatFixed(minutes, 2, 0);
			latString += " ";
			// Seconds come from the minutes left over, so 12.5 gives "N 12 30 00.00".
			latString += formatFixed(((minutes-minutesAsInt)*60), 2, 2);
			
			coordString += latString + separator;
			
			lonString += (this.longitude>0)?"E":"W";
			lonString += " ";
			double aLongitude = Math.abs(this.longitude);
			degrees = (int) aLongitude;
			lonString += formatFixed(aLongitude, 3, 0);
			lonString += " ";
			minutes = (aLongitude-degrees)*60;
			minutesAsInt = (int)minutes;
			lonString += formatFixed(minutes, 2, 0);
			lonString += " ";
			lonString += formatFixed(((minutes-minutesAsInt)*60), 2, 2);
			
			coordString += lonString;
		}
		return coordString;
	}
	
	/**
	 * Formats a double according to the given formatting rules
	 * @param value Double to format
	 * @param predicate Number of digits before the decimal point
	 * @param precision Number of digits after the decimal point
	 * @return Formatted double as a string
	 */
	public String formatFixed(double value, int predicate, int precision)
	{
		int cur_dot;
		String strVal = MathUtil.toPlainString(value);
		
		cur_dot = strVal.indexOf('.');
		// A precision of zero or less drops the point and the whole fraction.
		if(precision <= 0)
		{
			strVal = strVal.substring(0, cur_dot);
		}
		else
		{
			int cur_precision = strVal.length() - cur_dot -1;
			// Extra digits are cut off, not rounded. For example, formatFixed(3.14159, 2, 3) gives
			// "03.141".
			if(cur_precision > precision)
			{
				//substring
				strVal = strVal.substring(0, cur_dot+precision+1);
			}
			else if(cur_precision < precision)
			{
				//add 0s to the end
				while(cur_precision < precision)
				{
					strVal = strVal + "0";
					cur_precision++;
				}
			}
		}
		
		// cur_dot is the count of characters before the point, and zeros are added in front until
		// it reaches predicate. Longer integer parts are not shortened.
		while(cur_dot < predicate)
		{
			strVal = "0" + strVal;
			cur_dot++;
		}
		
		return strVal;
	}
	
	/**
	 * The latitude and longitude members of this object
	 * are set by parsing the passed in coordinate. A check
	 * for valid latitude and longitude values can be performed
	 * by setting the <code>validate</code> parameter.
	 * @param coord the coordinate to parse
	 * @param format the format of the string to be parsed. <code>validateFormat</code>
	 *                should be called to ensure that this function can parse the coordinate
	 * @param validate if true does a check for the validity of lat and lon
	 */
	public void parseCoordinate(String coord, int format, boolean validate)
	{
		double latSign = 1.0, lonSign = 1.0;
		double latDeg = 0.0, latMin = 0.0, latSec = 0.0;
		double lonDeg = 0.0, lonMin = 0.0, lonSec = 0.0;
		double latitude = 0.0;
		double longitude = 0.0;
		// The column offsets mirror the output of format() with a one-character separator. For
		// example, "N 12.50000,E 123.25000" parses to 12.5, 123.25. A format with no case leaves
		// every part at zero, so the point becomes 0, 0.
		switch(format)
		{
		case FORMAT_0:
			// Any first letter other than n or N is read as south. In the same way, anything but e
			// or E is read as west.
			latSign = (coord.substring(0, 1).toLowerCase().equals("n"))?1.0:-1.0;	// Expected format: N DEDD.dddd
		    latDeg = Double.parseDouble(coord.substring(2, 10));
		    
		    lonSign = (coord.substring(11, 12).toLowerCase().equals("e"))?1.0:-1.0;	// Expected format: E DDDD.dddd
		    lonDeg = Double.parseDouble(coord.substring(13, 22));
		    
		    break;
		case FORMAT_1:
			latSign = (coord.substring(0, 1).toLowerCase().equals("n"))?1.0:-1.0;	// Expected format: N DEDD MM.mmm
		    latDeg = Double.parseDouble(coord.substring(2, 4));;
		    latMin = Double.parseDouble(coord.substring(5, 11));
		    
		    lonSign = (coord.substring(12, 13).toLowerCase().equals("e"))?1.0:-1.0;	// Expected format: E DDD MM.mmm
		    lonDeg = Double.parseDouble(coord.substring(14, 17));;
		    lonMin = Double.parseDouble(coord.substring(18, 24));
		    
		    break;
		case FORMAT_2:
			latSign = (coord.substring(0, 1).toLowerCase().equals("n"))?1.0:-1.0;	// Expected format: N DEDD MM SS.ss
		    latDeg = Double.parseDouble(coord.substring(2, 4));
		    latMin = Double.parseDouble(coord.substring(5, 7));
		    latSec = Double.parseDouble(coord.substring(8, 13));
		    
		    lonSign = (coord.substring(14, 15).toLowerCase().equals("e"))?1.0:-1.0;	// Expected format: E DDD MM SS.ss
		    lonDeg = Double.parseDouble(coord.substring(16, 19));
		    lonMin = Double.parseDouble(coord.substring(20, 22));
		    lonSec = Double.parseDouble(coord.substring(23, 28));
		    
		    break;
		}
		
		// Calculate latitude and longitude as decimal
		latitude = latSign * (latDeg + (latMin/60.0) + (latSec/3600.0));
		longitude = lonSign * (lonDeg + (lonMin/60.0) + (lonSec/3600.0));
		
		// Validation runs before the fields are written, so a rejected coordinate leaves this
		// point unchanged. Both bounds are inclusive.
		if(validate) {		
			if((latitude < -90) || (latitude > 90)) {
				throw new IllegalArgumentException("Latitude must be between -90 and 90");
			}
		
			if((longitude < -180) || (longitude > 180)) {
				throw new IllegalArgumentException("Longitude must be between -180 and 180");
			}
		}
		
		//Convert to point
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	/**
	 * Returns a point instance representing this
	 * geodetic coordinate
	 * @return A point instance representing this
	 * geodetic coordinate
	 */
	public GeoPosition toPoint()
	{
		final double e6 = 6000000.0;
		return new GeoPosition((long) (this.latitude*e6), (long) (this.longitude*e6), this.altitude);
	}
	
	/**
	 * String representation of the state of this object
	 */
	public String toString()
	{
		return "GeodeticCoordinate [latitude=" + latitude + ", longitude="
				 + longitude + ", altitude=" + altitude + "]";
	}
	
}
