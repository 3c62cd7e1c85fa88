package org.osmdroid.views.overlay;

import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * A flag item of s. A grouped item (l) stands for itself and the items o.
 */
public class r extends MapItem {
	public boolean l;
	public List<r> o;

	public r(String uid, String title, GeoPoint point, boolean visible) {
		super(uid, title, point, visible);
	}

	public r(String uid, String title, String snippet, GeoPoint point, boolean visible) {
		super(uid, title, snippet, point, visible);
	}
}
