package com.welvavex.mobile.geo;

import android.util.Log;

import com.welvavex.mobile.position.PositionFix;
import com.welvavex.mobile.geo2.GeoCalculator;
import com.welvavex.mobile.e.strings.ResourceStrings;
import com.welvavex.mobile.util.MathUtil;

import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers for distances, offsets, compass points, unit conversion, display formatting, UTM
 * conversion and pulling coordinates out of free text. toUtm and offsetPoint keep state in static
 * fields or a shared singleton, so results depend on earlier calls.
 */
public class GeodeticUtil {

	private static final String FORMAT_STRING_6DP = "%.6f";
	private static final String FORMAT_STRING_3DP = "%.3f";
	private static final String FORMAT_STRING_1DP = "%.1f";

	// UTM in the common format, e.g. 32T 0439403 E 5539845 N
	private static final String PATTERN_UTM_COMMON = "(\\d+)([CDEFGHJKLMNPQRSTUVWX])[ ,]{0,3}(\\d{6,7}) ?E?[ ,]{1,3}(\\d{1,7}) ?N?(?=[\\s,]|$)";
	// UTM in the NPS format, e.g. 15: 5500000 N 390000 E
	private static final String PATTERN_UTM_NPS = "(\\d+)[ :,]{1,3}(\\d{1,7}) ?N[ ,]{1,3}(\\d{6,7}) ?E";
	// UTM with a trailing zone, e.g. 501200 E 4168000 N Zone 10N
	private static final String PATTERN_UTM_ZONE = "(\\d{6}) ?E?[ ,]{1,3}(\\d{1,7}) ?N? Zone (\\d+)([CDEFGHJKLMNPQRSTUVWX]?)(?=[\\s,]|$)";
	// degrees, minutes and seconds
	private static final String PATTERN_DMS = "(-?\\d+)[D\u00ba\u00b0 ] ?(\\d+)['\u2019\u2032 ] ?(\\d+(?:\\.\\d+)?)(?:[\"\u201d\u2033]|'')? ?([NSEW]?)";
	// degrees and decimal minutes
	private static final String PATTERN_DM = "(-?\\d+)[D\u00ba\u00b0 ] ?(\\d+\\.\\d+)['\u2019\u2032]? ?([NSEW]?)";
	// decimal degrees
	private static final String PATTERN_D = "(-?\\d+\\.\\d+)[D\u00ba\u00b0]? ?([NSEW]?)";

	// headings in degrees
	public static final int HEADING_N = 0;
	/**
	 * offsetPoint accepts only HEADING_N, HEADING_E, HEADING_S and HEADING_W. The diagonal values
	 * make it return null.
	 */
	public static final int HEADING_NE = 45;
	public static final int HEADING_E = 90;
	public static final int HEADING_SE = 135;
	public static final int HEADING_S = 180;
	public static final int HEADING_SW = 225;
	public static final int HEADING_W = 270;
	public static final int HEADING_NW = 315;

	public static final int INDEX_LATITUDE = 0;
	public static final int INDEX_LONGITUDE = 1;

	// coordinate display formats
	public static final int FORMAT_DEFAULT = 0;
	/**
	 * FORMAT_DEGREES shares 0 with FORMAT_DEFAULT. formatCoordinate also falls back to decimal
	 * degrees for any value it does not recognise.
	 */
	public static final int FORMAT_DEGREES = 0;
	public static final int FORMAT_DEGREES_MINUTES = 1;
	public static final int FORMAT_DEGREES_MINUTES_SECONDS = 2;
	public static final int FORMAT_UTM = 3;

	// decimal places kept by formatNumber
	public static final int FORMAT_0DP = 0;
	/**
	 * The number of digits kept after the decimal point. formatNumber truncates to this count and
	 * does not round.
	 */
	public static final int FORMAT_1DP = 1;
	public static final int FORMAT_2DP = 2;

	/**
	 * Returns a whole number from distanceMeters. indexOfNearest compares these values, so
	 * sub-metre differences may tie.
	 */
	public static long getRangeMeters(GeodeticCoordinate coord1, GeodeticCoordinate coord2) {
	    return GeoCalculator.distanceMeters(coord1.getLatitude(), coord1.getLongitude(),
        		coord2.getLatitude(), coord2.getLongitude());
	}

	/**
	 * extractCoordinates compares this value against maxDistance, so maxDistance must be in the
	 * same unit as haversineDistance.
	 */
	public static double getDistance(GeodeticCoordinate c1, GeodeticCoordinate c2) {
	    return GeoCalculator.haversineDistance(c1.getLatitude(), c1.getLongitude(), c2.getLatitude(),
        		c2.getLongitude());
	}

    /**
     * Sets the reference point that becomes the basis for all offsets until the next time this method is invoked.
     * @param	coord
     */
    public static void setReferencePoint(GeodeticCoordinate coord) {
    	// The origin lives on the GeoCalculator singleton, so it changes the scales used by every
    	// later offsetPoint call, whoever makes them.
    	GeoCalculator.getInstance().setOrigin(coord);
	}

    /**
     * Calculates the GC that results from offsetting the input coordinate in a cardinal direction by a given distance.
     * Differences in latitude/longitude are calculated as if they lay on two separate Cartesian axes, using the
     * scales of the reference point. If no reference point has been set, the given coordinate becomes the
     * reference point.
     * 
     * For example, to offset a coordinate by 10 up and 20 left:
     * 
     * GeodeticCoordinate offsetCoord = offsetPoint(curLocation, 10, 0);
     * offsetCoord = offsetPoint(offsetCoord, 20, 270);
     * 
     *  @param coord	The coordinate from which to calculate the offset
     *  @param amount	The distance to offset the given coordinate
     *  @param heading	The direction to travel away from the given coordinate.  Must be one of:  0, 90, 180, 
     *                  270, representing N, E, S, or W respectively.  Any other value will cause the method to  
     *                  return null.
     */
	public static GeodeticCoordinate offsetPoint(GeodeticCoordinate coord, double amount, int heading) {
    	
    	// If no reference point has been set, set the current point as the reference point
	    if (GeoCalculator.getInstance().getOrigin() == null) {
	        // This call has a side effect: the first coordinate offset becomes the shared origin
	        // for every later caller.
	        GeoCalculator.getInstance().setOrigin(coord);
	    }

	    // The scales are distance per degree at the reference point, not at coord. For example,
	    // with latS at 111000, an amount of 10 moves the latitude by about 0.00009 degrees.
	    double latS = GeoCalculator.getInstance().latitudeScale;
	    double longS = GeoCalculator.getInstance().longitudeScale;
    	
	    GeodeticCoordinate newCoord = new GeodeticCoordinate();
        
        switch (heading) {
	        case HEADING_N:
	        {
	            newCoord.setLatitude(coord.latitude + (amount / latS));
	            newCoord.setLongitude(coord.longitude);
	        	break;
	        }
	        case HEADING_E:
	        {
	            newCoord.setLatitude(coord.latitude);
	            newCoord.setLongitude(coord.longitude + (amount / longS));
	        	break;
	        }
	        case HEADING_S:
	        {
	            newCoord.setLatitude(coord.latitude - (amount / latS));
	            newCoord.setLongitude(coord.longitude);
	        	break;
	        }
	        case HEADING_W:
	        {
	            newCoord.setLatitude(coord.latitude);
	            newCoord.setLongitude(coord.longitude - (amount / longS));
	        	break;
	        }
	        // Any other heading, including 45 and the other diagonals, gives null rather than an
	        // offset coordinate.
	        default:
	        {
                // Unsupported offset direction specified:  Don't offset
                newCoord = null;
	            break;
	        }
        }
        
		return newCoord;
	}
    
