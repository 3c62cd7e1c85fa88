package com.welvavex.mobile.filter;

/**
 * Tracks position and velocity along two axes and rejects jumps that exceed an adaptive gate.
 */
public class MotionTracker {
	/*
	 * The minimum gate size.
	 */
	private static final int MIN_GATE = 20;

	/*
	 * The rate at which the gate size changes.
	 */
	private static final int GATE_GROWTH = 2;

	/*
	 * Factor by which the gates are shrunk or enlarged.
	 */
	private static final int GATE_RATIO = 2;

	/*
	 * The base window size for gate entry without considering elapsed time.
	 */
	private static final int BASE_GATE = 20000;

	/*
	 * Number of times the scaled limit is exceeded before the gate is widened.
	 */
	private static final int BURST_LIMIT = 4;

	/*
	 * Number of times the gate is exceeded before a sample is accepted anyway.
	 */
	private static final int JITTER_LIMIT = 3;

	/*
	 * Number of samples after which the gates are reduced.
	 */
	private static final int RESET_PERIOD = 300;

	// tracking filters
	KalmanFilter xFilter;

	KalmanFilter yFilter;

	// time of last sample
	private long lastTime;

	// position of last sample
	private int lastX;

	private int lastY;

	// gates reduce jumps; scaled gate reduces bursts
	private int gate;

	private int scaledGate;

	// count jumps, bursts, and samples to adjust gates
	private int jitterCount;

	private int burstCount;

	private int sampleCount;

	// set after first measurement arrives
	private boolean initialized = false;

	// upper limit for the interval used in smoothing
	private int maxSpeed = 15000;

	// last speed smoothed over time
	private int speedEstimate = 0;

	// weight of the previous estimate
	private int speedWeight = 3;

	// weight of the new sample
	private int sampleWeight = 1;

	public MotionTracker() {
		reset();
	}

	/**
	 * Gets the tracked heading.
	 *
	 * @return heading in degrees, or NO_HEADING when tracking failed
	 */
	public final int getHeading() {
		// no heading determined if tracker cannot solve for heading
		int heading = KalmanFilter.NO_HEADING;
		// Both axes must have produced an estimate on their last update. NO_HEADING (-720) would
		// normalize to 0, so it is returned before the 720 offset and callers must test for it.
		if (xFilter.isValid() && yFilter.isValid()) {
			// determine heading from velocity vector
			double vx = xFilter.getEstimate();
			double vy = yFilter.getEstimate();
			double paceSquared = (vx * vx + vy * vy);
			double pace = Math.sqrt(paceSquared);
			// Pace per millisecond of the last X interval is tested against minSpeedRatio.
			pace = pace / xFilter.getIntervalMs();
			if (pace < KalmanFilter.minSpeedRatio) {
				// do not set heading if velocity is overwhelmed by noise
				return heading;
			}

			// calculate heading from pace
			heading = headingFromVector(vx, vy);

			// heading may be negative; add 720 before taking the modulo
			heading = (heading + 720) % 360;
		}
		return heading;
	}

	/**
	 * Gets the tracked speed, smoothed over time.
	 *
	 * @return smoothed speed estimate
	 */
	public final int getSpeed() {
		// Each call feeds smoothSpeed, which updates speedEstimate, so calling this twice for one
		// sample blends that sample twice.
		double vx = xFilter.getEstimate();
		double vy = yFilter.getEstimate();

		int speed = (int) Math.sqrt((vx * vx + vy * vy));

		// average using exponential decay model
		speed = smoothSpeed(speed, xFilter.getIntervalMs());

		return speed;
	}

	/**
	 * Gets the tracked X coordinate.
	 *
	 * @return X coordinate
	 */
	public final int getX() {
		return (int) xFilter.getPosition();
	}

	/**
	 * Gets the tracked Y coordinate.
	 *
	 * @return Y coordinate
	 */
	public final int getY() {
		return (int) yFilter.getPosition();
	}

