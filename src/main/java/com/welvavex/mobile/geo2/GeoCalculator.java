package com.welvavex.mobile.geo2;

import com.welvavex.mobile.geo.GeodeticCoordinate;
import com.welvavex.mobile.util.MathUtil;

/**
 * Converts offsets in meters into degrees around an origin coordinate,
 * and calculates distances and bearings between coordinates.
 */
public class GeoCalculator 
{
    /**
     * Haversine distance on a sphere with the WGS84 equatorial radius.
     * @param latitude1 Latitude 1
     * @param longitude1 Longitude 1
     * @param latitude2 Latitude 2
     * @param longitude2 Longitude 2
     * @return the distance in meters
     */
    public static double haversineDistance(double latitude1, double longitude1, double latitude2, double longitude2)
    {
        // Inputs are in degrees. The distance is measured on a sphere of this radius, not on the
        // ellipsoid.
        final double EARTH_RADIUS    = 6378137.0; // WGS84 equatorial radius
        
        final double RAD_PER_DEGREE = Math.PI / 180.0;
        
        // Identical points return 0 at once, without trigonometry.
        if ( (latitude1 == latitude2) && (longitude1 == longitude2)  ) { return 0.0; }
        
        double delta_long = ( (longitude2 - longitude1) * RAD_PER_DEGREE );
        double delta_lat = ( (latitude2 - latitude1) * RAD_PER_DEGREE );
        double l2 = Math.sin(delta_lat / 2.0) * Math.sin(delta_lat / 2.0);
        double l1= Math.cos(latitude1 * RAD_PER_DEGREE) *  Math.cos(latitude2 * RAD_PER_DEGREE) * Math.sin(delta_long / 2.0) * Math.sin(delta_long/ 2.0);
        double a = l2 + l1;
        double distance;
        // c is the central angle in radians; one degree of arc gives about 111,319 m.
        double c = 2.0 * MathUtil.atan2( Math.sqrt(a), Math.sqrt(1.0 - a));
        distance = EARTH_RADIUS * c;
        
        return distance;
        
    }
    
    
    /**
     * @param latitude1 Latitude 1
     * @param longitude1 Longitude 1
     * @param latitude2 Latitude 2
     * @param longitude2 Longitude 2
     * @return the distance in meters.
     */
    public static long distanceMeters(double latitude1, double longitude1, double latitude2, double longitude2)
    {
        // The distance is truncated toward zero to whole metres.
        return (long) haversineDistance(latitude1, longitude1, latitude2, longitude2);
    }

    
    /**
     * @param latitude1 Latitude 1
     * @param latitude2 Latitude 2
     * @param longitude1 Longitude 1 
     * @param longitude2 Longitude 2
     * @return long the distance in meters
     */
    public long measureDistance(String latitude1, String latitude2, String longitude1, String longitude2)
    {
        // The argument order here is lat1, lat2, lon1, lon2, unlike distanceMeters. The strings
        // are decimal degrees, and a non-numeric one throws NumberFormatException.
        return distanceMeters(Double.parseDouble(latitude1), Double.parseDouble(longitude1), Double.parseDouble(latitude2), Double.parseDouble(longitude2));
    }
    
    
    // 0 is exactly NORTH
    /**
     * @param latitude latitude in degrees
     * @param longitude longitude in degrees
     * @param deltaLatitude offset in meters
     * @param offsetDirection 0, 90, 180 or 270 degrees; any other value gives no offset
     * @return GeoPosition 
     */
    public GeoPosition offsetString(String latitude, String longitude, String deltaLatitude,  int offsetDirection)
    {
        GeoPosition position;
        double coord;
        
        // This needs an origin: the scales are 0.0 until setOrigin runs, and the offset is divided
        // by them. Example: with latitudeScale near 111,000 m per degree, 555 m north adds about
        // 0.005°.
        switch (offsetDirection)
        {
        case 0 : 
            // The offset is applied in degrees and the sum is then packed. A negative result keeps
            // its sign through the string, since no sign argument is passed.
            coord = (Double.parseDouble(latitude) + (Double.parseDouble(deltaLatitude) / latitudeScale));
            position = new GeoPosition
                       (
                               UtmConverter.packCoord(null, Double.toString(coord), null, null), 
                               UtmConverter.packCoord(null, longitude, null, null)
                       ); 
            break;
        case 180 :
            coord = (Double.parseDouble(latitude) - (Double.parseDouble(deltaLatitude) / latitudeScale));
            position = new GeoPosition
                       (
                               UtmConverter.packCoord(null, Double.toString(coord), null, null), 
                               UtmConverter.packCoord(null, longitude, null, null)
                       ); 
            break;
        case 90 :
            coord = (Double.parseDouble(longitude) + (Double.parseDouble(deltaLatitude) / longitudeScale));
            position = new GeoPosition
                       (
                               UtmConverter.packCoord(null, latitude, null, null), 
                               UtmConverter.packCoord(null, Double.toString(coord), null, null)
                       ); 
            break;
        case 270 :
            coord = (Double.parseDouble(longitude) - (Double.parseDouble(deltaLatitude) / longitudeScale));
            position = new GeoPosition
                       (
                               UtmConverter.packCoord(null, latitude, null, null), 
                               UtmConverter.packCoord(null, Double.toString(coord), null, null)
                       ); 
            break;
        default :
            position = new GeoPosition
                       (
                               UtmConverter.packCoord(null, latitude, null, null), 
                               UtmConverter.packCoord(null, longitude, null, null)
                       ); 
        }  
 
        return position;
    }
    
