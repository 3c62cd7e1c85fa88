package com.welvavex.agmantra.model;

import com.welvavex.agmantra.geo.GeoPoint2;

import java.util.List;

/**
 * One recorded feature for the map: its id, geometry type (1 boundary, 2 area, 3 line, 4 flag),
 * points, whether the map must redraw it, and its colour style (-1 for the default).
 */
public class FeatureData {

	public long id;
	public int type;
	public List<GeoPoint2> points;
	public boolean changed;
	public long colorId = -1L;

	public int getType() {
		return type;
	}

	public boolean isChanged() {
		return changed;
	}
}
