package com.welvavex.mobile.filter;

import com.welvavex.mobile.position.PositionFix;

/**
 * Filters fixes whose accuracy value exceeds a limit.
 */
public class SpeedLimitFilter implements PointFilter {
	private double thresholdFraction = .25; // limit is a quarter mile

	/**
	 * 5280 * 0.25 * 12 * 25.4 = 402336, a quarter mile in millimeters. Only accuracy strictly
	 * above it is filtered.
	 */
	int maxSpeed = new Double(5280 * thresholdFraction * 12 * 25.4).intValue(); // limit
																				// in
																				// millimeters

	public PositionFix apply(PositionFix p) {
		return p.getLatLonAccuracy() > maxSpeed ? PositionFix.FILTERED : p;
	}

	public void reset() {
	}
}