    /**
     * @param latitude latitude in degrees
     * @param longitude longitude in degrees
     * @param deltaLatitude offset in meters
     * @param offsetDirection 0, 90, 180 or 270 degrees; any other value gives no offset
     * @return The GeodeticCoordinate
     */
    public GeodeticCoordinate offsetCoordinate(double latitude, double longitude, long deltaLatitude, int offsetDirection)
    {
        GeodeticCoordinate coord;
        
        switch (offsetDirection)
        {
        // This is double division, so a long offset gives fractional degrees. It has the same
        // origin requirement as offsetString.
        case 0 : coord = new GeodeticCoordinate((latitude + (deltaLatitude / latitudeScale)), longitude); break;
        case 180 : coord = new GeodeticCoordinate((latitude - (deltaLatitude / latitudeScale)), longitude); break;
        case 90 : coord = new GeodeticCoordinate(latitude, (longitude + (deltaLatitude / longitudeScale))); break;
        case 270 : coord = new GeodeticCoordinate(latitude, (longitude - (deltaLatitude / longitudeScale))); break;
            
            
        default : coord = new GeodeticCoordinate(latitude, longitude);
        }  
 
        return coord;
    }    
    
    
    /**
     * There is one shared calculator, so an origin set on it applies to every caller of
     * getInstance.
     */
    private static GeoCalculator instance;

    /**
     * Singleton instantiation.
     * @return GeoCalculator
     */
    public static synchronized GeoCalculator getInstance()
    {
        if (instance == null)
        {
            instance = new GeoCalculator();
        }
        return instance;
    }
    
    /**
     * This is a separate calculator, so its origin does not affect the shared instance.
     */
    public static GeoCalculator forOrigin(GeodeticCoordinate origin)
    {
        GeoCalculator newCalculator = new GeoCalculator();
        newCalculator.setOrigin(origin);
        return newCalculator;
    }
    
    /**
     * Void.
     * set the origin and calculate all factors required thereby
     */
    public void setOrigin(GeodeticCoordinate origin)
    {
        this.origin = origin;
        recompute();
    }

    /**
     * constructor
     */
    private GeoCalculator()
    {
        // The origin is still null here, so only the ellipsoid constants are set and both scales
        // stay 0.0.
        recompute();
    }
    
    /**
     * @param base
     * @param power
     * @return base raised to the given non-negative power
     */
    public double power(double base, int power)
    {
        // A power of zero or below returns 1.
        double result = 1;
        int place=0;
        while (place < power)
        {        
            result *= base;    
            place++;
        }
        return result;
    }
    
