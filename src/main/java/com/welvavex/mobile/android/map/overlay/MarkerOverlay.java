/*
 * Map item whose constructors pass url, title, optional snippet, center and highlight to MapItem,
 * storing a marker drawable in mMarker when one is given; the drawable-only constructor uses an
 * empty url.
 */
package com.welvavex.mobile.android.map.overlay;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;

public class MarkerOverlay extends org.osmdroid.views.overlay.MapItem {
	public MarkerOverlay(String url, GeoPoint center, Drawable marker,
			boolean highlight) {
		super(url, null, center, highlight);
		this.mMarker = marker;
	}

	public MarkerOverlay(String url, String title, GeoPoint center,
			boolean highlight) {
		super(url, title, center, highlight);
	}

	public MarkerOverlay(String url, String title, String snippet,
			GeoPoint center, boolean highlight) {
		super(url, title, snippet, center, highlight);
	}

	public MarkerOverlay(Drawable marker, GeoPoint center, boolean highlight) {
		super("", null, center, highlight);
		this.mMarker = marker;
	}

	/**
	 * Clears the inherited points in place when present and drops the marker; url, title and
	 * center stay.
	 */
	public void reset() {
		if (points != null) {
			points.clear();
		}
		mMarker = null;
	}
}
