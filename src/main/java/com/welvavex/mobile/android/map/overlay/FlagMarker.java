/*
 * Single map flag with an integer kind and a selected flag on top of MapItem; one constructor
 * takes text fields, the other a drawable marker, and release empties the inherited points and
 * drops the marker.
 */
package com.welvavex.mobile.android.map.overlay;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MapItem;

public class FlagMarker extends MapItem {
	/**
	 * Stays 0 unless the drawable constructor or setKind sets it.
	 */
	private int kind = 0;
	private boolean selected = false; 

	public FlagMarker(String title, String snippet, String description,
			GeoPoint point, boolean startVisible, boolean selected) {
		super(title, snippet, description, point, startVisible);
		this.selected = selected;
	}

	/**
	 * sz is kept as the kind, and d is stored into the inherited field mMarker.
	 */
	public FlagMarker(Drawable d, GeoPoint gp, int sz,
			boolean startVisible, boolean selected) {
		super("", null, null, gp, startVisible);

		mMarker = d;
		kind = sz;
		this.selected = selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setKind(int kind) {
		this.kind = kind;
	}

	public int getKind() {
		return kind;
	}
	
	public void release()
	{
		if (points != null)
			points.clear();
		mMarker = null;
	}

}