	public static double getBearing(GeodeticCoordinate c1, GeodeticCoordinate c2) {
	    return GeoCalculator.bearingDegrees(c1.getLatitude(), c1.getLongitude(), 
        		c2.getLatitude(), c2.getLongitude());
	} 

	public static String headingToCompass(int bearing) {
		String compass = "";
		
        // Valid input is 0 to 360 inclusive, and 360 counts as N. Boundaries fall on whole
        // degrees: 22 is N and 23 is NE, 337 is NW and 338 is N. Any value outside the range
        // returns "".
        if (((bearing > 337) && (bearing <= 360)) || ((bearing >= 0) && (bearing <= 22))) {
            compass = "N";
        } else if ((bearing > 22) && (bearing <= 67)) {
            compass = "NE";
        } else if ((bearing > 67) && (bearing <= 112)) {
            compass = "E";
        } else if ((bearing > 112) && (bearing <= 157)) {
            compass = "SE";
        } else if ((bearing > 157) && (bearing <= 202)) {
            compass = "S";
        } else if ((bearing > 202) && (bearing <= 247)) {
            compass = "SW";
        } else if ((bearing > 247) && (bearing <= 292)) {
            compass = "W";
        } else if ((bearing > 292) && (bearing <= 337)) {
            compass = "NW";
        }
        
		return compass;
	}

    /**
     * Return a compass point for the bearing from one coordinate to another
     * 
     * @return a compass point such as 'N', 'SW' etc.
     */
    public static String getCompassPoint(GeodeticCoordinate one, GeodeticCoordinate two) {
        double bearing = GeoCalculator.bearingDegrees(one.getLatitude(), one.getLongitude(), 
                				two.getLatitude(), two.getLongitude());       
        // The cast truncates toward zero, and adding 720 lifts bearings down to -720 into 0..359
        // before the modulo. For example, -10.7 becomes -10, then 710 % 360 = 350, which is N.
        int ibearing = (int) bearing;
		ibearing = (ibearing + 720) % 360;

		// The bearing is already an int, so the .5 limits act as whole-degree limits: 22 is N, 23
		// is NE.
		if (ibearing < 22.5) {
			return "N";
		} else {
			if (ibearing < 67.5) {
				return "NE";
			} else {
				if (ibearing < 112.5) {
					return "E";
				} else {
					if (ibearing < 157.5) {
						return "SE";
					} else {
						if (ibearing < 202.5) {
							return "S";
						} else {
							if (ibearing < 247.5) {
								return "SW";
							} else {
								if (ibearing < 292.5) {
									return "W";
								} else {
									if (ibearing < 337.5) {
										return "NW";
									} else {
										return "N";
									}
								}
							}
						}
					}
				}
			}
		}
    } 

	// unit systems
	public final static String UNITS_ENGLISH = "english";
	public final static String UNITS_METRIC = "metric";
	public final static String UNITS_NAUTICAL = "nautical";

	// distance / length units
	public final static String UNIT_METRE = "#unitM#".equals(ResourceStrings.getString("unitM")) ? "m" : ResourceStrings.getString("unitM");
	/**
	 * If the resource lookup comes back as the key wrapped in '#', the literal unit is used
	 * instead. These strings are fixed when the class loads, and convertUnits compares them by
	 * value.
	 */
	public final static String UNIT_FOOT = "#unitFt#".equals(ResourceStrings.getString("unitFt")) ? "ft" : ResourceStrings.getString("unitFt");
	public final static String UNIT_KILOMETRE = "#unitKm#".equals(ResourceStrings.getString("unitKm")) ? "km" : ResourceStrings.getString("unitKm");
	public final static String UNIT_MILE = "#unitMi#".equals(ResourceStrings.getString("unitMi")) ? "mi" : ResourceStrings.getString("unitMi");
	public final static String UNIT_NAUTICAL_MILE = "nm";
	
	public final static String UNIT_KNOTS = "kt";
	public final static String UNIT_MPS = "m/s";
	
	// speed
	public final static String UNIT_KPH = "#unitKph#".equals(ResourceStrings.getString("unitKph")) ? "kph" :  ResourceStrings.getString("unitKph");
	public final static String UNIT_MPH = "#unitMph#".equals(ResourceStrings.getString("unitMph")) ? "mph" : ResourceStrings.getString("unitMph");

	/**
	 * Get the appropriate unit of distance for use with a given unit system
	 * @param system the unit system to use (UNITS_ENGLISH, UNITS_METRIC, or UNITS_NAUTICAL)
	 * @return the name of the unit (UNIT_KILOMETRE, UNIT_NAUTICAL_MILE, or UNIT_MILE)
	*/
    public static String getDistanceUnit(String system) {
        String distUnits;
        if (UNITS_METRIC.equals(system)) {
        	distUnits = GeodeticUtil.UNIT_KILOMETRE;
        } else if (UNITS_NAUTICAL.equals(system)) {
        	distUnits = GeodeticUtil.UNIT_NAUTICAL_MILE;
        } else {
        	// Any other system, including null and UNITS_ENGLISH, gives miles.
        	distUnits = GeodeticUtil.UNIT_MILE;
        }
        return distUnits;
    }

	/**
	 * Get the appropriate unit of length for use with a given unit system
	 * @param system the unit system to use (UNITS_ENGLISH or UNITS_METRIC)
	 * @return the name of the unit (UNIT_METRE or UNIT_FOOT)
	*/
    public static String getLengthUnit(String system) {
        String lengthUnits;
        if (UNITS_METRIC.equals(system)) {
        	lengthUnits = GeodeticUtil.UNIT_METRE;
        } else {
        	// Every non-metric system, nautical included, gives feet.
        	lengthUnits = GeodeticUtil.UNIT_FOOT;
        }
        return lengthUnits;
    }

