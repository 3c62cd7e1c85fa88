package org.osmdroid.views.overlay;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;

/**
 * An overlay manager with a fixed number of slots: the app puts each overlay at its own index
 * (set) and empties a slot with null; empty slots are skipped.
 */
public class SlotOverlayManager extends DefaultOverlayManager {

	public SlotOverlayManager(TilesOverlay tilesOverlay, int size) {
		super(tilesOverlay);
		for (int i = 0; i < size; i++) {
			add(null);
		}
	}

	@Override
	public Iterable<Overlay> overlaysReversed() {
		List<Overlay> overlays = new ArrayList<Overlay>();
		for (Overlay overlay : super.overlaysReversed()) {
			if (overlay != null) {
				overlays.add(overlay);
			}
		}
		return overlays;
	}

	@Override
	public void onDraw(Canvas canvas, MapView mapView) {
		TilesOverlay tiles = getTilesOverlay();
		if (tiles != null && tiles.isEnabled()) {
			tiles.draw(canvas, mapView, false);
		}
		for (boolean shadow : new boolean[] { true, false }) {
			for (Overlay overlay : overlays()) {
				if (overlay != null && overlay.isEnabled()) {
					overlay.draw(canvas, mapView, shadow);
				}
			}
		}
	}
}