	/**
	 * Updates the position and velocity variances and covariances using the given fix. A valid input point will
	 * determine both the position and velocity vectors of the location history.
	 *
	 * @param time
	 *            millisecond timestamp for fix
	 * @param x
	 * @param y
	 *            are the X, Y coordinates of the fix, where distances along
	 *            the Y axis shrink by the cosine of X
	 * @param hasHeading
	 *            true if the speed parameter is valid
	 * @param speed
	 *            measured speed used to build the velocity vector
	 * @return true if the input was used to update the position and velocity
	 *         vector
	 */
	public final boolean update(long time, int x, int y, boolean hasHeading, int speed) {
		boolean valid = false;
		// see if gate has ever been set
		if (initialized) {
			// scale for the Y axis shrinks with the cosine of X
			double scaleY = KalmanFilter.METERS_PER_ARCMINUTE * Math.cos(KalmanFilter.RAD_PER_METER * x);
			// X uses a fixed METERS_PER_ARCMINUTE. Meters per Y unit shrink with cos(x), with x
			// converted to radians by RAD_PER_METER.
			double jumpX = (x - lastX) * KalmanFilter.METERS_PER_ARCMINUTE;
			double jumpY = (y - lastY) * scaleY;

			// total distance moved
			int moved = (int) Math.sqrt(jumpX * jumpX + jumpY * jumpY);

			// Milliseconds since the last accepted sample, not the last received one.
			int timeDelta = (int) (time - lastTime);
			valid = true;

			// check for a full reset
			sampleCount++;
			// Counts every sample after the first, accepted or not. Every 301st halves both gates
			// while gate exceeds MIN_GATE, e.g. 80 and 40 become 40 and 20.
			if (sampleCount > RESET_PERIOD) {
				// reset counter
				sampleCount = 0;

				// gates are reduced after a long series of samples
				if (gate > MIN_GATE) {
					scaledGate /= GATE_RATIO;
					gate /= GATE_RATIO;
				}
			}

			// require multiple samples that all exceed gate size for reset
			if (moved > gate * timeDelta + BASE_GATE) {
				// The threshold is gate * timeDelta + BASE_GATE, e.g. 20 * 1000 + 20000 = 40000
				// after one second. Three oversized jumps in a row are rejected and the fourth is
				// accepted.
				jitterCount++;
				if (jitterCount > JITTER_LIMIT) {
					// accept the sample if we crossed the gate too often in a row
					jitterCount = 0;
				} else {
					// do not allow a single sample to start a reset
					valid = false;
				}
			} else {
				// clear counter if we get a good sample
				jitterCount = 0;
			}

			// expand scaled gate if we see too many consecutive large jumps
			if (moved > timeDelta * scaledGate + BASE_GATE) {
				// scaledGate starts at half of gate, so this trips on smaller jumps than the
				// jitter test. The fifth in a row doubles both gates, and rejected samples count
				// too.
				burstCount++;
				if (burstCount > BURST_LIMIT) {
					// block bursts by enlarging the scaled gate
					burstCount = 0;
					scaledGate *= GATE_RATIO;
					gate *= GATE_RATIO;
				}
			} else {
				// clear counter if we get a good sample
				burstCount = 0;
			}

			// Speed is split along the jump direction, e.g. jump 30, 40 over 50 with speed 100
			// gives 60 and 80. moved != 0 keeps that division defined, and without heading both
			// parts stay 0.
			if (valid) {
				// determine speed vector
				double paceX = 0;
				double paceY = 0;

				// test for valid speed / heading vector for use as a
				// measurement
				if (hasHeading && moved != 0) {
					// calculate speed vector contribution in X, Y directions
					paceX = jumpX * speed / moved;
					paceY = jumpY * speed / moved;
				}

				xFilter.update(time, x, KalmanFilter.METERS_PER_ARCMINUTE, paceX, hasHeading, moved);
				yFilter.update(time, y, scaleY, paceY, hasHeading, moved);
			}
		} else {
			// initialize everything since this is the first sample
			initialized = true;
			valid = true;
			// The first sample seeds both filters with zero velocity and counts as accepted.
			xFilter.reset(time, x, 0, false);
			yFilter.reset(time, y, 0, false);
		}

		// Rejected samples leave the reference unchanged, so later jumps and timeDelta are
		// measured from the last accepted sample and the threshold widens.
		if (valid) {
			// use this time and position next time
			lastTime = time;
			lastX = x;
			lastY = y;
		}
		return valid;
	}