    /**
     * Void.
     * re-calcuate all the constants relevant to the origin including scales
     * done when origin moves.
     */
    public void recompute()
    {
        double lat = 0;

        // WGS84 ellipsoid
        equatorialRadius = 6378137; 
        inverseFlattening = 298.257223563;
        flattening =  1.0/inverseFlattening;
        
        // e² = 2f - f², about 0.00669438 for WGS84.
        eccentricitySquared = 2*flattening - (flattening*flattening);
        
        // Without an origin, the radii and scales keep their earlier values.
        if (origin != null)
        {
            lat = origin.getLatitude();
            
            // This is sqrt(1 - e²sin²φ). At 0° it is 1, giving a meridian radius of a(1-e²), about
            // 6,335,439 m, and a prime vertical radius of 6,378,137 m.
            eccentricityRoot = Math.sqrt(1 - this.eccentricitySquared * this.power(Math.sin(lat * Math.PI/180) , 2));
            meridianRadius = this.equatorialRadius * (1 - this.eccentricitySquared)/this.power(eccentricityRoot, 3);
            primeVerticalRadius = this.equatorialRadius/ eccentricityRoot;

            // Altitude is added to both radii, so the scales hold at the origin's height above the
            // ellipsoid.
            double N = primeVerticalRadius + origin.getAltitude();
            
            // meters per degree of longitude and of latitude at the origin
            longitudeScale = N * Math.cos(lat * Math.PI/180) * Math.PI / 180;
            // At the equator and zero altitude this gives about 110,574 m per degree of latitude
            // and 111,319 m per degree of longitude. longitudeScale falls to 0 at the poles.
            latitudeScale = (meridianRadius + origin.getAltitude()) * Math.PI / 180;        
        }
    }

    private double equatorialRadius;
    private double flattening;
    private double inverseFlattening;
    private double eccentricitySquared;
    private double primeVerticalRadius;
    private double meridianRadius;
    private double eccentricityRoot;
    /**
     * These are public but written only by recompute, and both stay 0.0 until an origin is set.
     */
    public double longitudeScale;
    public double latitudeScale;
    
    private GeodeticCoordinate origin;
    
    
    /**
     * @return origin
     */
    public GeodeticCoordinate getOrigin()
    {
         return origin;
    }

    
    /**
     * calculate the initial bearing from one coordinate to another
     *
     * @param latitude1 latitude where we are now
     * @param longitude1 longitude where we are now
     * @param latitude2 latitude where we are going
     * @param longitude2 longitude where we are going
     * @return bearing in degrees
     */
    public static double bearingDegrees( double latitude1, double longitude1, double latitude2, double longitude2 )
    {
        double bearingFromObjectRadians = 0;
        double bearingComponent1 ;
        double bearingComponent2 ;
        
        
        double latitude1Radians = Math.toRadians(latitude1);
        double longitude1Radians = Math.toRadians(longitude1);
        double latitude2Radians = Math.toRadians(latitude2);
        double longitude2Radians = Math.toRadians(longitude2);

     
        // This is the forward azimuth on a sphere. The east component is passed first and the
        // north component second, so 0 is north and 90 east.
        bearingComponent1 = (Math.sin(longitude2Radians - longitude1Radians) * Math.cos(latitude2Radians)) ;
        bearingComponent2 = ((Math.cos(latitude1Radians) * Math.sin(latitude2Radians)) - (Math.sin(latitude1Radians) * Math.cos(latitude2Radians) * Math.cos(longitude2Radians - longitude1Radians)));
        
        
        bearingFromObjectRadians = MathUtil.atan2( bearingComponent1, bearingComponent2);

        double bearingFromObjectMod = Math.toDegrees(bearingFromObjectRadians % (2*Math.PI));

        // Negative angles are moved into 0 to 360, so -90° becomes 270°.
        if (bearingFromObjectMod<0)
        {
            bearingFromObjectMod = bearingFromObjectMod + 360;
        }
        
        return bearingFromObjectMod;
    }
  
}