	/**
	 * Get the appropriate unit of speed for use with a given unit system
	 * @param system the unit system to use (UNITS_ENGLISH, UNITS_METRIC, or UNITS_NAUTICAL)
	 * @return the name of the unit (UNIT_KPH, UNIT_KNOTS, or UNIT_MPH)
	*/
    public static String getSpeedUnit(String system) {
        String speedUnits;        
        if (GeodeticUtil.UNITS_METRIC.equals(system)) {
            speedUnits = GeodeticUtil.UNIT_KPH;
        } else {
            if (GeodeticUtil.UNITS_NAUTICAL.equals(system)) {
                speedUnits = GeodeticUtil.UNIT_KNOTS;                
            } else {
                speedUnits = GeodeticUtil.UNIT_MPH;
            }   
        }        
        return speedUnits; 
    }
    
	/**
	 * Convert a value from one unit to another
	 * @param in		the input value
	 * @param oldUnit	the units of the input value
	 * @param newUnit	the units to convert to
	 * @return			the new value
	*/
    public static double convertUnits(double in, String oldUnit, String newUnit) {	    
        double out = in;
        // When both units are the same, the input is returned unchanged, even for a unit with no
        // conversion.
        if (!newUnit.equals(oldUnit)) {

            if (oldUnit.equals(UNIT_METRE) && newUnit.equals(UNIT_FOOT)) {
                out = in * 3.2808399; // m -> ft
            } else if (oldUnit.equals(UNIT_FOOT) && newUnit.equals(UNIT_METRE)) {
                out = in * 0.3048; // ft -> m
            } else if (oldUnit.equals(UNIT_KILOMETRE)
                    && newUnit.equals(UNIT_METRE)) {
                out = in * 1000.0; // km -> m
            } else if (oldUnit.equals(UNIT_KILOMETRE)
                    && newUnit.equals(UNIT_MILE)) {
                out = in * 0.621371192; // km -> mi
            } else if (oldUnit.equals(UNIT_MILE) && newUnit.equals(UNIT_METRE)) {
                out = in * 1609.344; // mi -> m
            } else if (oldUnit.equals(UNIT_MILE)
                    && newUnit.equals(UNIT_KILOMETRE)) {
                out = in * 1.609344; // mi -> km
            } else if (oldUnit.equals(UNIT_METRE) && newUnit.equals(UNIT_MILE)) {
                out = in * 0.000621371192; // m -> mi
            } else if (oldUnit.equals(UNIT_METRE)
                    && newUnit.equals(UNIT_KILOMETRE)) {
                out = in * 0.001; // m -> km
            } else if (oldUnit.equals(UNIT_METRE)
                    && newUnit.equals(UNIT_NAUTICAL_MILE)) {
                out = in * 0.000539956803; // m -> nm
            } else if (oldUnit.equals(UNIT_KPH) && newUnit.equals(UNIT_MPH)) {
                out = in * 0.621371192; // kph -> mph
            } else if (oldUnit.equals(UNIT_KPH) && newUnit.equals(UNIT_KNOTS)) {
                out = in * 0.539956803; // kph -> knots
            } else if (oldUnit.equals(UNIT_MPH) && newUnit.equals(UNIT_KPH)) {
                out = in * 1.609344; // mph -> kph
            } else {
                // Only the pairs listed above are supported. For example, nm to m or knots to kph
                // throws. formatDistance converts only from metres to km, mi, ft and nm.
                throw new IllegalArgumentException(
                        "The conversion requested is not implemented in GeodeticUtil.convert");
            }
        }
        return out;
    }
    
	/**
	 * Format a number according to a distance unit system. The input value is
	 * converted from baseUnit to displayUnit and truncated to displayFormat
	 * decimal places (no decimal point for 0). If the flag includeUnitsText is
	 * true, displayUnit is appended as a string.
	*/
    public static String formatNumber(double inputValue, boolean includeUnitsText,
            String baseUnit, String displayUnit, int displayFormat) {
        // convert the units; NaN is shown as 0
        double converted = convertUnits(inputValue, baseUnit, displayUnit);        
        // NaN is shown as 0 after conversion. An unsupported unit pair still throws before this
        // point.
        if (Double.isNaN(converted)) {
            converted = 0;
        }
        
        // Truncation works on the plain decimal text. For example, 1234.5678 m shown in km with
        // FORMAT_2DP becomes 1.2345678 and then "1.23". 0.999 with FORMAT_0DP becomes "0".
        String ret = MathUtil.toPlainString(converted);
        // now truncate the value according to displayFormat
        int pointIndex = ret.indexOf(".");
        int cutAt = ret.length();
        if (pointIndex >= 0) {
            cutAt = pointIndex;
            if (displayFormat > 0) {
                cutAt = pointIndex + 1 + displayFormat;
            }
        }

        // Short fractions are not padded. "2.5" with FORMAT_2DP stays "2.5".
        if (cutAt > ret.length()) {
            cutAt = ret.length();
        }
        String out = ret.substring(0, cutAt);

        // append the units
        if (includeUnitsText) {
            out = out + " " + displayUnit;
        }
        return out;
    }

