package com.welvavex.mobile.geo2;

import com.welvavex.mobile.util.MathUtil;

/**
 * Helper class to return UTMs for a given Lat, Lon.
 * Remembers the last request so that consecutive equivalent requests do not need
 * to re-calculate.
 */
public abstract class UtmConverter
{
    /**
     * Encapsulation of a Universal Transverse Mercator coordinate,
     * with the zone number and band letter kept in one string.
     */
    public static class UtmPoint
    {
        private String easting;
        private String northing;
        private String zone;
    
        /**
         * constructor
         * @param easting east/west distance within zone
         * @param northing north/south distance from the equator
         * @param zone zone number 1 to 60 followed by the band letter
         */
        public UtmPoint(String easting, String northing, String zone)
        {
            super();
            this.easting = easting;
            this.northing = northing;
            this.zone = zone;
        }
    
        /**
         * @return easting
         */
        public String getEasting()
        {
            return easting;
        }
    
        /**
         * @return zone
         */
        public String getZone()
        {
            return zone;
        }
    
        /**
         * @return northing
         */
        public String getNorthing()
        {
            return northing;
        }
    
        /**
         * prints out with leading zero padding
         * @return utm string 
         */
        @Override
        public String toString()
        {
            return zone + " " + padLeft(easting, 7) + "E " + padLeft(northing,7) + "N";         
        }
    }
    
    // latitude band letters and the constants of the UTM projection.
    private static final String BAND_LETTERS = "CDEFGHJKLMNPQRSTUVWX";
    private static final double UTM_SCALE = 0.9996;
    private static final double RAD_TO_DEG = 180 / Math.PI;
    private static final double DEG_TO_RAD = Math.PI / 180;
    /**
     * This is a single-entry cache shared by all callers. Its key holds latitude, longitude
     * and the datum.
     */
    private static UtmPoint cachedResult;
    private static GeoPosition cachedKey;
    private static Datum cachedDatum;
    
    /**
     * Convenience method for packing a coordinate given in degrees only.
     * @param coord the Coordinate String (in other words: Lat or Lon)
     * @return the numeric equivalent
     */
    public static long parsePacked(String coord)
    {
        // There is no sign argument, so a leading minus in the string makes the result negative.
        // Example: "12.5" gives 75,000,000.
        return packCoord(null, coord, null, null);
    }

    /**
     * Packs the components of a Lat or Lon into a long.  
     * One unit of the packed value is a millionth of a minute.
     * 
     * @param sign "S", "s", "W", "w" to indicate a negative coordinate value.
     * @param degrees the degrees portion of the coordinate.
     * @param minutes the minutes portion of the coordinate.
     * @param seconds the seconds portion of the Coordinate.
     * @return a long representation of the Coordinate.
     */
    public static long packCoord(String sign, String degrees, String minutes, String seconds)
    {
        // A degree is 6,000,000 units, a minute 100,000 and a second 100,000/60, about 1666.67.
        // Example: W 122° 30' gives -735,000,000.
        int signValue = 1;
        if (sign != null && (sign.equals("S") || sign.equals("s") || sign.equals("W") || sign.equals("w")))
        {
            signValue = -1;
        }
        // A null or empty part counts as zero, so any part may be left out.
        if (degrees == null || degrees.equals(""))
        {
            degrees = "0";
        }
        if (minutes == null || minutes.equals(""))
        {
            minutes = "0";
        }
        if (seconds == null || seconds.equals(""))
        {
            seconds = "0";
        }
        // The sum is truncated toward zero before the sign is applied, so positive and negative
        // values drop the same fraction.
        return signValue * (long)((Double.parseDouble(degrees) * (600*100*100)) + (Double.parseDouble(minutes) * (100*1000)) + (Double.parseDouble(seconds) * (100000.0 / 60)));
    }

    /**
     * pulls the degrees out of a long Coordinate
     * @param coord compact Coordinate form
     * @return degrees portion of Coordinate
     */
    public static int getDegrees(long coord)
    {
        // The cast to int comes before the division; packed values up to about 357 degrees fit.
        // Example: 75,000,000 / 6,000,000 = 12. Negative values truncate toward zero, so -12.5°
        // gives -12.
        return (int)coord / (100000*60);
    }

