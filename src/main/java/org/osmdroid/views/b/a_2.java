package org.osmdroid.views.b;

import org.osmdroid.util.GeoPoint;

/**
 * Told of the map's touches that no overlay took: a tap at a point, and each event of a drag.
 */
public interface a_2 {
	boolean a(GeoPoint tapPoint);

	boolean a();
}
