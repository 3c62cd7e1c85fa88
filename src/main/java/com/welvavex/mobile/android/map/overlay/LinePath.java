/*
 * Polyline map item carrying a numeric id, an optional path style, an info window record and an
 * NDVI level id; PathOverlay builds these, finds them by uid and draws them with getStyleRef,
 * using its own paint when that is null.
 */
package com.welvavex.mobile.android.map.overlay;

import java.util.Vector;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MapItem;

public class LinePath extends MapItem {
	private org.osmdroid.views.overlay.PathStyle style = null;
	private org.osmdroid.views.overlay.FlagRecord infoWindow;
	private long id = -1;
	private long levelId = -1;

	public LinePath ( String pathId, String description, 
		  String info, Vector<GeoPoint> points, long data ) {
		
		super(pathId, description, info, points);
        
		id = data;
	}
	
	public LinePath ( String pathId, String description, 
					  String info, Vector<GeoPoint> points, long data,
					  boolean visible ) {
		
		super(pathId, null, null, points, visible);
        
        this.id = data;
	}
	
	public GeoPoint getMidpoint() {
		
		GeoPoint point = null;
		
		if (points != null && points.size() > 0) {
			// Integer halving picks the upper of two middles: 5 points give index 2, and 4 points
			// also give index 2.
			int middle = points.size() / 2;
			point = points.elementAt(middle);
		}
		
		return point;
	}
	
	/**
	 * Both setVisible and setItemVisible end in MapItem.setItemVisible, so they have the same
	 * effect.
	 */
	public void setVisible(boolean last) {
		super.setItemVisible(last);
	}
	
	@Override
	public void setItemVisible(boolean last) {
		super.setItemVisible(last);
	}
	
    public void setStyle(org.osmdroid.views.overlay.PathStyle aStyle) {
        this.style = aStyle;
    }
	
	public long getId() {
        return id;
    }
	
	public void setInfoWindow(org.osmdroid.views.overlay.FlagRecord infoWindow) {
		this.infoWindow = infoWindow;
	}
    
    public org.osmdroid.views.overlay.FlagRecord getInfoWindowRef() {
    	return infoWindow;
    }

	public void setId(long id) {
		this.id = id;
	}

	/** The NDVI level that colours the path; -1 until it is known. */
	public long getLevelId() {
		return levelId;
	}

	public void setLevelId(long levelId) {
		this.levelId = levelId;
	}
	
	public org.osmdroid.views.overlay.PathStyle getStyleRef() {
		return style;
	}
	
	public void clearPoints() {
		if (points != null)
			points.clear();
		mMarker = null;
	}
}
