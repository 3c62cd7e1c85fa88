package org.osmdroid.views.overlay;

import android.graphics.drawable.Drawable;

import com.welvavex.mobile.android.util.BoundingBox;

import java.util.ArrayList;
import java.util.Vector;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

/**
 * The app's map item: an OverlayItem that holds a point, or a list of points (a path or an area)
 * drawn in segments of their own style, with a visible, a complete and a move flag.
 */
public class MapItem extends OverlayItem {
	/** The item's points (a single-point item holds its point here too). */
	public Vector<GeoPoint> points;
	/** Segments [start, end) of points, each with its style. */
	public ArrayList<PathSegment> segments = new ArrayList<PathSegment>();
	/** Closed (an area). */
	public boolean closed;
	private GeoPoint point;
	private boolean visible;
	private boolean complete;
	private boolean moving;
	private int level = -1;
	private Drawable shadow;
	private PathStyle style;
	private PathStyle selectedStyle;
	private BoundingBox bounds;

	public MapItem(String uid, String title, GeoPoint point, boolean visible) {
		this(uid, title, null, point, visible);
	}

	public MapItem(String uid, String title, String snippet, GeoPoint point, boolean visible) {
		super(uid, title, snippet, point);
		this.point = point;
		this.visible = visible;
	}

	public MapItem(String uid, String title, String snippet, Vector<GeoPoint> points) {
		this(uid, title, snippet, points, true);
	}

	public MapItem(String uid, String title, String snippet, Vector<GeoPoint> points, boolean visible) {
		super(uid, title, snippet, points == null || points.isEmpty() ? null : points.get(0));
		this.points = points;
		this.visible = visible;
	}

	/** The item's point; for a point list, its tap anchor getTapPoint(). */
	@Override
	public IGeoPoint getPoint() {
		return points != null && !points.isEmpty() ? getTapPoint() : point;
	}

	public void setPoint(GeoPoint point) {
		this.point = point;
		bounds = null;
	}

	public boolean hasShadow() {
		return shadow != null;
	}

	public Drawable getShadow() {
		return shadow;
	}

	/** The marker's rotation in degrees. */
	public float getMarkerRotation() {
		return 0;
	}

	/** Appends a point. */
	public void addPoint(GeoPoint point) {
		if (points == null) {
			points = new Vector<GeoPoint>();
		}
		points.add(point);
		bounds = null;
	}

	/** Replaces the points. */
	public void setPoints(Vector<GeoPoint> points) {
		this.points = points;
		bounds = null;
	}

	public Vector<GeoPoint> getPoints() {
		return points;
	}

	/** The E6 box around the points (or the point), null when there is none. */
	public BoundingBox getBounds() {
		if (bounds == null) {
			Vector<GeoPoint> points = this.points;
			if (points == null || points.isEmpty()) {
				if (point == null) {
					return null;
				}
				points = new Vector<GeoPoint>();
				points.add(point);
			}
			int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE, top = Integer.MIN_VALUE, bottom = Integer.MAX_VALUE;
			for (GeoPoint gp : points) {
				left = Math.min(left, gp.getLongitudeE6());
				right = Math.max(right, gp.getLongitudeE6());
				top = Math.max(top, gp.getLatitudeE6());
				bottom = Math.min(bottom, gp.getLatitudeE6());
			}
			bounds = new BoundingBox(left, top, right, bottom);
		}
		return bounds;
	}

	/** Sets the box used to skip the item when it is off screen. */
	public void setBounds(com.welvavex.mobile.geo.BoundingBox box) {
		bounds = box == null ? null : new BoundingBox((int) (box.getWest() * 1E6), (int) (box.getNorth() * 1E6),
				(int) (box.getEast() * 1E6), (int) (box.getSouth() * 1E6));
	}

	public void addSegment(PathSegment segment) {
		segments.add(segment);
	}

	/** The last segment, or null if there is none. */
	public PathSegment getLastSegment() {
		return segments.isEmpty() ? null : segments.get(segments.size() - 1);
	}

	/** The middle point of the points (the point of a single-point item). */
	public GeoPoint getMiddlePoint() {
		return points != null && !points.isEmpty() ? points.get(points.size() / 2) : point;
	}

	/** The mean of the points; the points must not be empty. */
	protected GeoPoint getMeanPoint() {
		long sumLat = 0;
		long sumLon = 0;
		for (GeoPoint p : points) {
			sumLat += p.getLatitudeE6();
			sumLon += p.getLongitudeE6();
		}
		return new GeoPoint((int) (sumLat / points.size()), (int) (sumLon / points.size()));
	}

	/** Where a tap on the item is looked for: its middle point. */
	public GeoPoint getTapPoint() {
		return getMiddlePoint();
	}

	/** The last point. */
	public GeoPoint getLastPoint() {
		return points != null && !points.isEmpty() ? points.lastElement() : point;
	}

	/** The first point. */
	public GeoPoint getFirstPoint() {
		return points != null && !points.isEmpty() ? points.firstElement() : point;
	}

	public void setPathStyle(PathStyle style) {
		this.style = style;
	}

	public void setSelectedPathStyle(PathStyle style) {
		selectedStyle = style;
	}

	public PathStyle getPathStyle() {
		return style;
	}

	public void setItemVisible(boolean visible) {
		this.visible = visible;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	/** Move mode: the item can be dragged to a new point. */
	public void setMoving(boolean moving) {
		this.moving = moving;
	}

	public boolean isMoving() {
		return moving;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/** Drops the points, the segments and the marker. */
	public void clear() {
		if (points != null) {
			points.clear();
		}
		segments.clear();
		mMarker = null;
	}
}
