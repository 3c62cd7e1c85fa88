/*
 * Polygon map item built from geo points, with an optional path style and a closed flag. getArea
 * runs a shoelace sum over the points after passing each coordinate through CoordinateFormatter,
 * and computeCentroid uses that area as its divisor, falling back to the mean point when the area
 * is zero. reset empties points and segments and drops style and marker so the item can be
 * refilled.
 */
package com.welvavex.mobile.android.map.overlay;

import java.util.Vector;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MapItem;

import com.welvavex.agmantra.codec.CoordinateFormatter;

/**
 * Polygon item with an optional style.
 */
public class AreaPolygon extends MapItem {
	
	private org.osmdroid.views.overlay.PathStyle style = null;
	private long id = -1;
		
	public AreaPolygon(String id, 
			String desc, String info, Vector<GeoPoint> points, org.osmdroid.views.overlay.PathStyle aStyle, boolean visible, long data) {
		super(id, desc, info, points);
		// Keeps the long data argument here; the String id goes to MapItem instead.
		this.id = data;
	}
	
	public void setClosed(org.osmdroid.views.overlay.PathStyle aStyle) {
		closed = true;
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	public void setStyle(org.osmdroid.views.overlay.PathStyle aStyle) {
        this.style = aStyle;
    }
	
	public org.osmdroid.views.overlay.PathStyle getStyle() {
        return style;
    }
	
	public GeoPoint getCenter() {
		return computeCentroid();
	}
	
	public double getArea() {
		double area = 0;
		// Shoelace sum: each point is paired with the next, and (i+1) % n pairs the last point
		// with the first to close the ring. For projected (first, second) pairs (0,0), (1,0),
		// (0,1) the terms are 0, 1 and 0, so the result is 0.5.
		int n = points.size();
	
		for ( int i=0; i<n; i++ ) {
		
			int j = (i+1) % n;
			double xi = points.get(i).getLatitudeE6() / 1000000.0;
			double yi = points.get(i).getLongitudeE6() / 1000000.0;
			double xj = points.get(j).getLatitudeE6() / 1000000.0;
			double yj = points.get(j).getLongitudeE6() / 1000000.0;
			
			double pxj = CoordinateFormatter.fromLongitudeDegrees(xj);
			double pxi = CoordinateFormatter.fromLongitudeDegrees(xi);
		
			area = area + CoordinateFormatter.fromLatitudeDegrees(yi) * pxj - CoordinateFormatter.fromLatitudeDegrees(yj) * pxi;
		}
	
		// No absolute value is taken, so the result keeps the sign of the sum, which flips when
		// the point order is reversed.
		area = area / 2;
		
		return area;
	}
	
	/**
	 * Uses the polygon centroid factor 1/(6A). A zero area, from fewer than three points or
	 * collinear points, gives the mean of the points instead.
	 */
	public GeoPoint computeCentroid() {

		double cx = 0, cy = 0;
		int n = points.size();
		double area = getArea();
		
		GeoPoint gp = new GeoPoint(0, 0);

		if (area == 0.0 && n > 0) {
			return getMeanPoint();
		}

		// With no points the early return is skipped, this loop does nothing and factor becomes
		// infinite; factor * cx is then NaN, which the long cast turns into 0.
		for ( int i=0; i<n; i++ ) {
			int j = (i+1) % n;
			double xi = points.get(i).getLatitudeE6() / 1000000.0;
			double yi = points.get(i).getLongitudeE6() / 1000000.0;
			double xj = points.get(j).getLatitudeE6() / 1000000.0;
			double yj = points.get(j).getLongitudeE6() / 1000000.0;
			
			double pxj = CoordinateFormatter.fromLongitudeDegrees(xj);
			double pxi = CoordinateFormatter.fromLongitudeDegrees(xi);
			double pyi = CoordinateFormatter.fromLatitudeDegrees(yi);
			double pyj = CoordinateFormatter.fromLatitudeDegrees(yj);
			
			double d = pyi * pxj - pyj * pxi;
			
			cy += (pyj + pyi) * d;
			cx += (pxi + pxj) * d;
		}

		double factor = 1.0 / (6.0 * area);
		
		double y = CoordinateFormatter.toLatitude((long) (factor * cx));
		double x = CoordinateFormatter.toLongitude((long) (cy * factor));

		// Degrees are scaled by 1E6 back to integer microdegrees. Points are read with x as the
		// latitude, so y holds the centroid's latitude and x its longitude.
		gp.setLongitudeE6((int) (long) (x * 1E6));
		gp.setLatitudeE6((int) (long) (y * 1E6));
		
		return gp;
	}
	
	public void reset() {
		if (points != null)
			points.clear();
		if (segments != null)
			segments.clear();
        style = null;
        mMarker = null;
	}
}
