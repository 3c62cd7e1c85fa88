/*
 * Keeps LinePath items keyed by their uid and draws each one as an embossed line on the map. draw
 * builds an android Path for an item into the shared path field and then calls onDrawItem, which
 * strokes that field with the item's style paint or the overlay's default paint, so the two must
 * run in that order. Each mutator finds the item whose uid equals the given id, or where both are
 * null, then updates or appends it, calls populate and posts a redraw. Every item is cast to
 * LinePath, so only LinePath items may be added.
 */
package com.welvavex.mobile.android.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.welvavex.agmantra.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapItemOverlay;
import org.osmdroid.views.overlay.MapItem;

public class PathOverlay extends AlignedMarkerOverlay<MapItem> {

    private Path path = null;
	protected MapView mapView = null;
	private Paint paint;
	private Point point;
	private Context context = null;
	/**
	 * Numeric id handed to every LinePath this overlay creates.
	 */
	private long lastId = -1;
	private EmbossMaskFilter emboss = null;
	
	/**
	 * This is a fixed index into mapView.getOverlays(). List.set throws IndexOutOfBoundsException unless
	 * that list already has at least 8 entries.
	 */
	private static final int SLOT_INDEX = 7;
	
	public PathOverlay(List<MapItem> items, 
						Drawable marker,
						MapItemOverlay.ItemGestureListener<MapItem> listener,
						org.osmdroid.ResourceProxy resourceProxy,
						boolean isAA) {
	
		super(items, marker, listener, resourceProxy, isAA);
		point = new Point();
	}

	public PathOverlay(Context context, Vector<GeoPoint> points, String id, org.osmdroid.views.overlay.PathStyle s, long lastId,
					   boolean isAA, MapView map) {
		
		// The style s sets up the default paint and must not be null.
		this(new ArrayList<MapItem>(),
				context.getResources().getDrawable(R.drawable.log),
				null,
				new org.osmdroid.DefaultResourceProxyImpl(context),
				isAA);
		
		this.context = context;
		paint = new Paint();
		paint.setDither(s.dither);
		paint.setColor(s.paintColor);
		paint.setStyle(s.paintStyle);
		paint.setAntiAlias(s.antiAlias);
		paint.setStrokeJoin(s.strokeJoin);
		paint.setStrokeCap(s.strokeCap);
		paint.setStrokeWidth(s.strokeWidth);
		
		// Light comes from direction (1,1,1), with ambient 0.4, specular 6 and a blur radius of
		// 3.5 pixels.
		emboss = new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 6, 3.5f);
		paint.setMaskFilter(emboss);
		
		this.context = context;
		this.lastId = lastId;
		
