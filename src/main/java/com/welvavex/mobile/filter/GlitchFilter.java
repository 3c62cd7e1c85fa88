package com.welvavex.mobile.filter;

import com.welvavex.mobile.position.PositionFix;

/**
 * Suppresses brief large fluctuations in the speed input. Fixes whose speed changes faster than the allowed
 * acceleration from the last accepted fix are filtered.
 */
public class GlitchFilter implements PointFilter {
	// speed limits never change
	private static final double MAX_SPEED = 321.8688;

	private static final double MIN_SPEED = 0.0;

	/**
	 * Number of rejected samples after which the acceleration is checked against the previous sample instead.
	 */
	private static final int MAX_STREAK = 5;

	/**
	 * Allowed acceleration.
	 */
	private static double accelFactor = 0.486;

	// previous sample used as reference
	private PositionFix anchor = null;

	// last accepted sample
	private PositionFix lastAccepted = null;

	/**
	 * Number of recently rejected samples.
	 */
	private int streak = 0;

	// buffer for choosing the first anchor
	private PositionFix[] buffer = new PositionFix[3];

	// number of buffered samples
	private int bufferCount = 0;

	/**
	 * Filters samples whose speed changes faster than the allowed acceleration.
	 *
	 * @param p
	 *            a PositionFix from GPS.
	 * @return the input, or FILTERED if it was rejected.
	 */
	public PositionFix apply(PositionFix p) {

		// only a missing fix or a moving fix is checked
		if (p == null || p.getLastMovingFix() && !Double.isNaN(p.getSpeed())) {
			// Fixes that are not moving skip all checks and pass unchanged. A null input, or a
			// speed outside MIN_SPEED..MAX_SPEED, returns FILTERED.
			if (p != null && p.getSpeed() >= MIN_SPEED && p.getSpeed() <= MAX_SPEED) {
				/*
				 * Fill the buffer with the first three samples, then choose the anchor from the differences between
				 * their speeds.
				 */
				if (anchor == null) {
					// The first three valid samples are buffered and filtered. The fourth only
					// picks the anchor and is filtered too.
					if (bufferCount < buffer.length) {
						buffer[bufferCount] = p;
						bufferCount++;
					} else {
						double diff01 = Math.abs(buffer[1].getSpeed() - buffer[0].getSpeed());
						double diff12 = Math.abs(buffer[2].getSpeed() - buffer[1].getSpeed());
						double diff20 = Math.abs(buffer[0].getSpeed() - buffer[2].getSpeed());
						// e.g. speeds 10, 11, 20 give differences 1, 9, 10, so buffer[1] becomes
						// the anchor.
						if (diff01 <= diff12 && diff01 <= diff20) {
							anchor = buffer[1];
						} else {
							anchor = buffer[2];
						}
					}
					return PositionFix.FILTERED;
				}
				if (lastAccepted == null) {
					// accept the sample if the acceleration from the anchor is valid
					long elapsed = p.getCurrentProvider() - anchor.getCurrentProvider();
					double delta = p.getSpeed() - anchor.getSpeed();
					// Limits only speed gains, delta <= elapsed * accelFactor * 0.0036, e.g. 0.486
					// over 1000 ms allows 1.7496. Any drop in speed passes.
					if (delta * 10000 <= elapsed * accelFactor * 36) {
						anchor = p;
						lastAccepted = p;
						streak = 0;
						return p;
					}
				} else {
					// accept the sample if the acceleration from the last
					// accepted sample is valid
					long elapsed = p.getCurrentProvider() - lastAccepted.getCurrentProvider();
					double delta = p.getSpeed() - lastAccepted.getSpeed();
					if (delta * 10000 <= elapsed * accelFactor * 36) {
						anchor = p;
						lastAccepted = p;
						streak = 0;
						return p;
					}

					// after a long streak of rejects, compare with the previous
					// sample instead
					if (streak > MAX_STREAK) {
						// After more than MAX_STREAK rejects, the anchor is the previous rejected
						// sample, so a steady new speed can be accepted.
						elapsed = p.getCurrentProvider() - anchor.getCurrentProvider();
						delta = p.getSpeed() - anchor.getSpeed();
						if (delta * 10000 <= elapsed * accelFactor * 36) {
							anchor = p;
							lastAccepted = p;
							streak = 0;
							return p;
						}
					}
				}
				// Filter the point
				streak++;

				// keep this sample as reference
				anchor = p;
			} else if (bufferCount < buffer.length - 1) {
				// discard the partially filled buffer
				buffer = new PositionFix[3];
				// Reached only for an out-of-range speed with at most one sample buffered.
				bufferCount = 0;
			}
			p = PositionFix.FILTERED;
		}
		return p;
	}

	public void reset() {
		// reset all state information
		anchor = lastAccepted = null;
		streak = 0;
		buffer = new PositionFix[3];
		bufferCount = 0;
	}

	/**
	 * Static, so it changes every GlitchFilter instance.
	 */
	public static void setAccelFactor(double factor) {
		accelFactor = factor;
	}
}