    /**
     * pulls the minutes out of a long Coordinate
     * @param coord compact Coordinate form
     * @return minutes portion of Coordinate
     */
    public static int getMinutes(long coord)
    {
        // This takes the remainder within the degree, then whole minutes: 75,000,000 % 6,000,000 =
        // 3,000,000, giving 30. A negative coordinate gives negative minutes.
        return (int)(coord % (600 * 100 * 100)) / (100 * 1000);
    }

    /**
     * pulls the minutes out of a long Coordinate
     * @param coord compact Coordinate form
     * @return minutes portion of Coordinate as a string
     */
    public static String formatMinutes(long coord)
    {
        // Minutes are given with five decimals; for 12° 30.25' the remainder 3,025,000 gives
        // "30.25000".
        return formatFixed((double)(coord % (600 * 100 * 100)) / (100 * 1000), 5);
    }
    
    /**
     * pulls the seconds out of a long Coordinate
     * @param coord compact Coordinate form
     * @return seconds portion of Coordinate as a string
     */
    public static String formatSeconds(long coord)
    {
        // The remainder within the minute is turned into seconds with three decimals; a remainder
        // of 50,000 gives "30.000".
        return formatFixed((double)(coord % (600 * 100 * 100) % (100 * 1000)) / (100000.0 / 60), 3);
    }


    /**
     * Work-around for the lack of String.format() in J2ME:
     * cuts the number after the given count of decimals, padding with trailing 0's.
     * @param number the number to format
     * @param decimals count of digits after the decimal point
     * @return the formatted number
     */
    public static String formatFixed(double number, int decimals)
    {
        // This truncates instead of rounding: 1.23456789 with 5 decimals gives "1.23456", and 12.5
        // with 3 gives "12.500".
        String numberString = MathUtil.toPlainString(number);
        int decimalPos = numberString.indexOf(".");
        if (decimalPos < 0)
        {
            // no decimal at all.  Add one, and take its position.
            numberString = numberString + ".";
            decimalPos = numberString.length()-1;
        }
        
        // pad out the numberString with enough trailing zeros to fit what's expected.
        while (numberString.length() - 1 - decimalPos < decimals)
        { 
            numberString =  numberString+ "0";
        }
        // 1 to go one character past the decimal
        return numberString.substring(0, decimalPos+1+decimals);
    }

