package org.osmdroid.views.overlay.b;

import com.welvavex.mobile.geo.BoundingBox;

import java.util.Vector;

import org.osmdroid.util.GeoPoint;

/**
 * What the app shows of a stored flag, path, area or boundary: a name, a photo path, the flag
 * type or level c, the position d/e, the feature id f, the feature type g, whether it comes from
 * the history j, and its points h.
 */
public class a_2 {
	public String a;
	public String b;
	public int c;
	public float d;
	public float e;
	public long f;
	public int g;
	public boolean j;
	public Vector<GeoPoint> h = new Vector<GeoPoint>();
	public org.osmdroid.views.overlay.PathStyle k;
	private boolean visible;

	public a_2(String name, String photoPath, int flagType, long featureId, int featureType) {
		a = name;
		b = photoPath;
		c = flagType;
		f = featureId;
		g = featureType;
	}

	/** Sets whether it is shown. */
	public void a(boolean visible) {
		this.visible = visible;
	}

	/** The box around its points, or its position when it has none. */
	public BoundingBox a() {
		if (h.isEmpty()) {
			return new BoundingBox(d, d, e, e);
		}
		double north = -90, south = 90, east = -180, west = 180;
		for (GeoPoint point : h) {
			north = Math.max(north, point.getLatitude());
			south = Math.min(south, point.getLatitude());
			east = Math.max(east, point.getLongitude());
			west = Math.min(west, point.getLongitude());
		}
		return new BoundingBox(north, south, east, west);
	}
}
