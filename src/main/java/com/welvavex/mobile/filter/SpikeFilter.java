package com.welvavex.mobile.filter;

import com.welvavex.mobile.position.PositionFix;

/**
 * Rejects altitude values that change faster than a fixed rate.
 */
public class SpikeFilter implements PointFilter {
	private static final int MAX_REJECTS = 3;
	private int lastValue;
	private long lastTime;
	private boolean initialized;
	private int rejectCount;

	public SpikeFilter() {
		reset();
	}

	public PositionFix apply(PositionFix p) {
		PositionFix output = p;

		// The first fix only sets the reference. Later ones may change by 135 units per second of
		// elapsed time, e.g. 270 over 2000 ms.
		if (!initialized) {
			lastValue = p.getAltitude();
			lastTime = p.getCurrentProvider();
			initialized = true;
		}

		// if the altitude changes faster than 135 units per second, don't
		// report values
		else if (Math.abs(p.getAltitude() - lastValue) > 135 * (p.getCurrentProvider() - lastTime) / 1000) {
			// reject three values in a row before assuming that filter is stuck
			if (rejectCount < MAX_REJECTS) {
				// After MAX_REJECTS rejects in a row, each further spike becomes the new reference
				// but is still filtered. The next fix within the limit passes and clears the
				// count.
				rejectCount++;
			} else {
				// filter was stuck so update the last value and time
				lastValue = p.getAltitude();
				lastTime = p.getCurrentProvider();
			}
			output = PositionFix.FILTERED;
		} else {
			lastValue = p.getAltitude();
			lastTime = p.getCurrentProvider();
			if (rejectCount != 0) {
				rejectCount = 0;
			}
		}
		return output;
	}

	public void reset() {
		// clear state
		initialized = false;
		rejectCount = 0;
	}
}