	/**
	 * Format a distance given in metres, choosing the display unit and precision
	 * from the size of the value and the unit system.
	 */
	public static String formatDistance(double inputValue,
			boolean includeUnitsText, String outputUnits) {
		// outputUnits must be one of the three UNITS_ constants. Any other value leaves outputUnit
		// null when it is passed to formatNumber.
		int fmt = FORMAT_0DP;

		// create the default values
		String baseUnit = UNIT_METRE;
		String outputUnit = null;
		// Metric thresholds: under 1000 m shows whole metres, from 1000 km with 2 places, from
		// 10000 km with 1 place, and from 100000 whole km. For example, 12345 m gives "12.3 km".
		if (UNITS_METRIC.equals(outputUnits)) {
			// determine our output units
			if (inputValue >= 100000) {
				fmt = FORMAT_0DP;
				outputUnit = UNIT_KILOMETRE;
				baseUnit = UNIT_METRE;
			} else if (inputValue >= 10000) {
				fmt = FORMAT_1DP;
				outputUnit = UNIT_KILOMETRE;
				baseUnit = UNIT_METRE;
			} else if (inputValue >= 1000) {
				fmt = FORMAT_2DP;
				outputUnit = UNIT_KILOMETRE;
				baseUnit = UNIT_METRE;
			} else {
				fmt = FORMAT_0DP;
				outputUnit = UNIT_METRE;
				baseUnit = UNIT_METRE;
			}
		} else if (UNITS_ENGLISH.equals(outputUnits)) {
			// determine our output units
			if (inputValue >= 160934.4) {
				// English thresholds are 100, 10 and 1 miles expressed in metres. Below one mile
				// the distance shows as whole feet: 1000 m gives 3280.8399 and then "3280 ft".
				fmt = FORMAT_0DP;
				outputUnit = UNIT_MILE;
				baseUnit = UNIT_METRE;
			} else if (inputValue >= 16093.44) {
				fmt = FORMAT_1DP;
				outputUnit = UNIT_MILE;
				baseUnit = UNIT_METRE;
			} else if (inputValue >= 1609.344) {
				fmt = FORMAT_2DP;
				outputUnit = UNIT_MILE;
				baseUnit = UNIT_METRE;
			} else {
				fmt = FORMAT_0DP;
				outputUnit = UNIT_FOOT;
				baseUnit = UNIT_METRE;
			}
		} else if (UNITS_NAUTICAL.equals(outputUnits)) {
			// determine our output units
			if (inputValue >= 185200) {
				// Nautical thresholds are 100 and 10 nautical miles at 1852 m each. The lowest
				// threshold is a strict test against 926 m, half a nautical mile, so 926 m and
				// below show as feet.
				fmt = FORMAT_0DP;
				outputUnit = UNIT_NAUTICAL_MILE;
				baseUnit = UNIT_METRE;
			} else if (inputValue >= 18520) {
				fmt = FORMAT_1DP;
				outputUnit = UNIT_NAUTICAL_MILE;
				baseUnit = UNIT_METRE;
			} else if (inputValue > 926) {
				fmt = FORMAT_2DP;
				outputUnit = UNIT_NAUTICAL_MILE;
				baseUnit = UNIT_METRE;
			} else {
				fmt = FORMAT_0DP;
				outputUnit = UNIT_FOOT;
				baseUnit = UNIT_METRE;
			}
		}

		String ret;
		ret = formatNumber(inputValue, includeUnitsText, baseUnit,
				outputUnit, fmt);
		return ret;
	}

    /**
     * Convert a decimal latlon coordinate into a coordinate formatted for display
     * 
     * @param pos
     * contains the latitude and longitude as WGS84 decimal degrees; for FORMAT_UTM it is used as given
     * @param format
     * the format that the coordinate should be displayed in
     * @param datum
     * the datum to display the coordinate in
     * @return for FORMAT_DEGREES_MINUTES, FORMAT_DEGREES_MINUTES_SECONDS and the decimal degree format
     * two rows, latitude first and longitude second, each starting with the hemisphere letter followed
     * by the degree, minute and second fields of the format; for FORMAT_UTM a single row of northing,
     * easting and zone
     */
    public static String[][] formatCoordinate(GeodeticCoordinate pos, int format, Datum datum) {
        String[][] coord;
        String hemis;
        double sec;
        double min;
        double deg;
        
        GeodeticCoordinate displayPos;
        // Every format except UTM treats pos as WGS84 and transforms it into the target datum.
        if (format != FORMAT_UTM) {
            // convert the position to the datum the user is on
        	displayPos = Datum.transform(Datum.WGS84, datum, pos);
        } else {
            // a UTM coordinate is specific to a datum, so don't transform to a different datum
            displayPos = pos;
        }
        
        double lat = displayPos.getLatitude();
        double lon = displayPos.getLongitude();

        // [0] = E/W, [1] = N/S
        String EWNS_index[]    = {"", ""};

        // Exactly 0 counts as N for latitude and E for longitude.
        if (lat >= 0) {
            hemis = "N";
        } else {
            hemis = "S";
        }
        EWNS_index [1] = hemis;
        
        if (lon >= 0) {
            hemis = "E";
        } else {
            hemis = "W";
        }
        EWNS_index [0] = hemis;

        double abslat = Math.abs(lat);
        double abslon = Math.abs(lon);
        
        // Calculate latitude
        deg = Math.floor(abslat);
        // Minutes and seconds come from the fractional part. For example, abslat 47.5 gives deg
        // 47, min 30.0 and sec 0.0. The minute and second strings are not rounded, so they can
        // carry long binary fractions.
        min = (abslat - Math.floor(abslat)) * 60.0;
        sec = (min - Math.floor(min)) * 60.0;

        String LAT_plain = String.valueOf(MathUtil.round(abslat, 6));
        
        String LAT_deg = String.valueOf((int) deg);
        String LAT_Dmin = String.valueOf(min);
        String LAT_Imin = String.valueOf((int) Math.floor(min));
        String LAT_sec = String.valueOf(sec);
        
        // Calculate longitude
        deg = Math.floor(abslon);
        min = (abslon - Math.floor(abslon)) * 60.0;
        sec = (min - Math.floor(min)) * 60.0;               

        String LON_plain = String.valueOf(MathUtil.round(abslon, 6));
        
        String LON_deg = String.valueOf((int) deg);
        String LON_Dmin = String.valueOf(min);    
        String LON_Imin = String.valueOf((int) Math.floor(min));
        String LON_sec = String.valueOf(sec);   

        // Column layouts: degrees-minutes has hemisphere, degrees, decimal minutes.
        // Degrees-minutes-seconds has hemisphere, degrees, whole minutes, seconds. The default has
        // hemisphere and degrees rounded to 6 places.
        if (format == FORMAT_DEGREES_MINUTES) {
                coord = new String[2][3];
        		coord[0][0] = EWNS_index[1];
        	    coord[0][1] = LAT_deg;
        		coord[0][2] = LAT_Dmin;  
            
        		coord[1][0] = EWNS_index[0]; 
        		coord[1][1] = LON_deg;
        		coord[1][2] = LON_Dmin;
        		
        } else if (format == FORMAT_DEGREES_MINUTES_SECONDS) {
        	        
                coord = new String[2][4];
        		coord[0][0] = EWNS_index[1];
				coord[0][1] = LAT_deg;
				coord[0][2] = LAT_Imin;
				coord[0][3] = LAT_sec;
				
				coord[1][0] = EWNS_index[0];
				coord[1][1] = LON_deg;
				coord[1][2] = LON_Imin;
				coord[1][3] = LON_sec;				        				
								
        } else if (format == FORMAT_UTM) {
                coord = new String[1][3];
            // The untransformed lat and lon from pos are converted directly in the requested
            // datum.
            MgrsCoordinate mgrs = toUtm(lat, lon, datum);
            coord[0][0] = mgrs.getNorthing();
            coord[0][1] = mgrs.getEasting();
            coord[0][2] = mgrs.getZone();
            
		} else {			
                // This branch also handles any format value that matches none of the constants
                // above.
                coord = new String[2][2];
        		coord[0][0] = EWNS_index[1];
				coord[0][1] = LAT_plain;
				coord[1][0] = EWNS_index[0];
				coord[1][1] = LON_plain;
				
        }
        
        return coord;
    }
    
