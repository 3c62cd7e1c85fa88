/*
 * Checks the fixed-point coordinate conversions and the distance measure: degrees become integers
 * in millionths, so 41.533812 gives 41533812, and they convert back within 1e-9.
 */
package com.welvavex.agmantra.codec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoordinateFormatterTest {
    @Test
    public void fixedCoordinatesRoundTripAndMeasureMeters() {
        int lat = (int) CoordinateFormatter.fromLatitudeDegrees(41.533812);
        int lon = (int) CoordinateFormatter.fromLongitudeDegrees(-84.912827);
        assertEquals(41533812, lat);
        assertEquals(41.533812, CoordinateFormatter.toLatitude(lat), 1e-9);
        assertEquals(-84.912827, CoordinateFormatter.formatLongitude(lon), 1e-9);
        // Adding 1000 millionths to the latitude moves 0.001 degree north, which distance reports
        // as about 111.32 meters. The arguments go longitude first, then latitude.
        assertEquals(111.32, CoordinateFormatter.distance(lon, lat, lon, lat + 1000), 0.01); // 0.001 degree north
    }
}
