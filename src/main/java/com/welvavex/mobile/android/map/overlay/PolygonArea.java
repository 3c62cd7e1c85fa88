/*
 * Polygon map item carrying a style, id, timestamp, source shape and cached record, plus geometry
 * helpers. computeArea applies the shoelace sum to points converted through CoordinateFormatter,
 * and computeCentroid reuses that area to divide the centroid sums before converting back to a
 * GeoPoint in microdegrees.
 */
package com.welvavex.mobile.android.map.overlay;

import java.util.Vector;

import com.welvavex.agmantra.codec.CoordinateFormatter;
import com.welvavex.mobile.geo.GeoShape;

import org.osmdroid.util.GeoPoint;

public class PolygonArea extends org.osmdroid.views.overlay.MapItem{
	/**
	 * Stays -1 unless set through the seven-argument constructor or setId.
	 */
	private long id = -1;
	private long timestamp = -1;
	private GeoShape source = null;
	private org.osmdroid.views.overlay.PathStyle style;
	private org.osmdroid.views.overlay.FlagRecord data = null;
	public PolygonArea(String url, String title, String snippet, Vector<GeoPoint> pts, 
			org.osmdroid.views.overlay.PathStyle areaStyle, long timestamp, boolean closed) {
		super(url, title, snippet, pts, closed);
		this.style = areaStyle;
		this.timestamp = timestamp;
	}

	public PolygonArea(String url, String title, String snippet, Vector<GeoPoint> pts, 
			org.osmdroid.views.overlay.PathStyle areaStyle, long field, long timestamp) {
		super(url, title, snippet, pts);
		this.style = areaStyle;
		id = field;
		this.timestamp = timestamp;
	}

	public void setId(long fieldGuid) {
		id = fieldGuid;
	}

	public void setSource(GeoShape source) {
		this.source = source;
	}
	
	public void setData(org.osmdroid.views.overlay.FlagRecord data) {
		this.data = data;
	}
	
	public org.osmdroid.views.overlay.FlagRecord getData() {
		return data;
	}

	public GeoShape getSource() {
		return source;
	}

	public void setClosed(org.osmdroid.views.overlay.PathStyle areaStyle) {
		closed = true;
	}

	
	public boolean isClosed() {
		return closed;
	}

	public org.osmdroid.views.overlay.PathStyle getStyle() {
		return style;
	}

	public GeoPoint getCentroid() {
		return computeCentroid();
	}

	// Signed polygon area using the shoelace formula on converted coordinates.
	public double computeArea() {
		int pointCount = points.size();
		double area = 0.0;
		double lat1;
		double log1;
		double lat2;
		double log2;
		int j;
		for (int i = 0; i < pointCount; i++) {
			// j wraps to 0 on the last pass, so the edge from the final point back to the first is
			// included; the sum's sign depends on the winding order.
			j = (i + 1) % pointCount;
			lat1 = (points.get(i).getLatitudeE6()) /  1E6;
			log1 = (points.get(i).getLongitudeE6()) /  1E6;
			lat2 = (points.get(j).getLatitudeE6()) /  1E6;
			log2 = (points.get(j).getLongitudeE6()) /  1E6;
			area += ((CoordinateFormatter.fromLatitudeDegrees(lat2) * CoordinateFormatter.fromLongitudeDegrees(log1)) - (CoordinateFormatter.fromLatitudeDegrees(lat1) * CoordinateFormatter.fromLongitudeDegrees(log2)));
		}

		return area / 2.0;
	}

	// Polygon centroid using the shoelace-based centroid formula.
	public GeoPoint computeCentroid() {
		double centerX = 0.0;
		double centerY = 0.0;
		double lat1;
		double log1;
		double lat2;
		double log2;
		int j;

		int pointCount = points.size();
		// An area of 0, as for fewer than three points, uses the mean of the points instead.
		double area = computeArea();
		GeoPoint pt = new GeoPoint(0, 0);
		
		double temp = 0.0;
		for (int i = 0; i < pointCount; i++) {
			j = (i + 1) % pointCount;
			lat1 = (points.get(i).getLatitudeE6()) / 1E6;
			log1 = (points.get(i).getLongitudeE6()) / 1E6;
			lat2 = (points.get(j).getLatitudeE6()) / 1E6;
			log2 = (points.get(j).getLongitudeE6()) / 1E6;

			double x1 = CoordinateFormatter.fromLongitudeDegrees(log1);
			double x2 = CoordinateFormatter.fromLongitudeDegrees(log2);
			double y1 = CoordinateFormatter.fromLatitudeDegrees(lat1);
			double y2 = CoordinateFormatter.fromLatitudeDegrees(lat2);
			temp = x1 * y2 - x2 * y1;
			centerX += (x1 + x2) * temp;
			centerY += (y1 + y2) * temp;
		}

		// With no points this check is skipped, so div becomes infinity, infinity times 0 is NaN,
		// and the long casts below turn it into 0.
		if (area == 0.0 && pointCount > 0) {
			return getMeanPoint();
		}

		// Example: converted corners (0,0), (2,0), (2,2), (0,2) give area 4 and both sums 24, and
		// 24/(6·4) gives the centroid (1,1) before converting back.
		double div = 1.0 / (6.0 * area);
		// The long cast truncates each scaled sum toward zero before CoordinateFormatter converts
		// it back to degrees.
		double longitude = CoordinateFormatter.toLongitude((long) (div * centerX));
		double latitude = CoordinateFormatter.toLatitude((long) (div * centerY));

		// Scaled back to integer microdegrees, matching how the points are read above.
		pt.setLongitudeE6((int) (long) (longitude * 1E6));
		pt.setLatitudeE6((int) (long) (latitude * 1E6));

		return pt;
	}

	public void setStyle(org.osmdroid.views.overlay.PathStyle areaStyle) {
		this.style = areaStyle;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getId() {
		return id;
	}

	/**
	 * Clears the points in place and drops style and marker; id, timestamp, source and data stay.
	 */
	public void reset() {
		if (points != null) {
			points.clear();
		}
		style = null;
		mMarker = null;
	}
}
