package com.welvavex.mobile.android.util;

/**
 * A latitude/longitude box in microdegrees (degrees times 1E6). The edges may be given in either
 * order: the box spans from the smaller to the larger value of each pair, edges included.
 */
public class BoundingBox
{
    private static final double METERS_PER_DEGREE = 6378137.0 * Math.PI / 180.0;

    private int left, top, right, bottom;

    public BoundingBox(int leftLonE6, int topLatE6, int rightLonE6, int bottomLatE6)
    {
        left = leftLonE6;
        top = topLatE6;
        right = rightLonE6;
        bottom = bottomLatE6;
    }

    /** The box reaching the given distance north, south, east and west of the point. */
    public static BoundingBox fromCenter(int latE6, int lonE6, int meters)
    {
        int latSpan = (int) (meters / METERS_PER_DEGREE * 1E6);
        int lonSpan = (int) (latSpan / Math.max(0.01, Math.cos(Math.toRadians(latE6 / 1E6))));
        return new BoundingBox(lonE6 - lonSpan, latE6 + latSpan, lonE6 + lonSpan, latE6 - latSpan);
    }

    public void setLeft(int leftLonE6) { left = leftLonE6; }
    public void setTop(int topLatE6) { top = topLatE6; }
    public void setRight(int rightLonE6) { right = rightLonE6; }
    public void setBottom(int bottomLatE6) { bottom = bottomLatE6; }

    private int west() { return Math.min(left, right); }
    private int east() { return Math.max(left, right); }
    private int south() { return Math.min(top, bottom); }
    private int north() { return Math.max(top, bottom); }

    public boolean contains(int lonE6, int latE6)
    {
        return lonE6 >= west() && lonE6 <= east() && latE6 >= south() && latE6 <= north();
    }

    public boolean contains(BoundingBox other)
    {
        return contains(other.west(), other.south()) && contains(other.east(), other.north());
    }

    public boolean intersects(BoundingBox other)
    {
        return other.west() <= east() && other.east() >= west() && other.south() <= north() && other.north() >= south();
    }

    @Override
    public String toString()
    {
        return "BoundingBox [N " + north() + ", S " + south() + ", E " + east() + ", W " + west() + "]";
    }
}
