/*
 * Checks that AreaPolygon.getCenter and PolygonArea.getCentroid both put the centre of a
 * rectangular field at its middle.
 */
package com.welvavex.mobile.android.map.overlay;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CentroidTest {

    /** A field 0.02 degrees of latitude by 0.04 of longitude around 41.5 N, 84.9 W. */
    private static Vector<GeoPoint> field() {
        Vector<GeoPoint> points = new Vector<GeoPoint>();
        points.add(new GeoPoint(41.49, -84.92));
        points.add(new GeoPoint(41.49, -84.88));
        points.add(new GeoPoint(41.51, -84.88));
        points.add(new GeoPoint(41.51, -84.92));
        return points;
    }

    private static void assertCentre(GeoPoint centre) {
        // For the corners in field(), (41.49 + 41.51) / 2 = 41.5 and (-84.92 + -84.88) / 2 =
        // -84.9. The 1e-5 margin allows for floating-point rounding.
        assertEquals(41.5, centre.getLatitude(), 1e-5);
        assertEquals(-84.9, centre.getLongitude(), 1e-5);
    }

    @Test
    public void boundaryAndAreaCentresLieInsideTheField() {
        assertCentre(new AreaPolygon("1", null, null, field(), null, true, 1).getCenter());
        assertCentre(new PolygonArea("2", null, null, field(), null, 2, 0).getCentroid());
    }
}
