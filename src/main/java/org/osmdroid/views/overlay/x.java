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
public class x extends OverlayItem {
	/** The item's points (a single-point item holds its point here too). */
	public Vector<GeoPoint> s;
	/** Segments [start, end) of s, each with its style. */
	public ArrayList<PathSegment> p = new ArrayList<PathSegment>();
	/** Closed (an area). */
	public boolean u;
	private GeoPoint point;
	private boolean visible;
	private boolean complete;
	private boolean moving;
	private int level = -1;
	private Drawable shadow;
	private PathStyle style;
	private PathStyle selectedStyle;
	private BoundingBox bounds;

	public x(String uid, String title, GeoPoint point, boolean visible) {
		this(uid, title, null, point, visible);
	}

	public x(String uid, String title, String snippet, GeoPoint point, boolean visible) {
		super(uid, title, snippet, point);
		this.point = point;
		this.visible = visible;
	}

	public x(String uid, String title, String snippet, Vector<GeoPoint> points) {
		this(uid, title, snippet, points, true);
	}

	public x(String uid, String title, String snippet, Vector<GeoPoint> points, boolean visible) {
		super(uid, title, snippet, points == null || points.isEmpty() ? null : points.get(0));
		this.s = points;
		this.visible = visible;
	}

	/** The item's point; for a point list, its tap anchor w(). */
	@Override
	public IGeoPoint getPoint() {
		return s != null && !s.isEmpty() ? w() : point;
	}

	public void a(GeoPoint point) {
		this.point = point;
		bounds = null;
	}

	public boolean y() {
		return shadow != null;
	}

	public Drawable u() {
		return shadow;
	}

	/** The marker's rotation in degrees. */
	public float t() {
		return 0;
	}

	/** Appends a point. */
	public void b(GeoPoint point) {
		if (s == null) {
			s = new Vector<GeoPoint>();
		}
		s.add(point);
		bounds = null;
	}

	/** Replaces the points. */
	public void b(Vector<GeoPoint> points) {
		s = points;
		bounds = null;
	}

	public Vector<GeoPoint> v() {
		return s;
	}

	/** The E6 box around the points (or the point), null when there is none. */
	public BoundingBox B() {
		if (bounds == null) {
			Vector<GeoPoint> points = s;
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
	public void a(com.welvavex.mobile.geo.BoundingBox box) {
		bounds = box == null ? null : new BoundingBox((int) (box.getWest() * 1E6), (int) (box.getNorth() * 1E6),
				(int) (box.getEast() * 1E6), (int) (box.getSouth() * 1E6));
	}

	public void a(PathSegment segment) {
		p.add(segment);
	}

	/** The last segment, or null if there is none. */
	public PathSegment x() {
		return p.isEmpty() ? null : p.get(p.size() - 1);
	}

	/** The middle point of the points (the point of a single-point item). */
	public GeoPoint a() {
		return s != null && !s.isEmpty() ? s.get(s.size() / 2) : point;
	}

	/** Where a tap on the item is looked for: its middle point. */
	public GeoPoint w() {
		return a();
	}

	/** The last point. */
	public GeoPoint e() {
		return s != null && !s.isEmpty() ? s.lastElement() : point;
	}

	/** The first point. */
	public GeoPoint g() {
		return s != null && !s.isEmpty() ? s.firstElement() : point;
	}

	public void a(PathStyle style) {
		this.style = style;
	}

	public void b(PathStyle style) {
		selectedStyle = style;
	}

	public PathStyle d() {
		return style;
	}

	public void b(boolean visible) {
		this.visible = visible;
	}

	public void c(boolean complete) {
		this.complete = complete;
	}

	/** Move mode: the item can be dragged to a new point. */
	public void d(boolean moving) {
		this.moving = moving;
	}

	public boolean isMoving() {
		return moving;
	}

	public void a(int level) {
		this.level = level;
	}

	/** Drops the points, the segments and the marker. */
	public void f() {
		if (s != null) {
			s.clear();
		}
		p.clear();
		mMarker = null;
	}
}
