package org.osmdroid.views.overlay;

import com.welvavex.mobile.geo.BoundingBox;

import java.util.Vector;

import org.osmdroid.util.GeoPoint;

/**
 * What the app shows of a stored flag, path, area or boundary: a name, a photo path, the flag
 * type or level, the position, the feature id, the feature type, whether it comes from the
 * history, and its points.
 */
public class FlagRecord {
	public String name;
	public String photoPath;
	public int flagType;
	public float latitude;
	public float longitude;
	public long featureId;
	public int featureType;
	public boolean fromHistory;
	public Vector<GeoPoint> points = new Vector<GeoPoint>();
	public PathStyle style;
	private boolean visible;

	public FlagRecord(String name, String photoPath, int flagType, long featureId, int featureType) {
		this.name = name;
		this.photoPath = photoPath;
		this.flagType = flagType;
		this.featureId = featureId;
		this.featureType = featureType;
	}

	/** Sets whether it is shown. */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** The box around its points, or its position when it has none. */
	public BoundingBox getBounds() {
		if (points.isEmpty()) {
			return new BoundingBox(latitude, latitude, longitude, longitude);
		}
		double north = -90, south = 90, east = -180, west = 180;
		for (GeoPoint point : points) {
			north = Math.max(north, point.getLatitude());
			south = Math.min(south, point.getLatitude());
			east = Math.max(east, point.getLongitude());
			west = Math.min(west, point.getLongitude());
		}
		return new BoundingBox(north, south, east, west);
	}
}
