/*
 * Checks that coordinates survive a round trip through Mercator map units, how screen pixels map
 * to those units, and how bounding boxes contain and intersect each other.
 */
package com.welvavex.mobile.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapCoordinatesTest {
    @Test
    public void mercatorRoundTripAndScreenPoints() {
        long x = MercatorUtils.longitudeToX(-84.912827), y = MercatorUtils.latitudeToY(41.5338);
        assertEquals(-84.912827, MercatorUtils.xToLongitude(x), 1e-6);
        assertEquals(41.5338, MercatorUtils.yToLatitude(y), 1e-6);
        assertEquals(1L << 29, MercatorUtils.latitudeToY(0)); // the equator is half way down
        // The middle pixel of a 480 by 800 view, 240,400, maps to the centre point itself.
        assertEquals(new Point((int) x, (int) y), MercatorUtils.screenToMercator(240, 400, 3, (int) x, (int) y, 480, 800, 0));
        // The top-left pixel is 240 and 400 pixels from the middle, and with 3 as the zoom
        // argument each pixel spans 8 units, which gives these offsets.
        assertEquals(new Point((int) x - 240 * 8, (int) y - 400 * 8), MercatorUtils.screenToMercator(0, 0, 3, (int) x, (int) y, 480, 800, 0));
    }

    @Test
    public void boxesTakeTheirEdgesInEitherOrder() {
        BoundingBox box = BoundingBox.fromCenter(41533800, -84912827, 321868); // 200 miles each way
        // Coordinates here are millionths of a degree, and the box's north edge falls between 44.4
        // and 44.5 degrees latitude.
        assertTrue(box.contains(-84912827, 44400000));
        assertFalse(box.contains(-84912827, 44500000));
        BoundingBox field = new BoundingBox(-84920000, 41530000, -84910000, 41540000); // bottom before top
        assertTrue(box.contains(field));
        assertTrue(field.intersects(box));
        assertFalse(field.contains(box));
    }
}