    private static final String UTM_BAND_LETTERS = "CDEFGHJKLMNPQRSTUVWX";
    private static final double UTM_SCALE_FACTOR = 0.9996;
    private static final double RAD_TO_DEG = 57.29577951308232;
    private static final double DEG_TO_RAD = 0.017453292519943295;
    private static MgrsCoordinate cachedMgrs;
    private static GeodeticCoordinate cachedLatLon;
    private static Datum cachedDatum;

    /**
     * Convert a latitude and longitude in decimal degrees to a UTM coordinate for the given datum.
     * The result of the last conversion is cached.
     * 
     * @param rawLatitude
     * @param rawLongitude
     * @param datum
     * @return the UTM easting, northing and zone
     */
    public static MgrsCoordinate toUtm(double rawLatitude, double rawLongitude, Datum datum) {
        
        // A cache hit needs the same Datum instance (==) and exactly equal doubles. The cached
        // MgrsCoordinate instance itself is returned, so every caller shares it.
        if ((cachedMgrs != null) && (cachedLatLon != null)
                && (cachedDatum == datum)
                && (cachedLatLon.getLatitude() == rawLatitude)
                && (cachedLatLon.getLongitude() == rawLongitude)) {
            return cachedMgrs;
        }

        double longitude = rawLongitude;
        double latitude = rawLatitude;
        
        // Convert latitude to radians
        double latRad = latitude * DEG_TO_RAD;
                    
        // calculate the utm zone from the longitude, wrapping around at the antimeridian
        int zoneNum = (int) (186.0 + longitude) / 6;
        // The cast applies before the division, so lon 9.0 gives 195 / 6 = 32. Longitude 180 gives
        // 61 and wraps to zone 1. Only longitudes below -180 give a value under 1.
        if (zoneNum < 1) {
            zoneNum = 60;
        } else if (zoneNum > 60) {
            zoneNum = 1;
        }

        // each band is 8 degrees high, starting at 80 degrees south;
        // indices outside C..X are clamped
        int band = (int) (80.0 + latitude) / 8;
        // Latitude 47 gives 127 / 8 = 15, which is 'T'. Latitude 84 or more gives 20 and is
        // clamped to 'X'. South of -80 the index is clamped to 'C'.
        if (band < 0) {
            band = 0;
        } else if (band > 19) {
            band = 19;
        }

        // =====> constants dependent on datum
        double a = datum.getSemiMajorAxis();
        double eSquared = datum.getEccentricitySquared();
        double ePrimeSquared = datum.getSecondEccentricitySquared();
        double latConv = datum.getMetersPerDegree();
        double lonAAt = datum.getEastOffset();
        double lonBAt = datum.getNorthOffset();
        // <===== constants dependent on datum
        
        // pre calculate the sines and cosines of the latitude
        double sinLat = Math.sin(latRad);
        double cosLat = Math.cos(latRad);
        double sinSqLat = sinLat * sinLat;
        double eSinSqLat = eSquared * sinSqLat;
        
        double nu = a * (eSinSqLat * (1.0 + 3.0 * eSinSqLat / 4.0) / 2.0 + 1.0);
        
        // the longitude in radians, offset from the central meridian of the zone
        double longRadOff = DEG_TO_RAD * (longitude - zoneNum * 6 + 183.0); 
        // The central meridian is zoneNum * 6 - 183, so zone 32 is centred on 9 degrees. Longitude
        // 9.5 gives an offset of 0.5 degrees, expressed in radians.
        double longRadOffSq = longRadOff * longRadOff;

        char bandLetter = UTM_BAND_LETTERS.charAt(band);

        // meridian arc plus the correction for the distance from the central meridian
        double northing = (nu * (sinLat * cosLat) * longRadOffSq
                * (longRadOffSq * (6.0 * (cosLat * cosLat) - 1.0) / 12.0 + 1.0) / 2.0
                + (latConv * latitude + sinLat * cosLat * (lonAAt + lonBAt * sinSqLat))) * UTM_SCALE_FACTOR;
        // false northing for the southern hemisphere
        if (latRad < 0.0) {
            northing += 1E07; 
        }

        // "+ 500000" is the false easting
        double easting = ((((ePrimeSquared * cosLat * cosLat + 2.0) * (cosLat * cosLat) - 1.0) / 6.0
                + longRadOffSq / 60.0) * longRadOffSq + 1.0)
                * (longRadOff * (UTM_SCALE_FACTOR * nu * cosLat)) + 500000.0;
        
        // The constructor takes easting, northing, then zone plus band, for example "32T". Casting
        // to long truncates the metres and does not round them.
        MgrsCoordinate mgrs = new MgrsCoordinate(Long.toString((long) easting),
                Long.toString((long) northing),
                Integer.toString(zoneNum) + bandLetter);
        
        // The cache is written only after a complete conversion, keyed on the raw input values.
        cachedLatLon = new GeodeticCoordinate(latitude, longitude);
        cachedDatum = datum;
        cachedMgrs = mgrs; 
        
        return mgrs;
    }
    
