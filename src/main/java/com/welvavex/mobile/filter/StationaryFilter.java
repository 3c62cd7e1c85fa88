package com.welvavex.mobile.filter;

import com.welvavex.mobile.position.PositionFix;

/**
 * Filters out repeated identical positions that are not accompanied by a moving fix with a positive speed.
 */
public class StationaryFilter implements PointFilter {
	private double lastLat;

	private double lastLon;

	private int repeatCount;

	private boolean hasLast;

	/**
	 * Clears the internal filter state.
	 */
	public StationaryFilter() {
		clearState();
	}

	/**
	 * Filters the given position if it repeats the last one.
	 * 
	 * @param p
	 *            a PositionFix from GPS.
	 * @return the input, or FILTERED for up to ten repeated stationary positions in a row.
	 */
	public PositionFix apply(PositionFix p) {
		PositionFix output = p;

		// handle a stationary point
		if (!hasLast) {
			lastLat = p.getLatitude();
			lastLon = p.getLongitude();
			hasLast = true;
		} else if (lastLat != p.getLatitude() || lastLon != p.getLongitude()
				|| (p.getLastMovingFix() && p.getSpeed() > 0)) {
			// A moving fix with positive speed restarts the count even at the same coordinates.
			lastLat = p.getLatitude();
			lastLon = p.getLongitude();
			repeatCount = 0;
		} else if (repeatCount < 10) {
			// After ten filtered repeats, repeatCount stays at 10 and further repeats pass until
			// the position changes.
			repeatCount++;
			output = PositionFix.FILTERED;
		}

		return output;
	}

	public void reset() {
		clearState();
	}

	private void clearState() {
		repeatCount = 0;
		// Clearing hasLast makes the next fix the new reference, overwriting lastLat and lastLon.
		hasLast = false;
	}
}
