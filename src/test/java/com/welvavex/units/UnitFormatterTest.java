/*
 * Checks that UnitFormatter converts and labels distances by the unit system set on Robolectric's
 * application: kilometres under metric, miles and feet under imperial.
 */
package com.welvavex.units;

import static org.junit.Assert.assertEquals;

import com.welvavex.mobile.android.WelvavexBaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnitFormatterTest {

    /** Metric gives kilometres and metres, imperial miles and feet. */
    @Test
    public void distancesFollowTheUnitSetting() {
        WelvavexBaseApplication app = (WelvavexBaseApplication) RuntimeEnvironment.getApplication();
        // The unit system is set on the shared application, so each block of assertions depends on
        // the setting call just before it.
        app.setUnitSystem(WelvavexBaseApplication.UNIT_SYSTEM_METRIC, app);
        assertEquals(1.5, UnitFormatter.convertDistance(app, 1500), 1e-9);
        assertEquals("km", UnitFormatter.getDistanceUnit(app));
        assertEquals("100 m", UnitFormatter.formatDistance(app, 100));
        app.setUnitSystem(WelvavexBaseApplication.UNIT_SYSTEM_IMPERIAL, app);
        // 1609.344 m is exactly one international mile, so the converted value should be 1.0.
        assertEquals(1.0, UnitFormatter.convertDistance(app, 1609.344), 1e-6);
        assertEquals("mi", UnitFormatter.getDistanceUnit(app));
        // 100 m is about 328.08 ft, and the formatted text shows only the whole feet.
        assertEquals("328 ft", UnitFormatter.formatDistance(app, 100));
    }
}