    /**
     * Convert a UTM grid coordinate in a certain UTM zone to a latlon GeodeticCoordinate
     * 
     * @param mgrs
     * the MGRS coordinate object containing the UTM easting, northing, and zone
     * @return the coordinate in latitude and longitude
     */
    public static GeodeticCoordinate fromUtm(MgrsCoordinate mgrs, Datum datum) {
        // parseLong throws NumberFormatException on text that is not digits. extractCoordinates
        // relies on catching this for bad matches.
        long easting = Long.parseLong(mgrs.getEasting());
        long northing = Long.parseLong(mgrs.getNorthing());
        
        double easting0 = easting-500000L;
        
        // remove the false northing for southern bands
		double northing0;
        // Bands N to X, index 10 and up, are northern. A null band is also treated as northern, so
        // no false northing is removed.
        if (mgrs.getBand() == null || UTM_BAND_LETTERS.indexOf(mgrs.getBand().toUpperCase().charAt(0)) >= 10){
        	northing0 = (double)northing;
        } else {
        	northing0 = (double)northing-1E07;
    	}

        // =====> constants dependent on datum
        double a = datum.getSemiMajorAxis();
        double eSquared = datum.getEccentricitySquared();
        double ePrimeSquared = datum.getSecondEccentricitySquared();
    	double polarRadius = datum.getPolarRadius();
    	double a1 = datum.getCoefficientA();
    	double a2 = datum.getCoefficientB();
    	// <===== constants dependent on datum
        
    	// Calculate the foot-point latitude
        double ftpLat0 = northing0/polarRadius;
        double sinFLat0 = Math.sin(ftpLat0);
        double cosFLat0 = Math.cos(ftpLat0);
        double ftpLat = ftpLat0 + sinFLat0*cosFLat0*(a1 + a2*(cosFLat0*cosFLat0));
        double sinFLat = Math.sin(ftpLat);
        double cosFLat = Math.cos(ftpLat);
        double cosSqFLat = cosFLat*cosFLat;
        double eSinSqFLat = eSquared*(sinFLat*sinFLat);
        double B = easting0/(a*(eSinSqFLat*(1.0+3.0*eSinSqFLat/4.0)/2.0+1.0)*UTM_SCALE_FACTOR*cosFLat);
        double B2 = B*B;
        double etaSq = ePrimeSquared * cosSqFLat;

        // Uses the same central meridian as toUtm, zone * 6 - 183, to turn the offset back into an
        // absolute longitude.
        double lng = (B*(1.0-(2.0-(1.0-etaSq)*cosSqFLat)*B2/6.0)+(mgrs.getZoneNumber()*6-183)*DEG_TO_RAD)*RAD_TO_DEG;
        double lat = (ftpLat+(B2*((etaSq+2.0)*cosSqFLat+3.0)/12.0-1.0)*((1.0+etaSq)*(sinFLat*cosFLat)*B2)/2.0)*RAD_TO_DEG;

        return new GeodeticCoordinate(lat, lng); 
    }

    /**
     * Checks that a UTM coordinate has a valid zone number and band, and that its easting
     * and northing lie within the ranges for its hemisphere.
     * 
     * @return false also when the easting or northing is not a number
     */
    public static boolean isValidUtm(MgrsCoordinate mgrs) {
    	boolean isValidUtm;
        String utmBand = mgrs.getBand();
        int utmZone = mgrs.getZoneNumber();

        long iUtmEasting;
        long iUtmNorthing;
        
        try {
        	iUtmEasting = Long.parseLong(mgrs.getEasting());
        	iUtmNorthing = Long.parseLong(mgrs.getNorthing());
        } catch (NumberFormatException e) {
        	return false;
        }

        // Condition to weed out invalid zones and eastings and northings
       	if (((utmZone >= 1) && (utmZone <= 60))
       			&&
       		(utmBand == null || UTM_BAND_LETTERS.indexOf(utmBand.toUpperCase().charAt(0)) >= 0)
       			&&
       		(utmBand != null && UTM_BAND_LETTERS.indexOf(utmBand.toUpperCase().charAt(0)) < 10 ?
       				((iUtmNorthing >= 1061179) && (iUtmNorthing <= 10000000)) : // southern hemisphere
       				((iUtmNorthing >= 0) && (iUtmNorthing <= 9384749)) // northern hemisphere
       			)
       			&&
       		((iUtmEasting >= 110358) && (iUtmEasting <= 899640))
       		) {
       		
       		// Requires all of: zone 1 to 60; band null or one of C to X; northing 1061179 to
       		// 10000000 for bands C to M, or 0 to 9384749 otherwise, including a null band; easting
       		// 110358 to 899640.
       		isValidUtm = true;
       	} else { 
       		isValidUtm = false; // at least one term is invalid
       	}
       	
        return isValidUtm;
    }

    /**
         * Return the index of the coordinate in coords that is nearest coord.
         * 
         * @param coords
         *            a vector of coordinates
         * 
         * @param coord
         *            the coordinate to search for
         * 
         * @return the index of the nearest coordinate in coords, or -1 if coord is null or coords is empty
         * 
         */
	public static int indexOfNearest(Vector coords, PositionFix coord) {
		// coords must not be null, and every element must be a PositionFix or the cast throws. An
		// empty vector or a null coord returns -1.
		int toRet = -1;
		if (coord != null) {
			long nearestDistanceVal = -1;
			for (int i = 0; i < coords.size(); i++) {
				long testDistVal = getRangeMeters(coord, (PositionFix) coords
						.elementAt(i));

				if (nearestDistanceVal == -1) {
					nearestDistanceVal = testDistVal;
					toRet = i;
				} else {
					// The strict less-than keeps the earliest index when distances tie.
					if (testDistVal < nearestDistanceVal) {
						nearestDistanceVal = testDistVal;
						toRet = i;
					}
				}
			}
		}
		return toRet;
	}