    /**
     * pulls the Coordinate into a String of decimal degrees for display
     * @param coord compact Coordinate form
     * @return latitude Coordinate as a String
     */
    public static String formatLatitude(long coord)
    {
        // Decimal degrees to six places: 75,000,000 gives "12.500000".
        return formatFixed((double)coord / (600 * 100 * 100), 6);
    }

  
    /**
     * Converter.
     * for performance reasons, retains the most recent input
     * and the resulting utm coordinate.  The input and its result
     * can be quickly returned without redoing calculation if the same value
     * is called for again.
     * 
     * @param latitude packed latitude
     * @param longitude packed longitude
     * @param datum the datum of the coordinate
     * @return the utm coordinate
     */
    public static UtmPoint toUtm(long latitude, long longitude, Datum datum)
    {
        // A hit returns the very same UtmPoint object. A request with another datum but equal
        // coordinates does not hit.
        if (cachedResult != null 
            && cachedKey != null 
            && cachedDatum == datum
            && cachedKey.getLatitude() == latitude 
            && cachedKey.getLongitude() == longitude)
        {
            // precisely the same value as we last used, let's pass out our last
            // result and save ourselves some math.
            return cachedResult;
        }

        double latitudeDegrees = (double) latitude / (600 * 100 * 100);
        double longitudeDegrees = (double) longitude / (600 * 100 * 100);
        
        double latitudeRadians = latitudeDegrees * DEG_TO_RAD;
        double longitudeRadians = DEG_TO_RAD * longitudeDegrees;
        
        // z, the six degree longitude zone
        int zone = (int)(longitudeDegrees + 186) / 6;
        // The cast comes before the integer division: -122.5° gives (int)63.5 = 63, /6 = zone 10.
        // 180° gives 61 and wraps to 1.
        if (zone < 1)
        {
            zone = 60;
        }
        if (zone > 60)
        {
            zone = 1;
        }
        
        // the eight degree latitude band, counted from 80 degrees south
        int band  = (int) (latitudeDegrees + 80) / 8;
        // 45° gives 125/8 = 15, band T. Latitudes of 80° and above give 20 or more and clamp to
        // 19, X. Anything south of 80°S ends at 0, C.
        if (band < 0)
        {
            band = 0;
        }
        if (band > 0x13)
        {
            band = 0x13;
        }
        
        
        double semiMajorAxis = datum.getSemiMajorAxis(); // semi-major axis, in meters
        double eccentricitySquared = datum.getEccentricitySquared(); // eccentricity squared
        double secondEccentricitySquared = datum.getSecondEccentricitySquared(); // second eccentricity squared

        double k0 = datum.getArcCoefficient(); // meridian arc length per degree of latitude
        double k = datum.getCoefficientK(); // meridian arc series coefficient
        double l = datum.getCoefficientL(); // meridian arc series coefficient

        
        double sinLatitude = Math.sin(latitudeRadians);
        double cosLatitude = Math.cos(latitudeRadians);

        double latSquared = sinLatitude * sinLatitude;
        // This is a series form of a/sqrt(1 - e²sin²φ): a(1 + x/2 + 3x²/8), with x = e²sin²φ.
        double v = semiMajorAxis * ((eccentricitySquared * latSquared) * (1.0 + 3.0 * (eccentricitySquared * latSquared) / 4.0) / 2.0 + 1.0);

        // This is the offset from the zone's central meridian, zone*6 - 183. Zone 10 centres on
        // -123°, so -122.5° gives 0.5°, here in radians.
        double deltaLongitude = (longitudeDegrees - zone * 6 + 183.0) * DEG_TO_RAD;

        double p = deltaLongitude * deltaLongitude;
        
        char bandletter = BAND_LETTERS.charAt(band);
        
        double yComponent1 = latitudeDegrees * k0;
        double yComponent2 = sinLatitude * cosLatitude * (l * latSquared + k);
        double yComponent4 = v * (sinLatitude * cosLatitude);
        double yComponent5 = p * (6.0 * (cosLatitude * cosLatitude) - 1.0) / 12.0 + 1.0;

        double y = (yComponent1 + yComponent2 + yComponent4 * p * yComponent5 / 2.0) * UTM_SCALE;
        // Southern latitudes get a 10,000,000 m false northing, so northings stay positive.
        if (latitudeRadians < 0)
        {
            y = y + 10000000;          
        }

        
        double xComponent1 = UTM_SCALE * v * cosLatitude;
        double xComponent2 = deltaLongitude;
        double xComponent4 = (secondEccentricitySquared * cosLatitude * cosLatitude + 2.0) * (cosLatitude * cosLatitude) - 1.0;
        double xComponent5 = (p / 60.0);
        double xComponent6 = (xComponent4 / 6.0 + xComponent5) * p + 1.0;

        // A 500,000 m false easting puts the central meridian in the middle; points west of it get
        // smaller eastings.
        double x = 500000 + (xComponent2 * xComponent1 * xComponent6);  

        // Easting and northing are truncated to whole metres. The zone string is the number
        // followed by the band letter, e.g. "10T".
        UtmPoint result =  new UtmPoint(Long.toString((long) x), Long.toString((long) y),  Integer.toString(zone) + BAND_LETTERS.charAt(band));
        
        // remember the input and its result, so a repeated request needs no more math.
        cachedKey = new GeoPosition(latitude, longitude);
        cachedDatum = datum;
        cachedResult = result;
        return result;
    }

    
    /**
     * @param utm the utm coordinate to check
     * @return true if zone, band letter, northing and easting are within range
     */
    public static boolean isValid(UtmPoint utm)
    {
        // The zone field must be digits followed by one letter, and easting and northing must be
        // numeric; otherwise the parse throws instead of returning false. The letter is matched
        // case-insensitively.
        String utmZoneField = utm.getZone();
        char bandLetter = Character.toUpperCase(utmZoneField.charAt(utmZoneField.length() - 1));        
        int zone = Integer.parseInt(utmZoneField.substring(0, utmZoneField.length() - 1));        
        long northing = Long.parseLong(utm.getNorthing());        
        long easting = Long.parseLong(utm.getEasting());        

 
        // Bands from index 10, N, are northern. Northern northings must lie in 0 to 9,384,749 and
        // southern ones in 1,061,179 to 10,000,000. Eastings must lie in 110,358 to 899,640 for
        // both.
        return  zone >= 1 && zone <= 60
            && BAND_LETTERS.indexOf(bandLetter) >= 0
            && ((BAND_LETTERS.indexOf(bandLetter) >= 10)?//northern hemisphere
                    (northing >= 0 &&  northing <= 9384749)
                    :(northing >= 1061179 && northing <= 10000000))
            && (easting >= 110358 &&  easting <= 899640);
    }
    
