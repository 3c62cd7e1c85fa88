package com.welvavex.mobile.android.util;

import android.graphics.Point;

/**
 * Spherical Mercator coordinates: pixel positions on the world map at level of detail 22
 * (256-pixel tiles, 2^30 pixels around the equator), x growing east from 180 W and y growing
 * south from 85.05 N. The map keeps its saved centre in these units.
 */
public class MercatorUtils
{
    public static final int LEVEL_OF_DETAIL = 22;
    private static final double MAP_SIZE = 256L << LEVEL_OF_DETAIL;
    private static final double MAX_LATITUDE = 85.05112878;

    public static long longitudeToX(double longitude)
    {
        return Math.round((longitude + 180.0) / 360.0 * MAP_SIZE);
    }

    public static long latitudeToY(double latitude)
    {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return Math.round((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * MAP_SIZE);
    }

    public static double xToLongitude(long x)
    {
        return x / MAP_SIZE * 360.0 - 180.0;
    }

    public static double yToLatitude(long y)
    {
        return 90.0 - Math.toDegrees(2 * Math.atan(Math.exp((y / MAP_SIZE - 0.5) * 2 * Math.PI)));
    }

    /**
     * Mercator position of a screen pixel of a viewW x viewH view centred on (centerX, centerY),
     * each screen pixel spanning 2^zoomShift Mercator pixels, the map turned clockwise on the
     * screen by rotation degrees.
     */
    public static Point screenToMercator(int x, int y, int zoomShift, int centerX, int centerY,
                                         int viewW, int viewH, int rotation)
    {
        double scale = Math.pow(2, zoomShift), angle = Math.toRadians(rotation);
        double dx = x - viewW / 2.0, dy = y - viewH / 2.0;
        return new Point((int) Math.round(centerX + (dx * Math.cos(angle) + dy * Math.sin(angle)) * scale),
                (int) Math.round(centerY + (dy * Math.cos(angle) - dx * Math.sin(angle)) * scale));
    }
}
