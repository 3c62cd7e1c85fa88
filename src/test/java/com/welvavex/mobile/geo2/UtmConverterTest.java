package com.welvavex.mobile.geo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtmConverterTest {
    private static final double UNITS_PER_DEGREE = 6000000.0;

    @Test
    public void convertsUtmToLatLonInBothHemispheres() {
        GeoPosition north = UtmConverter.toLatLon(new UtmConverter.UtmPoint("400000", "5540000", "33U"), Datum.WGS84);
        assertEquals(50.0039, north.getLatitude() / UNITS_PER_DEGREE, 0.001);
        assertEquals(13.6045, north.getLongitude() / UNITS_PER_DEGREE, 0.001);

        GeoPosition south = UtmConverter.toLatLon(new UtmConverter.UtmPoint("400000", "6000000", "33H"), Datum.WGS84);
        assertEquals(-36.1396, south.getLatitude() / UNITS_PER_DEGREE, 0.001);
        assertEquals(13.8885, south.getLongitude() / UNITS_PER_DEGREE, 0.001);
    }

    @Test
    public void validatesZoneBandAndRanges() {
        assertTrue(UtmConverter.isValid(new UtmConverter.UtmPoint("400000", "5540000", "33u")));
        assertFalse(UtmConverter.isValid(new UtmConverter.UtmPoint("400000", "5540000", "61U")));
        assertFalse(UtmConverter.isValid(new UtmConverter.UtmPoint("950000", "5540000", "33U")));
        assertFalse(UtmConverter.isValid(new UtmConverter.UtmPoint("400000", "500000", "33H")));
    }
}
