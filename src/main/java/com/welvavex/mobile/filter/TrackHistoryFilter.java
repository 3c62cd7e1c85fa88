package com.welvavex.mobile.filter;

import com.welvavex.mobile.geo.GeodeticUtil;
import com.welvavex.mobile.position.PositionFix;
import com.welvavex.mobile.geo2.GeoCalculator;
import java.util.Vector;

/**
 * Stores a history of position fixes and computes a heading from the most recent stored fix that lies at least
 * minSeparation away from the current fix.
 */
public class TrackHistoryFilter implements PointFilter {
	private static int maxHistory = 50;
	int lastHeading = 0;
	int minSeparation = 4;
	private Vector history;

	public TrackHistoryFilter() {
		history = new Vector();
	}

	public PositionFix apply(PositionFix p) {
		PositionFix farthest = null;
		// Newest to oldest, so the reference is the most recent stored fix at least minSeparation
		// meters from p; nearer fixes are skipped.
		for (int i = history.size() - 1; i >= 0; i--) {
			PositionFix f = (PositionFix) history.elementAt(i);
			if (GeodeticUtil.getRangeMeters(f, p) >= minSeparation) {
				farthest = f;
				break;
			}
		}

		int heading = lastHeading;
		// build the new heading
		if (farthest != null) {
			// remove history entries older than the reference fix
			Object element = history.elementAt(0);

			// farthest is an element of history, so this identity loop always stops, leaving
			// farthest at index 0.
			while (element != farthest) {
				history.removeElement(element);
				element = history.elementAt(0);
			}

			heading = (int) GeoCalculator.bearingDegrees(farthest.getLatitude(), farthest.getLongitude(),
					p.getLatitude(), p.getLongitude());
			// Adding 720 before the modulo maps a negative bearing into 0..359, e.g. -90 becomes
			// 630 % 360 = 270.
			heading = (heading + 720) % 360;
			lastHeading = heading;
		}

		// Keeps at most maxHistory fixes once p is added.
		while (history.size() >= maxHistory) {
			history.removeElementAt((0));
		}
		history.addElement(p);

		return PositionFix.create(p.getLatitude(), p.getLongitude(), p.getAltitude(), p.getLatLonAccuracy(),
				p.stop(), p.getRecentFix(), p.getSatelliteCount(), p.getSpeed(), heading,
				p.getCurrentProvider(), p.getQuality(), p.getLastMovingFix(), p.getLastValidFix(),
				p.getState(), p.getTime(), true, p.getSystemTime());
	}

	/**
	 * lastHeading survives a reset, so the next fix without a far enough reference still reports
	 * it.
	 */
	public void reset() {
		history = new Vector();
	}
}