		this.mapView = map;
		// Adds the initial path only when points is non-empty.
		setPathPoints(id, points);
	}
	
	@Override
	public void draw(Canvas canvas, MapView view, boolean shadow) {
		
		if (shadow)
			return;
		
		org.osmdroid.views.Projection proj = view.getProjection();
		
		// Walks the list from last to first, so the first item is drawn last and ends up on top.
		for (int i = mItemList.size()-1; i>= 0;i--){  
			MapItem item = (MapItem) getItem(i);
			Vector<GeoPoint> toBeDrawn = item.points;
			
			
			if (toBeDrawn != null) {
				path = new Path();
				
				// Items must hold at least one point, since the first one is read before the size
				// is checked.
				proj.toPixels((org.osmdroid.api.IGeoPoint) toBeDrawn.get(0), point);
				
				// A lone point gets a dot of radius 2, as a path made only of moveTo has no
				// segment to stroke.
				if (toBeDrawn.size() == 1)
					canvas.drawCircle(point.x, point.y, 2, paint);
				
				path.moveTo(point.x, point.y);
				
				for (int k = 1; k < toBeDrawn.size(); k++) {
					proj.toPixels((org.osmdroid.api.IGeoPoint) toBeDrawn.get(k), point);
					path.lineTo(point.x, point.y);
				}
				
				// Close the path
				if ( ((LinePath)item).closed ) {
					proj.toPixels((org.osmdroid.api.IGeoPoint) toBeDrawn.get(0), point);
					path.lineTo(point.x, point.y);
				}
				
				onDrawItem(canvas, item, null, 0);
			}
		}
	}
	
	/**
	 * Draws the actual path items within a view. 
	 */
	@Override
	protected void onDrawItem(Canvas canvas, 
							MapItem item, 
							Point curScreenCoords,
							float shadowHeight) {
	
        // The item's style paint wins when present; the emboss filter is put on whichever paint is
        // used.
        org.osmdroid.views.overlay.PathStyle s = ((LinePath)item).getStyleRef();
        Paint p = null;
        
        if (s != null)
	          p = s.getPaint(false);
        
        if (p == null)
        	p = paint;
        
        p.setMaskFilter(emboss);
    
        canvas.drawPath(path, p);
	}
	
	public GeoPoint updatePoint(String pathID, GeoPoint gp, 
								boolean last, boolean visible) {
		
		GeoPoint p = null;
		
		// Returns null for a null point and whenever last is false; only the final point of a
		// trace yields the midpoint.
		if (gp == null)
			return p;
		
		LinePath linePath = null;
		for (org.osmdroid.views.overlay.OverlayItem line : mItemList) {
			LinePath temp = (LinePath) line;
			String id = temp.getUid();
			if ( (id != null && id.equals(pathID)) || 
				 (id == null && pathID == null) ) {
				linePath = temp;
				break;
			}
		}
		
		if (linePath != null) {
        	// An existing path grows by one point; otherwise a new single-point path is started
        	// for this id.
        	linePath.addPoint(gp);
		} else {
			Vector<GeoPoint> points = new Vector<GeoPoint>();
			points.add(gp);
			
			linePath = new LinePath(pathID, "", null, points, lastId);
			linePath.setMarkerHotspot((org.osmdroid.views.overlay.OverlayItem.HotspotPlace) null);
			mItemList.add(linePath);
		}
		
		// Both branches reach MapItem.setItemVisible with last, so visibility follows last either
		// way.
		if (visible)
			linePath.setVisible(last);
		else
			linePath.setItemVisible(last);
		
		if (last) {
			if (linePath != null)
				// Return the middle point of the path
				p = linePath.getMidpoint();
		}
		
		populate();
		
		if (mapView != null)
			mapView.postInvalidate();
		
		return p;
	}
	
	public void applyPathStyle(String pathID) {

		LinePath styled = null;
		
		// A null id returns here, so only a path with a matching non-null uid gets the solid white
		// style.
		if ( pathID == null )
			return;
		
		for (org.osmdroid.views.overlay.OverlayItem line : mItemList) {
			LinePath temp = (LinePath) line;
			String id = temp.getUid();
			if ( (id != null && id.equals(pathID)) || 
				 (id == null && pathID == null) ) {
				styled = temp;
				break;
			}
		}
		
		if (styled != null) {
			
			styled.setStyle(NdviColorPalette.getInstance(null).getSolidWhite());
			
			populate();
			
			if (mapView != null)
				mapView.postInvalidate();
		}
	}
	
	public void setPathPoints(String id, Vector<GeoPoint> points) {
		
		LinePath linePath = null;
		
		if ( points == null || points.size() == 0 )
			return;
		
		for (org.osmdroid.views.overlay.OverlayItem line : mItemList) {
			
			LinePath temp = (LinePath) line;
			String lineId = temp.getUid();
			
			if ( (lineId != null && lineId.equals(id)) || 
				 (lineId == null && id == null) ) {
				linePath = temp;
				break;
			}
		}
		
		if (linePath != null)
        	linePath.setPoints(points);
		else {
			linePath = new LinePath(id, "", null, points, lastId);
			linePath.setMarkerHotspot((org.osmdroid.views.overlay.OverlayItem.HotspotPlace) null);
			mItemList.add(linePath);
		}
		
		populate();
		
		if (mapView != null)
			mapView.postInvalidate();
	}
	
	public void setPathWithStyle(String pathID, Vector<GeoPoint> points, 
								 boolean visible, org.osmdroid.views.overlay.PathStyle style) {
		// Discard bad data
		if ( points == null || points.size() == 0 )
			return;

		LinePath linePath = null;
				
		boolean already = false;
		for (org.osmdroid.views.overlay.OverlayItem line : mItemList) {
			
			LinePath temp = (LinePath) line;
			String id = temp.getUid();
			
			if ( (id != null && id.equals(pathID)) || 
				 (id == null && pathID == null) ) {
				already = true;
				linePath = temp;
				break;
			}
		}
		
		// Unlike putPathStyled, visibility is set to the given value in both cases.
		if (already)
			linePath.setPoints(points);
		else {
			linePath = new LinePath(pathID, "", null, points, lastId);
			linePath.setMarkerHotspot((org.osmdroid.views.overlay.OverlayItem.HotspotPlace) null);
			mItemList.add(linePath);
		}
		
		linePath.setVisible(visible);
		linePath.setStyle(style);
		
		populate();
		
		if (mapView != null)
			mapView.postInvalidate();
	}
	
	public void removePath(String pathID) {
		
		// i ends as the index of the match, so for three items matching at the second, i is 1.
		// With no match it ends on the last index, but removed stays false so nothing is removed.
		// An empty list leaves i at -1 and skips the redraw.
		int i = -1;
		boolean removed = false;
		
		for (org.osmdroid.views.overlay.OverlayItem line : mItemList) {
			
			LinePath temp = (LinePath) line;
			
			i += 1;
			String id = temp.getUid();
			
			if ( id != null && id.equals(pathID) ) {
				removed = true;
				break;
			}
			else if ( id == null && pathID == null ) {
				removed = true;
				break;
			}
		}
		
		if (removed) {
			mItemList.remove(i);
		}
		
		if (i != -1) {
			populate();
			
			if (mapView != null)
				mapView.postInvalidate();
		}
	}
	
	public boolean setPathVisible(String pathID, boolean visible) {
			
		// Only shows paths: a false visibility returns false at once and changes nothing.
		if ( !visible )
			return false;
		
		LinePath linePath = null;
		
		for (org.osmdroid.views.overlay.OverlayItem line : mItemList) {
			
			LinePath temp = (LinePath) line;
			String id = temp.getUid();
			
			if ( (id != null && id.equals(pathID)) || 
				 (id == null && pathID == null) ) {
				linePath = temp;
				break;
			}
		}
		
		if (linePath != null) {
        	linePath.setVisible(visible);
        	
			populate();
			
			if (mapView != null)
				mapView.postInvalidate();
			
			return true;
			
		} else
			return false;
	}
	
	public void putPathStyled(String pathID, Vector<GeoPoint> points, 
			                  boolean update, org.osmdroid.views.overlay.PathStyle style) {
		
		if ( points == null || points.size() == 0 )
			return;
		
		LinePath linePath = null;
		for (org.osmdroid.views.overlay.OverlayItem line : mItemList) {
			LinePath temp = (LinePath) line;
			String id = temp.getUid();
			if ( (id != null && id.equals(pathID)) || 
				 (id == null && pathID == null) ) {
				linePath = temp;
				break;
			}
		}
		
		if (linePath != null)
        	linePath.setPoints(points);
		else {
			// New items are built with false as the visible argument and are shown only when
			// update is true; update false never hides an existing item.
			linePath = new LinePath(pathID, "", null, points, lastId, false);
			linePath.setMarkerHotspot((org.osmdroid.views.overlay.OverlayItem.HotspotPlace) null);
			mItemList.add(linePath);
		}
		
		linePath.setStyle(style);
		
		if (update)
        	linePath.setVisible(update);
		
		populate();
		
		if (mapView != null)
			mapView.postInvalidate();		
	}
	
	public void clearPaths() {
		
		if (mItemList != null) {
		
			for (org.osmdroid.views.overlay.OverlayItem line : mItemList) {
				// Each item's points are emptied before the list itself is cleared.
				LinePath p = (LinePath) line;
				if (p != null)
					p.clearPoints();
			}
			
			mItemList.clear();
			
			populate();
			
			if (mapView != null)
				mapView.postInvalidate();
		}
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public Paint getPaint() {
		return paint;
	}	
	
	public void setActiveOverlay(boolean active) {
		
		// mapView must be set, which only the Context constructor does. When active and already
		// anywhere in the overlay list, nothing changes; otherwise slot 7 is overwritten.
		// Deactivating writes null to slot 7 whatever it held.
		if (active) {
			if (!mapView.getOverlays().contains(this))
				mapView.getOverlays().set(SLOT_INDEX, this);
		} else
			mapView.getOverlays().set(SLOT_INDEX, null);
	}
}
