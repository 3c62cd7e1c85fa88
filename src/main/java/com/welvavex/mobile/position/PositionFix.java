/*
 * A single position sample extending GeodeticCoordinate with speed, course, quality, accuracy,
 * timestamps and presence flags. Instances are built only through the static factories or by
 * subclasses, and each factory fills a different subset of fields. NO_FIX and FILTERED are marker
 * instances that callers such as PositionProvider and DistanceTracker compare by reference.
 * chainedFix links a delivered fix to the input it came from.
 */
package com.welvavex.mobile.position;

import com.welvavex.mobile.geo.GeodeticCoordinate;
import com.welvavex.mobile.geo2.GeoPosition;

/**
 * PositionFix class.
 */
public class PositionFix
    extends GeodeticCoordinate
{
    protected boolean valid = true;

    public boolean onStop()
    {
        return valid;
    }

    public void setValid(final boolean b)
    {
        valid = b;
    }

    protected int latLonAccuracy = 0;

    /**
     * Returns the dilution value of the fix.
     * @return - dilution value
     */
    public int stop() { return dilution; }
    public void setDilution(int d) { dilution = d; }

    protected int dilution = 0;

    protected int speedAccuracy = 0;
    protected int satelliteCount = 0;
    /**
     * Defaults to -1.0, so createSpeedFix and copyOf treat a fix without a speed as incomplete.
     */
    protected double speed = -1.0;
    protected int course = 0;
    protected short quality = 0;
    /**
     * Fix time in milliseconds, read through getCurrentProvider; PositionProvider passes it to the
     * magnetic model's decimal-year conversion.
     */
    protected long timestamp = 0;
    protected boolean hasFix = false;
    protected boolean hasSpeed = false;
    protected boolean hasCourse = false;
    protected boolean hasAltitude = false;
    protected boolean complete = false;
    /**
     * Wall-clock creation time; PositionProvider.getRecentFix treats fixes more than 10 minutes
     * older than this as stale.
     */
    protected long systemTime = 0;
    /**
     * PositionProvider sets this to the unfiltered input fix, or to NO_FIX on timeout;
     * isSuppressed returns it.
     */
    protected PositionFix chainedFix = null;

    /**
     * Returns the vehicle's course in degrees
     * @return - vehicle's course in degrees
     */
    public int getCourse() { return course; }
    public void setCourse(int course) { this.course = course; }

    public int getLatLonAccuracy() {
      return latLonAccuracy;
    }

    /**
     * Returns the number of satellites in use.
     * @return current count of GPS satellites
     */
    public int getSatelliteCount() { return satelliteCount; }

    /**
     * Returns the speed of the fix
     * @return vehicle speed
     */
    public double getSpeed() { return speed; }
    public void setSpeed(double s) { speed = s; }

    /**
     * Returns the speed accuracy of the fix.
     */
    public int getRecentFix() { return speedAccuracy; }

    /**
     * Returns the quality of the fix.
     * @return position fix quality
     */
    public short getQuality() { return quality; }

    /**
     * Returns the timestamp of the fix in milliseconds.
     *
     * @return - fix timestamp in millis
     */
    public long getCurrentProvider() { return timestamp; }

    /**
     * Returns true if the fix carries speed data.
     * @return speed flag
     */
    public boolean getState() { return hasSpeed; }

    /**
     * Returns true if the fix carries altitude data.
     * @return altitude flag
     */
    public boolean getTime() { return hasAltitude; }

    /**
     * Returns true if the fix carries course data.
     * @return course flag
     */
    public boolean getLastFix() { return hasCourse; }

    public boolean getLastValidFix() { return hasFix; }
    public boolean getLastMovingFix() { return complete; }

    public void setTimedOut(long time) { systemTime = time; }
    public void setChainedFix(PositionFix pf) { chainedFix = pf; }
    public PositionFix isSuppressed() { return chainedFix; }

    public static PositionFix setCurrentProvider(GeodeticCoordinate point)
    {

        return fromRecord(point.toPoint());
    }

    /**
     * Flags stay false and complete is set to true. Coordinates are copied only when the record
     * reports accuracy; otherwise this method leaves them unset.
     */
    public static PositionFix fromRecord(GeoPosition record)
    {
        PositionFix fix = new PositionFix();

        fix.hasSpeed = false;
        fix.hasAltitude = false;
        fix.hasFix = false;

        fix.course = record.getBearing();
        // The int cast drops the fraction, so 12.9 is stored as 12.0.
        fix.speed = (int) record.getSpeed();
        fix.altitude = record.getHeightMeters();

        // these are complete fixes
        fix.timestamp = record.getTimeMillis();
        fix.complete = true;

        if (record.hasAccuracy())
        {
            fix.latitude = record.getLatitude() / 6000000.0;
            fix.longitude = record.getLongitude() / 6000000.0;
        }

        return fix;
    }

    /**
     * Arguments are purely positional: verticalAccuracy is stored in dilution, origin becomes
     * systemTime, and the five booleans go in the order complete, hasFix, hasSpeed, hasAlt,
     * hasCourse.
     */
    public static PositionFix create(double lat, double lon, int alt, int latLonAccuracy, int verticalAccuracy
        , int speedAccuracy, int satCount, double speed, int course, long time, short quality,
                                     boolean complete, boolean hasFix, boolean hasSpeed, boolean hasAlt, boolean hasCourse
        , long origin)
    {
        PositionFix fix = new PositionFix ();
        fix.latitude = lat;
        fix.longitude = lon;
        fix.altitude = alt;
        fix.latLonAccuracy = latLonAccuracy;
        fix.dilution = verticalAccuracy;
        fix.speedAccuracy = speedAccuracy;
        fix.satelliteCount = satCount;
        fix.speed = speed;
        fix.course = course;
        fix.quality = quality;
        fix.timestamp = time;
        fix.complete = complete;
        fix.hasFix = hasFix;
        fix.hasSpeed = hasSpeed;
        fix.hasAltitude = hasAlt;
        fix.hasCourse = hasCourse;
        fix.systemTime = origin;

        return fix;
    }

    public boolean isComplete()
    {
        return complete;
    }

    public static final int EARTH_RADIUS_M = 6378137;
    public static final float DEG_TO_RAD = 0.017453292F;
    protected PositionFix() {}

    public long getSystemTime()
    {
        return systemTime;
    }

    /**
     * Quality, accuracy, course and flags keep their defaults; systemTime also serves as the
     * timestamp. complete is true only when speed is at least zero.
     */
    public static PositionFix createSpeedFix(double latitude, double longitude, int altitude,
                                             double speed, long systemTime) {
        PositionFix speedFix = new PositionFix();
        speedFix.latitude = latitude;
        speedFix.longitude = longitude;
        speedFix.altitude = altitude;
        speedFix.speed = speed;
        speedFix.complete = speed >= 0.0;
        speedFix.systemTime = systemTime;
        speedFix.timestamp = systemTime;

        return speedFix;
    }

    /**
     * Copies only position, altitude, speed and the two times. Course, quality, accuracy, flags
     * and chainedFix return to defaults, and complete is recomputed from speed rather than copied.
     */
    public static PositionFix copyOf(PositionFix pf)
    {
        PositionFix speedFix = new PositionFix();
        speedFix.latitude = pf.latitude;
        speedFix.longitude = pf.longitude;
        speedFix.altitude = pf.altitude;
        speedFix.speed = pf.speed;
        speedFix.complete = speedFix.speed >= 0.0;
        speedFix.systemTime = pf.systemTime;
        speedFix.timestamp = pf.timestamp;

        return speedFix;
    }

    /**
     * The cosine terms reduce to cos(latA)·cos(latB)·cos(lonA−lonB). Two equator points 1° apart
     * give about 111 km. The result is truncated to whole metres; if rounding pushes the acos
     * argument above 1, acos returns NaN and the cast yields 0.
     */
    public int distanceTo(double latitudeTo, double longitudeTo)
    {
        double latitudeA = DEG_TO_RAD * latitude;
        double longitudeA = DEG_TO_RAD * longitude;
        double latitudeB = DEG_TO_RAD * latitudeTo;
        double longitudeB = DEG_TO_RAD * longitudeTo;

        // Spherical law of cosines on the earth radius
        return (int) (EARTH_RADIUS_M*
            Math.acos(
                Math.sin(latitudeA)*Math.sin(latitudeB) +
                    ( Math.cos(longitudeA)*Math.cos(latitudeA)*
                        Math.cos(latitudeB)*Math.cos(longitudeB) +
                        Math.sin(longitudeA)*Math.cos(latitudeA)*
                            Math.cos(latitudeB)*Math.sin(longitudeB)
                        )
            ) );

    }
    /**
     * Scales linearly from 100 at zero down toward zero at 45000, using integer division; for
     * example, 9000 gives (36000·100)/45000 = 80. Values of 45000 or more return 1.
     */
    public static short qualityFromAccuracy(int latLonAccuracy) {
        if (latLonAccuracy >= 45000) {
            return (short) 1;
        }
        return (short) ((45000 - (latLonAccuracy)) * 100 / 45000);
    }

    public void setLatLonAccuracy(int latLonAccuracyMm) {
        latLonAccuracy = latLonAccuracyMm;
    }

    @Override
    public String toString() {
        return " ts: " + timestamp +
            " systs:" + systemTime +
                "  lat:" + latitude +
                " long: " + longitude +
                    " alt:" + altitude +
                        " speed:" + speed +
                            " latLonAccuracy:" + latLonAccuracy +
                                " speedAccuracy:" + speedAccuracy+
                                  " quality:" + quality;
    }

    /**
     * Distinct default-constructed instances told apart only by reference; reassigning either
     * field would break every identity check against it.
     */
    public static PositionFix NO_FIX = new PositionFix();
    public static PositionFix FILTERED = new PositionFix();
}
