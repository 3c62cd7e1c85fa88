/*
 * Loads historical flags of three kinds for one or more farms and shows them on three overlays:
 * pins on a FlagOverlay, lines on a PolygonOverlay and areas on a PathOverlay2. updateOverlays
 * must run first, since it creates the overlays once and attaches them at fixed slots, and the
 * apply methods use them without null checks. loadFlags queries the database on a background
 * thread, then on the UI thread swaps in the new lists, applies them and zooms to their combined
 * bounds. refresh follows the activity's layer 1 state, and the activity must be a FarmMapActivity
 * for the casts.
 */
package com.welvavex.mobile.android.map.overlay;

import android.app.Activity;

import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.mobile.geo.BoundingBox;

import java.util.List;

import org.osmdroid.views.MapView;

public class HistoryFlags {

	private Activity activity = null;
	private FlagOverlay pinOverlay = null;
	private PathOverlay2 areaOverlay = null;
	private PolygonOverlay lineOverlay = null;
	private org.osmdroid.views.overlay.PathStyle style = null;
	private MapView mapView = null;
	private List<org.osmdroid.views.overlay.FlagRecord> pinFlags = null;
	private List<org.osmdroid.views.overlay.FlagRecord> lineFlags = null;
	private List<org.osmdroid.views.overlay.FlagRecord> areaFlags = null;
	private boolean enabled = false;
	
	private static final String LOADER_NAME = "History flag loader thread";
	/**
	 * Slot numbers handed to the overlays when they are attached.
	 */
	private static final int TYPE_C_INDEX = 4;
	private static final int TYPE_B_INDEX = 5;
	private static final int TYPE_A_INDEX = 6;
	
	public HistoryFlags(Activity activity) {
		this.activity = activity;
		style = NdviColorPalette.getInstance(activity).getRed();
	}
	
	public void disable() {
		// Disable the history flags
		enabled = false;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void updateOverlays(boolean enabled, MapView map) {
		this.mapView = map;
		this.enabled = enabled;
		
		// Each overlay is built only on the first call, so a later map argument only changes
		// mapView, not the overlays.
		if (pinOverlay == null)
			pinOverlay = new FlagOverlay(activity, null, -1, false, true, map);
		
		// Set flag overlay in the view
		pinOverlay.setFlagSlot(enabled, TYPE_A_INDEX);
		
		if (lineOverlay == null)
    		lineOverlay = new PolygonOverlay(activity, null, null, style,
	                 					 null, -1, false, map);
		
		// Set polygon overlay in the view
		lineOverlay.setAttachedAt(enabled, TYPE_C_INDEX);
       
		if (areaOverlay == null)
       		areaOverlay = new PathOverlay2(activity, null, null, style, 
       									   null, -1, false, map);
       	
		areaOverlay.setItemSelected(enabled, TYPE_B_INDEX);
	}
	
	/**
	 * Loads on a background thread and replaces the three lists on the UI thread. updateOverlays must have run
	 * first, because the apply steps call the overlays without null checks.
	 */
	public void loadFlags(final long ... farmId) {
		
		Thread t = new Thread() {
			@Override
			public void run() {
				// Stays null until a flag is seen; the first flag's bounds start it and every
				// later flag widens it, across all three lists. With no flags at all, null reaches
				// zoomToBoundingBox.
				BoundingBox bbox = null;
				AgDatabase db = AgDatabase.getInstance(activity);
				
				final List<org.osmdroid.views.overlay.FlagRecord> pins = db.getFlags(true, 4L, farmId);
				for (org.osmdroid.views.overlay.FlagRecord item : pins) {
					item.setVisible(true);
					if (bbox == null)
						bbox = item.getBounds();
					else {
						bbox.expandTo(item.getBounds());
					}
				}
				
				final List<org.osmdroid.views.overlay.FlagRecord> lines = db.getFlags(true, 2L, farmId);
				for (org.osmdroid.views.overlay.FlagRecord item : lines) {
					item.setVisible(true);
					if (bbox == null)
						bbox = item.getBounds();
					else {
						bbox.expandTo(item.getBounds());
					}
				}
				
				final List<org.osmdroid.views.overlay.FlagRecord> areas = db.getFlags(true, 3L, farmId);
				for (org.osmdroid.views.overlay.FlagRecord item : areas) {
					item.setVisible(true);
					if (bbox == null)
						bbox = item.getBounds();
					else {
						bbox.expandTo(item.getBounds());
					}
				}
				
				final BoundingBox finalBbox = bbox;
				
				// The list fields and overlays are only written from the UI thread, so the swap
				// and the three apply calls happen together here.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pinFlags = pins;
						lineFlags = lines;
						areaFlags = areas;
						applyLineFlags();
						applyAreaFlags();
						refreshPins();
						((FarmMapActivity)activity).setLoading(false);
						((FarmMapActivity)activity).zoomToBoundingBox(finalBbox, 
								mapView.getController());
					}
				});
			}
		};
		
			
		t.setName(LOADER_NAME);
		t.start();
	}
	
	public void refresh() {
		
		// Only the pin and line overlays are re-attached here; the area overlay keeps its state.
		boolean historyEnabled = ((FarmMapActivity)activity).hasLayer(1);
		
		if (pinOverlay != null) {
			pinOverlay.setFlagSlot(historyEnabled, TYPE_A_INDEX);
		}
		
		if (lineOverlay != null)
			lineOverlay.setAttachedAt(historyEnabled, TYPE_C_INDEX);
		
		if (!historyEnabled) {
			clearFlags();
		}
		else
			refreshPins();
	}
	
	public void refreshPins() {
		applyPinFlags();
	}
	
	private void applyPinFlags() {
		if (pinFlags == null || pinFlags.size() == 0)
			pinOverlay.clearItems();
		else {
			pinOverlay.updateFlags(true, pinFlags);
		}
	}
	
	private void applyLineFlags() {
		if (lineFlags == null || lineFlags.size() == 0)
			lineOverlay.clear();
		else
			lineOverlay.setPolygons(true, lineFlags);
	}
	
	private void applyAreaFlags() {
		if (areaFlags == null || areaFlags.size() == 0)
			areaOverlay.clearPaths();
		else
			areaOverlay.setItems(true, areaFlags);
	}
	
	public void clearFlags() {
		
		// The lists are the same objects the database returned and are emptied in place; each step
		// is null-checked, so this also works before any load.
		if (pinFlags != null)
			pinFlags.clear();
		if (pinOverlay != null)
			pinOverlay.clearItems();
		
		if (lineFlags != null)
			lineFlags.clear();
		if (lineOverlay != null)
			lineOverlay.clear();
		
		if (areaFlags != null)
			areaFlags.clear();
		if (areaOverlay != null)
			areaOverlay.clearPaths();
	}
}
