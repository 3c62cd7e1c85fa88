package com.welvavex.mobile.filter;

import com.welvavex.mobile.position.PositionFix;

/**
 * This filter replaces missing or invalid samples. If the input altitude, speed, or heading is outside their specified
 * range or is missing completely then the last valid sample is used instead.
 */
public class SampleSanitizer implements PointFilter {
	private static int minRaw = -86;

	private static int maxRaw = 6194;

	private static short MAX_RAW_MISSES = 20;

	private static double MIN_SPEED = 0.0;

	public static double MAX_SPEED = 482.8;

	private static short MAX_SPEED_MISSES = 5;

	private static int minHeading = 0;

	private static int maxHeading = 360;

	private static short MAX_HEADING_MISSES = 5;

	private int lastRaw;

	private double lastSpeed;

	private int lastHeadingValue;

	private short rawMisses;

	private short speedMisses;

	private short headingMisses;

	/**
	 * Constructs a sample sanitizer.
	 */
	public SampleSanitizer() {
		clearState();
	}

	/**
	 * Corrects the given position.
	 * 
	 * @param input
	 *            a PositionFix from GPS.
	 * @return a PositionFix that has been cleaned. If there have been too many successive bad samples, then a NO_FIX
	 *         is returned.
	 */
	public PositionFix apply(PositionFix input) {
		PositionFix output = input;

		// handle bad speed by using last good value
		double speed = input.getSpeed();
		// A fix that is not moving counts as a bad speed too.
		if (speed < MIN_SPEED || speed > MAX_SPEED || !input.getLastMovingFix()) {
			// Six bad speeds in a row are substituted, and the seventh and later ones return
			// NO_FIX until a good speed clears the count. The early return skips the altitude and
			// heading checks for that fix.
			if (speedMisses > MAX_SPEED_MISSES) {
				// Substitute NO_FIX since there have been too many successive
				// bad samples.
				return PositionFix.NO_FIX;
			} else {
				// input is changed in place, and output is the same object.
				input.setSpeed(lastSpeed);
				speedMisses++;
			}
		} else {
			lastSpeed = speed;
			speedMisses = 0;
		}

		// substitute the last known altitude when missing
		int altitude = input.getAltitude();
		// lastRaw is 0 until a valid altitude arrives. Twenty-one misses are substituted before
		// NO_FIX.
		if (altitude < minRaw || altitude > maxRaw) {
			// handle bad altitudes

			if (rawMisses > MAX_RAW_MISSES) {
				// Substitute NO_FIX since there have been too many successive
				// bad samples.
				return PositionFix.NO_FIX;
			} else {
				input.setAltitude(lastRaw);
				rawMisses++;
			}

		} else {
			lastRaw = altitude;
			rawMisses = 0;
		}

		// handle bad headings by using last good value
		int heading = input.getCourse();
		// 360 is rejected, and lastHeadingValue is 0 until a valid heading arrives.
		if (heading < minHeading || heading >= maxHeading) {
			if (headingMisses > MAX_HEADING_MISSES) {
				// Substitute NO_FIX since there have been too many successive
				// bad samples.
				return PositionFix.NO_FIX;
			} else {
				input.setCourse(lastHeadingValue);
				headingMisses++;
			}
		} else {
			lastHeadingValue = heading;
			headingMisses = 0;
		}

		return output;
	}

	/**
	 * Clears the internal filter state
	 */
	public void reset() {
		clearState();
	}

	private void clearState() {
		// clear internal values
		lastRaw = 0;
		lastSpeed = 0;
		lastHeadingValue = 0;

		rawMisses = 0;
		speedMisses = 0;
		headingMisses = 0;
	}
}
