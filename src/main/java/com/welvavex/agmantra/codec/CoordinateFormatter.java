package com.welvavex.agmantra.codec;

import com.welvavex.mobile.geo2.GeoCalculator;

/**
 * Converts the fixed-point coordinates that recorded points, features and boundaries store
 * (integer microdegrees: degrees times 1E6, x = longitude, y = latitude) to and from degrees.
 */
public class CoordinateFormatter
{
    private static final double UNITS_PER_DEGREE = 1E6;

    public static double toLatitude(long fixed)
    {
        return fixed / UNITS_PER_DEGREE;
    }

    public static double toLongitude(long fixed)
    {
        return fixed / UNITS_PER_DEGREE;
    }

    public static long fromLatitudeDegrees(double latitude)
    {
        return Math.round(latitude * UNITS_PER_DEGREE);
    }

    public static long fromLongitudeDegrees(double longitude)
    {
        return Math.round(longitude * UNITS_PER_DEGREE);
    }

    /** The latitude in degrees, as a GeoJSON coordinate value. */
    public static double formatLatitude(int fixed)
    {
        return toLatitude(fixed);
    }

    /** The longitude in degrees, as a GeoJSON coordinate value. */
    public static double formatLongitude(int fixed)
    {
        return toLongitude(fixed);
    }

    /** Great-circle distance in meters between two fixed points (x = longitude, y = latitude). */
    public static double distance(int x1, int y1, int x2, int y2)
    {
        return GeoCalculator.haversineDistance(toLatitude(y1), toLongitude(x1), toLatitude(y2), toLongitude(x2));
    }
}
