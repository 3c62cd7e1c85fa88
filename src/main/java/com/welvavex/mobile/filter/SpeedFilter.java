package com.welvavex.mobile.filter;

import com.welvavex.mobile.geo.GeodeticUtil;
import com.welvavex.mobile.position.PositionFix;

/**
 * Filter out points that would disagree with our known max vehicle speed.
 */
public class SpeedFilter implements PointFilter
{
    /** number of meters per second that we will designate as a velocity limit */
    private static final int speedLimit = 67;

    /** last position seen, including a rejected one */
    private PositionFix lastAccepted;

    /** last position that passed the speed check */
    private PositionFix previous;


    /**
     * {@inheritDoc}
     */
    @Override
    public PositionFix apply(PositionFix nextPosition)
    {
        // A null lastAccepted means no fix since construction or reset. Both references are always
        // set together, so checking one of them is enough.
        if (lastAccepted == null)
        {
            // no previous position set, so this must be the first one.
            // take it as it is and remember it.
            lastAccepted = nextPosition;
            previous = nextPosition;
        }
        else
        {
            // we have earlier positions, so, let's compare velocities
            // to see if this new position makes sense.
            // first, lets compare it to the last position that passed the check
            long currentTranslation = GeodeticUtil.getRangeMeters(nextPosition, previous);
            // The difference of getCurrentProvider() values is taken as milliseconds. Integer
            // division makes 1999 ms count as 1 s and anything under 1000 ms as 0, which always
            // fails the check.
            long currentTimeMillis = nextPosition.getCurrentProvider() - previous.getCurrentProvider();
            long currentTimeSeconds = currentTimeMillis / 1000L;
            // The speed must be strictly below 67 m/s after integer division. 600 m in 10 s gives
            // 60 and passes; 134 m in 2 s gives 67 and fails.
            if (currentTimeSeconds > 0 && (currentTranslation/currentTimeSeconds) < speedLimit)
            {
                // this is cool, it complies with our speed limit...
                // so the fix is good. pass it through and remember it.
                lastAccepted = nextPosition;
                previous = nextPosition;
            }
            else
            {
                // hmm, either the time interval is not positive,
                // or it does not comply with our speed limit...
                // so, now we will compare it to the last position seen...
                currentTranslation = GeodeticUtil.getRangeMeters(nextPosition, lastAccepted);
                // This measures against the last fix seen, even a rejected one. So after a jump,
                // the second consistent fix at the new place is accepted.
                currentTimeMillis = nextPosition.getCurrentProvider() - lastAccepted.getCurrentProvider();
                currentTimeSeconds = currentTimeMillis / 1000L;
                if (currentTimeSeconds > 0 && (currentTranslation/currentTimeSeconds) < speedLimit)
                {
                    // this is cool, it complies with our speed limit...
                    // so the fix is good. pass it through and remember it.
                    lastAccepted = nextPosition;
                    previous = nextPosition;
                }
                else
                {
                    // well, it seems the fix is not consistent with previous data,
                    // so we'll filter it out, but keep it as the last position seen.
                    lastAccepted = nextPosition;
                    // The rejected fix stays as lastAccepted, while previous still holds the last
                    // fix that passed.
                    nextPosition = PositionFix.FILTERED;
                }
            }
        }
        return nextPosition;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // With both cleared, the next fix is taken unchecked as a first one.
        lastAccepted = null;
        previous = null;
    }

}
