/*
 * Feeds each fix to a MotionTracker. When the tracker accepts the fix, returns a new fix whose
 * heading comes from the tracker and whose E6 coordinates are the tracker's filtered position;
 * otherwise returns the input unchanged. A NO_HEADING result reuses the last heading, which starts
 * at 0. reset clears only the tracker, so the remembered heading survives it.
 */
package com.welvavex.mobile.filter;

import com.welvavex.mobile.position.PositionFix;

/**
 * Determines heading from a series of position fixes using MotionTracker.
 */
public class HeadingFilter implements PointFilter {
	// heading state variables
	private int lastHeading = 0;

	private MotionTracker tracker;

	public HeadingFilter() {
		tracker = new MotionTracker();
	}

	private static final int SECONDS_PER_MINUTE = 60;

	private static final int MINUTES_PER_HOUR = 60;

	private static final int SECONDS_PER_HOUR = SECONDS_PER_MINUTE * MINUTES_PER_HOUR;

	private static final long MICROS_PER_UNIT = 1000000;

	/**
	 * Speed is rescaled by 1000000/3600, so 36 becomes 10000. Fixes not marked as moving send
	 * speed 0 and no velocity.
	 */
	public PositionFix apply(PositionFix input) {
		// update the position tracker
		boolean valid = tracker.update(input.getCurrentProvider(), input.getLatitudeE6(), input.getLongitudeE6(),
				input.getLastMovingFix(), input.getLastMovingFix() ? (int) (input.getSpeed() * MICROS_PER_UNIT
						/ SECONDS_PER_HOUR) : 0);
		if (valid) {
			int heading = tracker.getHeading();

			// if the tracker returned NO_HEADING, then use the last heading
			if (heading == KalmanFilter.NO_HEADING) {
				heading = lastHeading;
			}
			lastHeading = heading;

			PositionFix output = PositionFix.create(input.getLatitude(), input.getLongitude(), input.getAltitude(),
					input.getLatLonAccuracy(), input.stop(), input.getRecentFix(), input.getSatelliteCount(), input
					.getSpeed(), heading, input.getCurrentProvider(), input.getQuality(), true, input
					.getLastValidFix(), input.getState(), input.getTime(), true, input.getSystemTime());
			output.setLatitudeE6(tracker.getX());
			output.setLongitudeE6(tracker.getY());
			return output;
		}
		return input;
	}

	public void reset() {
		tracker.reset();
	}
}
