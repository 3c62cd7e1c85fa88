package org.osmdroid.views;

import org.osmdroid.util.GeoPoint;

/**
 * Told of the map's touches that no overlay took: a tap at a point, and each event of a drag.
 */
public interface OnMapTouchListener {
	boolean onTap(GeoPoint tapPoint);

	boolean onDrag();
}