	/**
	 * Clears the tracking state.
	 */
	public final void reset() {
		initialized = false;
		// reset the motion filter parameters
		gate = MIN_GATE;
		// scaledGate starts at 10, and fresh filters drop all track state.
		scaledGate = gate / 2;
		jitterCount = 0;
		burstCount = 0;
		sampleCount = 0;
		speedEstimate = 0;

		// reset the data
		xFilter = new KalmanFilter();
		yFilter = new KalmanFilter();
	}

	/**
	 * Approximates the arc tangent of a ratio in degrees with a piecewise linear function.
	 *
	 * @param ratio
	 *            of y/x; x and y must both be positive and y must not be
	 *            greater than x
	 * @return angle of arc tangent in degrees
	 */
	private int arcApprox(double ratio) {
		int angle;
		if (ratio > 0.7778) {
			angle = (int) ((ratio - 0.7778) * 31.5001) + 38;
		} else if (ratio > 0.5515) {
			angle = (int) ((ratio - 0.5515) * 39.7671) + 29;
		} else if (ratio > 0.3033) {
			angle = (int) ((ratio - 0.3033) * 48.3649) + 17;
		} else {
			angle = (int) (56.0415 * ratio);
		}
		return angle;
	}

	/**
	 * Maps a speed vector onto its heading angle in degrees.
	 *
	 * @param vx
	 *            first vector component
	 * @param vy
	 *            second vector component
	 * @return heading in degrees, possibly negative
	 */
	private int headingFromVector(double vx, double vy) {
		// Angle from the +vx axis. vx < 0 reflects it into 90..180 and vy < 0 negates it, giving
		// -180..180, e.g. (-1, -1) gives 45, then 135, then -135.
		int angle = angleBetween(vx, vy);
		if (vx < 0) {
			// reflect the angle
			angle = 180 - angle;
		}
		if (vy < 0) {
			angle = -angle;
		}
		return angle;
	}

	/**
	 * Calculate arc tangent of the absolute vector components.
	 *
	 * @param vx
	 *            pace vector component
	 * @param vy
	 *            pace vector component
	 * @return angle in degrees in the range 0..90; zero for vx = vy = 0
	 */
	private int angleBetween(double vx, double vy) {
		int angle;
		if (vx == 0 && vy == 0) {
			angle = 0;
		} else {
			double x = Math.abs(vx);
			double y = Math.abs(vy);
			// arcApprox expects a ratio of at most 1, so the steeper case uses the complement of x
			// / y.
			if (y > x) {
				angle = 90 - arcApprox(x / y);
			} else {
				angle = arcApprox(y / x);
			}
		}
		return angle;
	}

	/**
	 * Blends a new speed sample into the smoothed estimate.
	 *
	 * @param speed is the new speed sample
	 * @param intervalMs is the measurement interval
	 * @return smoothed speed estimate
	 */
	private int smoothSpeed(int speed, int intervalMs) {
		// e.g. estimate 1000, interval 1000 and sample 2000 give total 1000 * 3 + 2000 = 5000,
		// limit 3000 + 1000 = 4000, and result 5000 * 1000 / 4000 = 1250.
		int capped;
		// Caps the interval that weights the previous estimate at maxSpeed for long gaps.
		if (intervalMs > maxSpeed) {
			capped = maxSpeed;
		} else {
			capped = intervalMs;
		}
		int total = speedEstimate * capped / 1000 * speedWeight + sampleWeight * (int) ((long) speed * intervalMs / 1000);
		int limit = capped * speedWeight + sampleWeight * intervalMs;

		// keep from dividing by zero below
		if (limit <= 0) {
			limit = 1;
		}
		// 1000L makes the product long, so a large total does not overflow before the division.
		speedEstimate = (int) (total * 1000L / limit);
		return speedEstimate;
	}
}