    /**
     * Convenience method for conversion
     * @param utm utm coordinate
     * @param datum the datum of the utm coordinate
     * @return a geographic coordinate in the supplied datum 
     */
    public static GeoPosition toLatLon(UtmPoint utm, Datum datum)
    {
        return utmToLatLon(utm, datum);
    }
   
    /**
     * Converter.
     * 
     * @param utm utm coordinate
     * @param datum the datum of the utm coordinate
     * @return the packed geographic coordinate
     */
    private static GeoPosition utmToLatLon(UtmPoint utm, Datum datum)
    {
        long latitude=0;
        long longitude=0;
        
        long easting = Long.parseLong(utm.getEasting());        
        long northing = Long.parseLong(utm.getNorthing());
        String utmZoneField = utm.getZone();        
        
        char bandLetter = Character.toUpperCase(utmZoneField.charAt(utmZoneField.length() - 1));        
       
        int zone = Integer.parseInt(utmZoneField.substring(0, utmZoneField.length() - 1));        
        
        
        // This reverses the false easting.
        double x = (easting - 500000);
        double y = northing;
        // Southern bands, below index 10, also drop the 10,000,000 m false northing.
        if (BAND_LETTERS.indexOf(bandLetter) < 10)
        {
            y = y - 10000000;            
        }
        
        
        
        double semiMajorAxis = datum.getSemiMajorAxis();
        double eccentricitySquared = datum.getEccentricitySquared();        
        double secondEccentricitySquared = datum.getSecondEccentricitySquared();

        double centralScale = datum.getCentralScale();        
        double offsetX = datum.getOffsetX(); // footpoint latitude series coefficient
        double offsetY = datum.getOffsetY(); // footpoint latitude series coefficient


        // The result of y / centralScale is used as an angle in radians and then refined by the
        // offsetX/offsetY series.
        double footpointLatitude = y / centralScale ;                      // first guess of the footpoint latitude
        double sinFootpoint = Math.sin(footpointLatitude);
        double cosFootpoint = Math.cos(footpointLatitude);
        double correctedFootpointLatitude = footpointLatitude + sinFootpoint * cosFootpoint * (offsetX + offsetY * (cosFootpoint * cosFootpoint));
        double footpointSineLatitude = Math.sin(correctedFootpointLatitude);
        double footpointCosLatitude =  Math.cos(correctedFootpointLatitude);
        double footpointCosSquared = footpointCosLatitude * footpointCosLatitude;
        double footpointESinSquared = eccentricitySquared * (footpointSineLatitude * footpointSineLatitude);
        
        // This uses the same prime vertical radius series as toUtm, scaled by 0.9996 and the
        // footpoint cosine.
        double thirdE = x / (semiMajorAxis * (footpointESinSquared * (1.0 + 3.0 * footpointESinSquared / 4.0) / 2.0 + 1.0) * UTM_SCALE * footpointCosLatitude);
        double thirdEE = thirdE * thirdE;
        double etaSquared = secondEccentricitySquared * footpointCosSquared;

        double f4 = correctedFootpointLatitude + (thirdEE * ((etaSquared + 2.0) * footpointCosSquared + 3.0) / 12.0 - 1.0) * ((1.0 + etaSquared) * (footpointSineLatitude * footpointCosLatitude) * thirdEE) / 2.0;
        // This adds back the central meridian, zone*6 - 183 degrees, in radians.
        double f5 = thirdE * (1.0 - (2.0 - (1.0 - etaSquared) * footpointCosSquared) * thirdEE / 6.0) + (zone * 6 - 183) * DEG_TO_RAD;
                
        // Values are truncated toward zero into packed units. The returned position has only
        // latitude and longitude set; height and time are left unset.
        longitude = (long)(f5 * RAD_TO_DEG * (600*100*100));

        latitude = (long)(f4 * RAD_TO_DEG * (600*100*100));
        
        return new GeoPosition(latitude, longitude);
    }
    
    
    
    /**
     * pad in left hand zeros to format a number in a field
     * (61 goes to 0000061 if fieldLength is 7)
     * 
     * @param number    numeric string to be padded
     * @param fieldLength   resulting length of padding
     * @return  the fixed length string version
     */
    public static String padLeft(String number, int fieldLength)
    {
        // Strings at or over fieldLength come back unchanged; nothing is cut.
        while (number.length() < fieldLength)
        {
            number = "0" + number;
        }
        return number;
    }
    
}
