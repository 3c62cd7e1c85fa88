/*
 * Checks UtmConverter on the WGS84 datum: UTM strings to a position in both hemispheres, latitude
 * and longitude to UTM and back, and which zone, easting and northing strings isValid accepts.
 */
package com.welvavex.mobile.geo2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtmConverterTest {
    /**
     * GeoPosition holds degrees times this factor, so each result is divided by it to compare in
     * degrees.
     */
    private static final double UNITS_PER_DEGREE = 6000000.0;

    @Test
    public void convertsUtmToLatLonInBothHemispheres() {
        GeoPosition north = UtmConverter.toLatLon(new UtmConverter.UtmPoint("400000", "5540000", "33U"), Datum.WGS84);
        assertEquals(50.0039, north.getLatitude() / UNITS_PER_DEGREE, 0.001);
        assertEquals(13.6045, north.getLongitude() / UNITS_PER_DEGREE, 0.001);

        // Band H lies south of the equator, so the same easting gives a negative latitude.
        GeoPosition south = UtmConverter.toLatLon(new UtmConverter.UtmPoint("400000", "6000000", "33H"), Datum.WGS84);
        assertEquals(-36.1396, south.getLatitude() / UNITS_PER_DEGREE, 0.001);
        assertEquals(13.8885, south.getLongitude() / UNITS_PER_DEGREE, 0.001);
    }

    /** The Eiffel Tower, 48.8583 N 2.2945 E, is at 31U 448251.9 E 5411943.8 N (whole metres kept), and converts back to itself. */
    @Test
    public void convertsLatLonToUtmAndBack() {
        // The inputs are rounded to whole units of one six-millionth of a degree.
        UtmConverter.UtmPoint utm = UtmConverter.toUtm(Math.round(48.8583 * UNITS_PER_DEGREE), Math.round(2.2945 * UNITS_PER_DEGREE), Datum.WGS84);
        assertEquals("31U", utm.getZone());
        assertEquals("448251", utm.getEasting());
        assertEquals("5411943", utm.getNorthing());

        GeoPosition back = UtmConverter.toLatLon(utm, Datum.WGS84);
        assertEquals(48.8583, back.getLatitude() / UNITS_PER_DEGREE, 0.00002); // about 2 m
        assertEquals(2.2945, back.getLongitude() / UNITS_PER_DEGREE, 0.00002);
    }

    @Test
    public void validatesZoneBandAndRanges() {
        // A lowercase band letter is accepted.
        assertTrue(UtmConverter.isValid(new UtmConverter.UtmPoint("400000", "5540000", "33u")));
        // Zone 61 is past the 60 UTM zones.
        assertFalse(UtmConverter.isValid(new UtmConverter.UtmPoint("400000", "5540000", "61U")));
        // An easting of 950000 is rejected even with a valid zone.
        assertFalse(UtmConverter.isValid(new UtmConverter.UtmPoint("950000", "5540000", "33U")));
        // A northing of 500000 is rejected in the southern band H.
        assertFalse(UtmConverter.isValid(new UtmConverter.UtmPoint("400000", "500000", "33H")));
    }
}
