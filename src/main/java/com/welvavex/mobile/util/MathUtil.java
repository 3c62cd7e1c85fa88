package com.welvavex.mobile.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Math helpers shared by the geo, filter and template code.
 */
public class MathUtil
{
    /** Angle of the point (x, y) from the x axis, in radians (-PI..PI). */
    public static double atan2(double y, double x)
    {
        return Math.atan2(y, x);
    }

    /** Bearing of an east/north offset in radians, 0 being north and PI/2 east. */
    public static double angleOf(double east, double north)
    {
        return Math.atan2(east, north);
    }

    /** Rounds half up to the given number of decimal places, e.g. round(2.345, 2) = 2.35. */
    public static double round(double value, int places)
    {
        double factor = Math.pow(10, places);
        if (Double.isNaN(value) || Double.isInfinite(value))
        {
            return Math.round(value * factor) / factor;
        }
        return BigDecimal.valueOf(value)
                .setScale(places, value >= 0 ? RoundingMode.HALF_UP : RoundingMode.HALF_DOWN)
                .doubleValue();
    }

    /** The value's plain decimal text, e.g. "0.0005" where Double.toString gives "5.0E-4". */
    public static String toPlainString(double value)
    {
        if (Double.isNaN(value) || Double.isInfinite(value))
        {
            return Double.toString(value);
        }
        return BigDecimal.valueOf(value).toPlainString();
    }
}
