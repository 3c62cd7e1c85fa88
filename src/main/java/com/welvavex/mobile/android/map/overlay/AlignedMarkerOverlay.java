/*
 * Draws each map item's marker so that the item's chosen hotspot, not a fixed corner, lands on its
 * screen point. onDrawItem picks the focused or normal marker, draws an optional shadow centred on
 * the point, and then draws the marker with the item's rotation. boundToHotspot sets the
 * drawable's bounds around the origin so the anchor sits at (0,0), and drawAt receives the item's
 * screen coordinates.
 */
package com.welvavex.mobile.android.map.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.List;

import org.osmdroid.views.overlay.MapItemOverlay;
import org.osmdroid.views.overlay.MapItem;

public class AlignedMarkerOverlay<Item extends MapItem> extends LabelOverlay<Item> {

	/**
	 * Scratch rectangle reused by each boundToHotspot call, which is why that method is
	 * synchronized.
	 */
	private final android.graphics.Rect n = new android.graphics.Rect();

	public AlignedMarkerOverlay(Context context, List<MapItem> aList,
			Drawable aDefaultDrawable, MapItemOverlay.ItemGestureListener<MapItem> aOnItemTapListener,
			boolean doAnchoring) {
		super(context, aList, aDefaultDrawable, aOnItemTapListener, doAnchoring);
	}

	public AlignedMarkerOverlay(List<MapItem> aList,
			MapItemOverlay.ItemGestureListener<MapItem> aOnItemTapListener, org.osmdroid.ResourceProxy pResourceProxy,
			boolean doAnchoring) {
		super(aList, aOnItemTapListener, pResourceProxy, doAnchoring);
	}

	public AlignedMarkerOverlay(List<MapItem> aList,
			Drawable aDefaultDrawable, MapItemOverlay.ItemGestureListener<MapItem> aOnItemTapListener,
			org.osmdroid.ResourceProxy pResourceProxy, boolean doAnchoring) {
		super(aList, aDefaultDrawable, aOnItemTapListener, pResourceProxy,
				doAnchoring);
	}

    @Override
    protected void onDrawItem(final Canvas canvas, final Item item, final Point curScreenCoords, float aMapOrientation) {
    	
        // The state is 0 for a normal item or 4 for the focused item, and it selects which marker
        // drawable the item supplies.
        int state = 0;
        // Bit 4 is set only when mDrawFocusedItem holds and item is the very same object as the focus.
        final boolean onFocus = ((mDrawFocusedItem) && (getFocus() == item));
        if (onFocus) {
            state |= 4;
        }

        /* Get the Item's drawable. */
        Drawable marker = null;
        // When the item has no drawable for this state, getDefaultMarker(state) supplies one instead.
        if (item.getMarker(state)== null) {
        	marker = getDefaultMarker(state);
        }
        else {
            marker = item.getMarker(state);        	
        }

        org.osmdroid.views.overlay.OverlayItem.HotspotPlace alignment = item.getMarkerHotspot(); 
        // The shadow is drawn before the marker so the marker is painted over it.
        if (item.hasShadow()) {
        	Drawable shadow = item.getShadow();
        	boundToHotspot(shadow, org.osmdroid.views.overlay.OverlayItem.HotspotPlace.CENTER);
            drawAt(canvas, shadow, curScreenCoords.x, curScreenCoords.y, false, item.getMarkerRotation());
        }
        
        boundToHotspot(marker, alignment);
        drawAt(canvas, marker, curScreenCoords.x, curScreenCoords.y, false, item.getMarkerRotation());
    	
    }
    
    @Override
    protected synchronized Drawable boundToHotspot(Drawable marker, org.osmdroid.views.overlay.OverlayItem.HotspotPlace alignment) {

        org.osmdroid.views.overlay.OverlayItem.HotspotPlace myDrawableAnchorPoint;

        /* Bound the marker to its intrinsic size. */
        final int markerWidth = marker.getIntrinsicWidth();
        final int markerHeight = marker.getIntrinsicHeight();
        n.set(0, 0, 0 + markerWidth, 0 + markerHeight);
        // A null hotspot falls back to BOTTOM_CENTER, which puts the bottom middle of the marker
        // on the point.
        myDrawableAnchorPoint = alignment == null ? org.osmdroid.views.overlay.OverlayItem.HotspotPlace.BOTTOM_CENTER : alignment;

        /* Align the anchor-point of the marker. */
        switch (myDrawableAnchorPoint) {
            case CENTER:
                n.offset(-markerWidth / 2, -markerHeight / 2);
                break;
            case BOTTOM_CENTER:
                n.offset(-markerWidth / 2, -markerHeight);
                break;
            case TOP_CENTER:
                n.offset(-markerWidth / 2, 0);
                break;
            case RIGHT_CENTER:
                n.offset(-markerWidth, -markerHeight / 2);
                break;
            case LEFT_CENTER:
                n.offset(0, -markerHeight / 2);
                break;
            case UPPER_RIGHT_CORNER:
                n.offset(-markerWidth, 0);
                break;
            case LOWER_RIGHT_CORNER:
                n.offset(-markerWidth, -markerHeight);
                break;
            case UPPER_LEFT_CORNER:
                n.offset(0, 0);
                break;
            case LOWER_LEFT_CORNER:
                n.offset(0, -markerHeight);
                break;
        }
        
        // This changes the bounds of the drawable passed in, so a drawable shared by several items
        // ends up with the bounds of the last call.
        marker.setBounds(n);
        return marker;
    }
    
    
}
