package org.osmdroid.views.overlay;

import java.util.List;

import org.osmdroid.util.GeoPoint;

/**
 * A flag item of FlagItemOverlay. A grouped item stands for itself and its groupedItems.
 */
public class FlagItem extends MapItem {
	public boolean grouped;
	public List<FlagItem> groupedItems;

	public FlagItem(String uid, String title, GeoPoint point, boolean visible) {
		super(uid, title, point, visible);
	}

	public FlagItem(String uid, String title, String snippet, GeoPoint point, boolean visible) {
		super(uid, title, snippet, point, visible);
	}
}
