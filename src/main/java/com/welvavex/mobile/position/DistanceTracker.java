/*
 * Accumulates trip statistics from position updates passed to onPositionChanged: distance in
 * metres, moving time in milliseconds, peak speed, and an average speed derived from the distance
 * and moving-time totals. Distance grows only in steps of more than 10 m. Time is added only for
 * fixes that report non-zero speed. The constructor calls reset.
 */
package com.welvavex.mobile.position;

import com.welvavex.mobile.geo.GeodeticUtil;
import com.welvavex.mobile.filter.SampleSanitizer;

public class DistanceTracker implements PositionListener
{
    long distanceTraveled;
    int sampleCount;
    double maxSpeed;
    long lastTimeMillis;
    double averageSpeed;
    long movingTimeMillis;

    PositionFix lastFix = null;

    public DistanceTracker()
    {
        reset();
    }

    public void reset()
    {
        // -1 marks that no fix has arrived yet, so the first moving fix adds zero time.
        lastTimeMillis = -1;
        averageSpeed = 0.0;
        maxSpeed = 0.0;
        distanceTraveled = 0;
        movingTimeMillis = 0;
        lastFix = null;
    }

    public double getAverageSpeed()
    {
        return averageSpeed;
    }

    public double getMaxSpeed()
    {
        return maxSpeed;
    }

    public long getDistance()
    {
        return distanceTraveled;
    }

    public long getMovingTime()
    {
        return movingTimeMillis;
    }

    @Override
    public void onPositionChanged(PositionFix map_newPos)
    {
        if (map_newPos != PositionFix.NO_FIX)
        {
            // lastFix is an anchor that moves only when a fix lies more than 10 m from it, so
            // jitter within 10 m adds nothing.
            if (lastFix != null && GeodeticUtil.getRangeMeters(
                lastFix, map_newPos) > 10)
            {
                distanceTraveled += GeodeticUtil.getRangeMeters(map_newPos, lastFix);
                lastFix = map_newPos;
            }

            if (lastFix == null) lastFix = map_newPos;

            if (map_newPos.getSpeed() != 0)
            {
            long timeDelta = lastTimeMillis != -1? System.currentTimeMillis() - lastTimeMillis : 0;

            if (map_newPos.getSpeed() > maxSpeed && map_newPos.getSpeed() < SampleSanitizer.MAX_SPEED)
                maxSpeed = map_newPos.getSpeed();

                if (distanceTraveled > 0 && movingTimeMillis > 0)
                {
                    // Metres per millisecond times 3600 gives km/h: 1000 m over 360000 ms gives
                    // 10. This uses the moving time from before this fix's delta is added.
                    double newSpeed = (double)distanceTraveled / (double)movingTimeMillis * 3600.0;

                    if (newSpeed <= maxSpeed) averageSpeed = newSpeed;
                }

                movingTimeMillis += timeDelta;
            }

            // Set for every fix, stopped ones included, so the time spent stopped never reaches
            // movingTimeMillis.
            lastTimeMillis = System.currentTimeMillis();
        }
    }

    @Override
    public void onStateChanged(int state, long systemTime) {
    }

    public void onFixRecorded(PositionFix position) {}
}
