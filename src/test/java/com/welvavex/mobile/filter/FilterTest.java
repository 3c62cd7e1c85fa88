/*
 * Checks one behaviour of each position filter by passing it fixes from the fix helper and
 * inspecting what it returns.
 */
package com.welvavex.mobile.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.welvavex.mobile.position.PositionFix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    /**
     * Only latitude, speed, altitude, time and the moving flag vary; time fills both time
     * arguments, and every other argument stays fixed.
     */
    private static PositionFix fix(double lat, double speed, int altitude, long time, boolean moving) {
        return PositionFix.create(lat, 10, altitude, 5000, 0, 0, 4, speed, 90, time, (short) 80,
                moving, true, true, true, true, time);
    }

    @Test
    public void glitchFilterPassesMovingFixWithoutSpeed() {
        PositionFix noSpeed = fix(45, Double.NaN, 0, 0, true);
        // assertSame requires the very instance back, not a copy.
        assertSame(noSpeed, new GlitchFilter().apply(noSpeed));
    }

    @Test
    public void timeWindowFilterGivesKmhForShortDistances() {
        TimeWindowFilter filter = new TimeWindowFilter(true);
        for (int i = 0; i < 4; i++) {
            filter.apply(fix(45, 0, 0, 0, false)); // three warm-up fixes, then the stored one
        }
        PositionFix next = filter.apply(fix(45 + 50.5 / 111319.49, 0, 0, 6000, false));
        // 50 m over 6 s is 8.33 m/s, and the filter reports km/h, so 8.33 times 3.6 gives the 30
        // asserted.
        assertEquals(30, next.getSpeed(), 0.01); // 50 m in 6 s
    }

    @Test
    public void sampleSanitizerReplacesBadAltitudeWithLastGoodOne() {
        SampleSanitizer sanitizer = new SampleSanitizer();
        sanitizer.apply(fix(45, 10, 300, 0, true));
        // The second fix's altitude of 9000 is replaced by the 300 from the fix before it.
        assertEquals(300, sanitizer.apply(fix(45, 10, 9000, 1000, true)).getAltitude());
    }

    @Test
    public void headingFilterKeepsSpeedAndGivesTrackedPosition() {
        PositionFix out = new HeadingFilter().apply(fix(45.25, 36, 0, 0, true));
        assertEquals(36, out.getSpeed(), 0);
        assertEquals(45.25, out.getLatitude(), 1e-6);
    }

    @Test
    public void movingAverageFilterGivesNoNaNSpeedBeforeItsWindowFills() {
        // Two weights of 0.5 make a two-fix window, yet after only one fix the speed is 0, not
        // NaN.
        assertEquals(0, new MovingAverageFilter(new double[] {0.5, 0.5}).apply(fix(45, 10, 0, 0, true)).getSpeed(), 0);
    }
}