    /**
     * Geographic midpoint of two coordinates, using a spherical Earth model.
     * 
     * @param position1
     * @param position2
     * @return the midpoint
     */
    public static GeodeticCoordinate getMidpoint(final GeodeticCoordinate position1,
										         final GeodeticCoordinate position2){
    	// Spherical midpoint, built from position1's longitude plus an atan2 offset. The longitude
    	// is not wrapped back into -180 to 180.
    	GeodeticCoordinate point = new GeodeticCoordinate();

		double Bx = Math.cos(position2.latitude*Math.PI/180.0) * Math.cos((position2.longitude-position1.longitude)*Math.PI/180.0);
		double By = Math.cos(position2.latitude*Math.PI/180.0) * Math.sin((position2.longitude-position1.longitude)*Math.PI/180.0);
		point.latitude = MathUtil.atan2(Math.sin(position1.latitude*Math.PI/180.0) + Math.sin(position2.latitude*Math.PI/180.0),
										 Math.sqrt( (Math.cos(position1.latitude*Math.PI/180.0)+Bx)*(Math.cos(position1.latitude*Math.PI/180.0)+Bx) + By*By) )   * 180.0/Math.PI;
		point.longitude = (position1.longitude) + 
						        			    MathUtil.atan2(By,(Math.cos(position1.latitude*Math.PI/180.0) + Bx)) * 180.0/Math.PI;
		return point;
    }

	
	/**
	 * Extract coordinates from a piece of text. This method recognizes six different formats:
	 * 
	 * 1) UTM in the "common" format: 32T 0439403 E 5539845 N
	 * 2) UTM in the NPS format: 15: 5500000 N 390000 E
	 * 3) UTM containing the word Zone: 501200 E 4168000 N Zone 10N
	 * 4) DMS - (-)ddd mm ss [N/S/E/W]
	 * 5) DM - (-)ddd mm.mmm [N/S/E/W]
	 * 6) D - (-)ddd.ddddddd [N/S/E/W]
	 * 
	 * All UTM formats are always tried. The DM format is only tried if no DMS match was found,
	 * and the D format only if neither a DMS nor a DM match was found.
	 * 
	 * For the latitude/longitude formats, the first matched value of a pair is taken as the latitude
	 * and the next one as the longitude. A hemisphere letter overrides the sign of the value.
	 * 
	 * Extracted coordinates within maxDistance of an already extracted coordinate are treated as the
	 * same place and skipped. Each match is logged.
	 * 
	 * @param text the text from which to extract the coordinates
	 * @param datum the datum used to convert UTM coordinates
	 * @param maxDistance overlap threshold for determining if extracted points fall in the same place
	 * @return an array list of GeodeticCoordinate objects
	 */
	public static ArrayList<GeodeticCoordinate> extractCoordinates(String text, Datum datum, double maxDistance) {
				
		ArrayList<GeodeticCoordinate> coordinates = new ArrayList<GeodeticCoordinate>();
		
		// Trying to find UTM in the common format:
		// 32T 0439403 E 5539845 N
		//
		// zone digits and band letter, a six or seven digit easting, the northing, followed by
		// whitespace, a comma or the end of the text
        Pattern p0 = Pattern.compile(PATTERN_UTM_COMMON, Pattern.CASE_INSENSITIVE);
        Matcher m0 = p0.matcher(text);
        while (m0.find()) {
        	try {
	        	Log.i("GU", "* " + m0.group(0));
	        	
	            // The zone and band are joined, for example "32" + "T" giving "32T". Groups 3 and
	            // 4 go in easting, northing order.
	            MgrsCoordinate utm = new MgrsCoordinate(m0.group(3), m0.group(4), m0.group(1) + m0.group(2));   
	            GeodeticCoordinate gc = GeodeticUtil.fromUtm(utm, datum);
	            
            	// Add point to array only if new
            	boolean isNewPoint = true;
            	// Each new point is checked against every point kept so far, including those from
            	// earlier formats. The first point found in a place wins.
            	for (GeodeticCoordinate gc_i : coordinates) {
    		        if (getDistance(gc, gc_i) <= maxDistance) {
    					// This is not a new point.
    		        	isNewPoint = false;
    					break;
    				}
            	}
            	if (isNewPoint) {
            		coordinates.add(gc);
            	}	
        	} catch (Exception e) {
        		Log.w("GU", "Error extracting coordinates in Common UTM format: " + e);
        	}	        	
        }
                
        // Trying to find UTM in the NPS format: zone, northing N, easting E
        Pattern p1 = Pattern.compile(PATTERN_UTM_NPS, Pattern.CASE_INSENSITIVE);
        Matcher m1 = p1.matcher(text);
        
        while (m1.find()) {
        	try {
	        	Log.i("GU", "* " + m1.group(0));
	        	
	            // NPS text gives the northing before the easting, so groups 3 and 2 are swapped
	            // into constructor order. The zone has no band letter here.
	            MgrsCoordinate utm = new MgrsCoordinate(m1.group(3), m1.group(2), m1.group(1));   
	            GeodeticCoordinate gc = GeodeticUtil.fromUtm(utm, datum);
	            
            	// Add point to array only if new
            	boolean isNewPoint = true;
            	for (GeodeticCoordinate gc_i : coordinates) {
    		        if (getDistance(gc, gc_i) <= maxDistance) {
    					// This is not a new point.
    		        	isNewPoint = false;
    					break;
    				}
            	}
            	if (isNewPoint) {
            		coordinates.add(gc);
            	}
        	} catch (Exception e) {
        		Log.w("GU", "Error extracting coordinates in NPS UTM format: " + e);
        	}	        	
        }
        
        // Trying to find UTM that contains "Zone".
        // E.g. 501200 E  4168000 N Zone 10N
        Pattern p2 = Pattern.compile(PATTERN_UTM_ZONE, Pattern.CASE_INSENSITIVE);
        Matcher m2 = p2.matcher(text);
        
        while (m2.find()) {
        	try {
	        	Log.i("GU", "* " + m2.group(0));
	        	
	            // The band group may be empty, which leaves the zone digits alone, for example
	            // "10".
	            MgrsCoordinate utm = new MgrsCoordinate(m2.group(1), m2.group(2), m2.group(3) + m2.group(4));   
	            GeodeticCoordinate gc = GeodeticUtil.fromUtm(utm, datum);
	            
            	// Add point to array only if new
            	boolean isNewPoint = true;
            	for (GeodeticCoordinate gc_i : coordinates) {
    		        if (getDistance(gc, gc_i) <= maxDistance) {
    					// This is not a new point.
    		        	isNewPoint = false;
    					break;
    				}
            	}
            	if (isNewPoint) {
            		coordinates.add(gc);
            	}
        	} catch (Exception e) {
        		Log.w("GU", "Error extracting coordinates in Zone Trailing UTM format: " + e);
        	}	        	
        }
        
        // Trying to find coordinates in the Degrees Minutes Seconds format, e.g.
        // 47 36 35.12
        // 47° 36' 35.1234"
        // 25 13 1S
        double lat = Double.NaN;
        boolean spatialObjectExists = false;
        
        Pattern p3 = Pattern.compile(PATTERN_DMS, Pattern.CASE_INSENSITIVE);
        Matcher m3 = p3.matcher(text);
        
        while (m3.find()) {
        	// Any DMS match sets this, even one whose parse throws, and that stops the DM and D
        	// passes. Those patterns would otherwise match fragments of the same DMS text.
        	spatialObjectExists = true;
        	try {
	        	Log.i("GU", "\n* " + m3.group(0));
	        	
	        	// NaN means the next match is a latitude. Matches pair up in order, so a final
	        	// unpaired latitude is dropped. If parsing a longitude throws, lat keeps its value
	        	// and the next match becomes the longitude.
	        	if (Double.isNaN(lat)){
	        		
	        		// +||-dd mm ss.sss [N/S]
	        		String latD = m3.group(1);
	        		String latM = m3.group(2);
	        		String latS = m3.group(3);
	        		
	        		double dd = Double.parseDouble(latD);
	        		double mm = Double.parseDouble(latM);
	        		double ss = Double.parseDouble(latS);
	        		
	        		// For example, "47 36 35.12" gives 47 + 36/60 + 35.12/3600 = 47.6097556. The
	        		// sign comes only from the degree field.
	        		lat = Math.abs(dd) + mm/60.0 + ss/3600.0;
	        		if (dd < 0.0) {
	        			lat = -lat;
	        		}
	        		
	        		// An explicit hemisphere overrides the sign
	        		String hemis = m3.group(4);
	        		if ("N".equalsIgnoreCase(hemis)) {
	        			lat = Math.abs(lat);
	        		} else if ("S".equalsIgnoreCase(hemis)) {
	        			lat = -Math.abs(lat);
	        		}
	        	} else {
	        		String lonD = m3.group(1);
	        		String lonM = m3.group(2);
	        		String lonS = m3.group(3);
	        		
	        		double ddd = Double.parseDouble(lonD);
	        		double mmm = Double.parseDouble(lonM);
	        		double sss = Double.parseDouble(lonS);
	        		double lon = Math.abs(ddd) + mmm/60.0 + sss/3600.0;
	        		
	        		if (ddd < 0.0) {
	        			lon = -lon;
	        		}
	        		String hemis = m3.group(4);
	        		if ("E".equalsIgnoreCase(hemis)) {
	        			lon = Math.abs(lon);
	        		} else if ("W".equalsIgnoreCase(hemis)) {
	        			lon = -Math.abs(lon);
	        		}
	        		
	        		// Add point to array only if new:	 
	        		GeodeticCoordinate gc = new GeodeticCoordinate(lat, lon);
	        		// Clearing lat before the duplicate check makes the next match start a new
	        		// pair.
	        		lat = Double.NaN;
	        		boolean isNewPoint = true;
	            	for (GeodeticCoordinate gc_i : coordinates) {
	    		        if (getDistance(gc, gc_i) <= maxDistance) {
	    					// This is not a new point.
	    		        	isNewPoint = false;
	    					break;
	    				}
	            	}
	            	if (isNewPoint) {
	            		coordinates.add(gc);
	            	}
	            	lat = Double.NaN;
	        	}
        	} catch (Exception e) {
        		Log.w("GU", "Error extracting coordinates in DMS format: " + e);
        	}
        }
        
        // Try to get the Degrees Minutes format... 
        if (!spatialObjectExists){
	        lat = Double.NaN;
	        
	        Pattern p4 = Pattern.compile(PATTERN_DM, Pattern.CASE_INSENSITIVE);
	        Matcher m4 = p4.matcher(text);
	        
	        while (m4.find()) {  	
	        	spatialObjectExists = true;
	        	try {
		        	Log.i("GU", "\n* " + m4.group(0));
		        	
		        	// The tests are the reverse of the DMS pass, but the meaning is the same: a
		        	// value already held in lat means this match is the longitude.
		        	if (!Double.isNaN(lat)){
		        	
		        		String lonD = m4.group(1);
		        		String lonM = m4.group(2);
		        		
		        		double ddd = Double.parseDouble(lonD);
		        		double mmm = Double.parseDouble(lonM);
		        		double lon = Math.abs(ddd) + mmm/60.0;
		        		
		        		if (ddd < 0.0) {
		        			lon = -lon;
		        		}
		        		
		        		String hemis = m4.group(3);
		        		if ("E".equalsIgnoreCase(hemis)) {
		        			lon = Math.abs(lon);
		        		} else if ("W".equalsIgnoreCase(hemis)) {
		        			lon = -Math.abs(lon);
		        		}
		        		
		        		// Add point to array only if new:	 
		        		GeodeticCoordinate gc = new GeodeticCoordinate(lat, lon);
		        		lat = Double.NaN;
		        		boolean isNewPoint = true;
		            	for (GeodeticCoordinate gc_i : coordinates) {
		    		        if (getDistance(gc, gc_i) <= maxDistance) {
		    					// This is not a new point.
		    		        	isNewPoint = false;
		    					break;
		    				}
		            	}
		            	if (isNewPoint) {
		            		coordinates.add(gc);
		            	}
		            	lat = Double.NaN;
		        		
		        	} else {	        		
		        		// +||-dd mm.m [N/S]
		        		String latD = m4.group(1);
		        		String latM = m4.group(2);
		        		
		        		double dd = Double.parseDouble(latD);
		        		double mm = Double.parseDouble(latM);
		        		
		        		// For example, "47 36.5" gives 47 + 36.5/60 = 47.6083333.
		        		lat = Math.abs(dd) + mm/60.0;
		        		if (dd < 0.0) {
		        			lat = -lat;
		        		}
		        		
		        		// An explicit hemisphere overrides the sign
		        		String hemis = m4.group(3);
		        		if ("N".equalsIgnoreCase(hemis)) {
		        			lat = Math.abs(lat);
		        		} else if ("S".equalsIgnoreCase(hemis)) {
		        			lat = -Math.abs(lat);
		        		}
		        	}
	        	} catch (Exception e) {
	        		Log.w("GU", "Error extracting coordinates in DM format: " + e);
	        	}
	        }     
        }

        // Try to get the Degrees format...
        if (!spatialObjectExists){
	        lat = Double.NaN;
	        
	        Pattern p5 = Pattern.compile(PATTERN_D, Pattern.CASE_INSENSITIVE);
	        Matcher m5 = p5.matcher(text);
	        
	        // PATTERN_D requires a decimal point, so plain integers in the text are never read as
	        // degrees.
	        while (m5.find()) {
	        	try {
		        	Log.i("GU", "\n* " + m5.group(0));
		        	
		        	if (!Double.isNaN(lat)){
		        	
		        		// +||-ddd.ddd [E/W]
		        		String lonD = m5.group(1);
	
		        		double lon = Double.parseDouble(lonD);

		        		String hemis = m5.group(2);
		        		if ("E".equalsIgnoreCase(hemis)) {
		        			lon = Math.abs(lon);
		        		} else if ("W".equalsIgnoreCase(hemis)) {
		        			lon = -Math.abs(lon);
		        		}
		        		
		        		// Add point to array only if new:	 
		        		GeodeticCoordinate gc = new GeodeticCoordinate(lat, lon);
		        		lat = Double.NaN;
		        		boolean isNewPoint = true;
		            	for (GeodeticCoordinate gc_i : coordinates) {
		    		        if (getDistance(gc, gc_i) <= maxDistance) {
		    					// This is not a new point.
		    		        	isNewPoint = false;
		    					break;
		    				}
		            	}
		            	if (isNewPoint) {
		            		coordinates.add(gc);
		            	}
		            	lat = Double.NaN; 
		        	} else { 	
		        		// +||-dd.ddd [N/S]
		        		String latD = m5.group(1);
		        		double dd = Double.parseDouble(latD);
		        		
		        		// The parsed value already carries its sign, and only a hemisphere letter
		        		// can change it.
		        		lat = dd;

		        		// An explicit hemisphere overrides the sign
		        		String hemis = m5.group(2);
		        		if ("N".equalsIgnoreCase(hemis)) {
		        			lat = Math.abs(lat);
		        		} else if ("S".equalsIgnoreCase(hemis)) {
		        			lat = -Math.abs(lat);
		        		}	
		        	}
	        	} catch (Exception e) {
	        		Log.w("GU", "Error extracting coordinates in D format: " + e);
	        	}
	        }
        }
        
        // UTM points come first, then the latitude/longitude points from whichever single pass
        // found matches.
        return coordinates;
	}
}
