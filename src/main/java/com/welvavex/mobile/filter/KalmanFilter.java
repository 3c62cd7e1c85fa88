package com.welvavex.mobile.filter;

import com.welvavex.mobile.log.DebugLog;
import java.util.Vector;

/**
 * One dimensional Kalman filter tracking position and velocity.
 */
public class KalmanFilter {
	// no heading before fixes or solution on short vector
	public static final int NO_HEADING = -720;

	// distance per coordinate unit
	public static final double METERS_PER_ARCMINUTE = 18.521812;

	// radians per coordinate unit
	public static final double RAD_PER_METER = 2.90888208665e-09;

	public static final double DEG_SCALE = 0.053990398;

	// stability parameters (see update function)
	private static final double MIN_VARIANCE = 1e-06;

	private static final double MIN_DT = 0.001;

	private static double positionNoise = 0.01;

	private static double velocityNoise = 0.3;

	private static double accelNoise = 0.1;

	private static double sampleNoise = 0.1;

	private static double decay = 0.99;

	/**
	 * Defaults match configure with a rate of 0.02: decay 1 - 0.5 * 0.02 = 0.99 and inverseDecay 1
	 * / 0.98 = 1.020408.
	 */
	private static double inverseDecay = 1.020408;

	/**
	 * Disables heading when the estimated pace per interval is below this ratio.
	 */
	public static double minSpeedRatio = 0.75;

	// saved timestamp for predictor
	private long lastTimestamp;

	// last tracked position
	private double position;

	// last tracked velocity
	private double velocity;

	// estimate from the last update
	private double estimate;

	// most recent interval length in seconds
	private double dt;

	// variance of position estimate
	private double varPos;

	// covariance of position with velocity
	private double covPosVel;

	// variance of velocity
	private double varVel;

	// set when the last update produced an estimate
	private boolean valid = false;

	/**
	 * Updates filter parameters from a pipe delimited list of values: position noise, velocity noise, acceleration
	 * noise, sample noise, decay rate and minimum speed ratio.
	 *
	 * @param s
	 */
	static public void configure(String s) {
		// Needs six '|'-terminated values. With fewer, the exception is logged after the earlier
		// fields are already assigned. These statics affect every filter instance.
		try {
			double[] params = parseParams(s);

			positionNoise = params[0];
			velocityNoise = params[1];

			accelNoise = params[2];
			sampleNoise = params[3];

			decay = 1 - .5 * params[4];
			inverseDecay = 1 / (1 - params[4]);

			minSpeedRatio = params[5];
		} catch (Exception ex) {
			DebugLog.print("KH::SGS ex" + ex);
		}
	}

	/**
	 * Gets the filtered position.
	 *
	 * @return last position tracked
	 */
	public final double getPosition() {
		return position;
	}

	/**
	 * Gets the filtered velocity.
	 *
	 * @return last velocity tracked
	 */
	public final double getVelocity() {
		return velocity;
	}

	/**
	 * @return true if the last update was able to estimate position and
	 *         velocity. This returns false if the last update
	 *         reset the covariance.
	 */
	public final boolean isValid() {
		return valid;
	}

	/**
	 * Gets the estimate from the last update.
	 *
	 * @return predicted change plus correction from the last update
	 */
	public final double getEstimate() {
		return estimate;
	}

	/**
	 * Gets the elapsed time of the most recent update.
	 *
	 * @return interval of the last update in milliseconds
	 */
	public final int getIntervalMs() {
		// Truncates, e.g. dt 0.0015 gives 1.
		return (int) (1000 * dt);
	}

	/**
	 * Clears measurement dependent track variables.
	 *
	 * @param time
	 *            of the reset
	 * @param y
	 *            position measurement
	 * @param yDot
	 *            velocity measurement
	 * @param hasYDot
	 *            true to reset the filter with the given velocity, false to
	 *            clear the velocity
	 */
	public final void reset(long time, double y, double yDot, boolean hasYDot) {
		// valid and estimate keep their values from before the reset.
		position = y;
		lastTimestamp = time;
		// set covariance to measurement noise
		varPos = positionNoise;

		// set off diagonals to zero
		covPosVel = 0;

		if (hasYDot) {
			varVel = velocityNoise;
			velocity = yDot;
		} else {
			varVel = 0;
			velocity = 0;
		}
	}

	/**
	 * Update state from position and velocity measurement.
	 *
	 * @param timestamp
	 *            of measurement
	 * @param y
	 *            position measurement
	 * @param scale
	 *            distance per unit of position
	 * @param yDot
	 *            velocity measurement
	 * @param hasYDot
	 *            true if the given velocity measurement is valid, otherwise
	 *            just update the state with position measurement
	 * @param dynamicNoise
	 *            not used
	 */
	public final void update(long timestamp, double y, double scale, double yDot, boolean hasYDot, int dynamicNoise) {
		double yDotVariance;
		if (hasYDot) {
			yDotVariance = velocityNoise;
		} else {
			// missing velocity gets no weight
			yDotVariance = 0;
			yDot = 0;
		}

		// calculate elapsed time
		dt = (timestamp - lastTimestamp) * 1e-3;

		// Cleared first, so a reset below leaves the filter invalid for this update.
		valid = false;
		// The predicted move uses velocity before decay. Velocity then shrinks by 1 / inverseDecay
		// once per update, whatever dt is.
		double yPredicted = decay * dt * velocity;
		velocity /= inverseDecay;

		// propagate covariance
		varVel = inverseDecay * inverseDecay *
				(varVel + (covPosVel * (-2 * decay) + decay * decay * varPos * dt) * dt);
		// varVel above must read covPosVel before it is overwritten here.
		covPosVel = inverseDecay * (covPosVel - decay * varPos * dt);

		double determinant = varPos * varVel - covPosVel * covPosVel;

		double accelFactor = accelNoise * dt * dt;
		double updateFactor = sampleNoise * dt;

		// Joint process-noise factor over dt. A zero value would divide by zero, so the covariance
		// then stays as propagated.
		double scaler = 1 + updateFactor * varVel +
				accelFactor * varPos + accelFactor * updateFactor * determinant;

		// protect against divide by zero
		if (scaler == 0) {
			// leave covariance unchanged
		} else {
			varPos = (determinant * updateFactor + varPos) / scaler;
			covPosVel /= scaler;
			varVel = (determinant * accelFactor + varVel) / scaler;
		}

		varPos += positionNoise;
		varVel += yDotVariance;

		// Recomputed after adding measurement noise. A value failing the check reseeds from the
		// measurement, and one passing is at least MIN_VARIANCE, so the divisions below are by a
		// positive number.
		determinant = varPos * varVel - covPosVel * covPosVel;

		// protect against numerical instabilities
		if (determinant < varPos * varVel * MIN_DT || determinant < MIN_VARIANCE) {
			// reset instead of reporting bad state
			position = y;
			velocity = yDot;
			lastTimestamp = timestamp;

			// set covariance to measurement noise
			varPos = positionNoise;

			// set off diagonals to zero
			covPosVel = 0;

			varVel = yDotVariance;
		} else {
			// Residual in distance: position difference times scale, minus the predicted move.
			double yResidual = (y - position) * scale - yPredicted;

			// innovation with filter prediction accounted for
			yDot -= velocity;

			// prepare right hand side
			double plsFactor = positionNoise * yResidual;
			double vrrFactor = yDotVariance * yDot;

			// Solves the 2x2 system with the inverse covariance, using the determinant checked
			// above.
			double gotDot = (varVel * plsFactor - covPosVel * vrrFactor) / determinant;

			double gotYInt = (-covPosVel * plsFactor + varPos * vrrFactor) / determinant;

			estimate = yPredicted + gotDot;

			valid = true;

			// estimate is a distance, and dividing by scale returns it to position units.
			position += estimate / scale;
			velocity += gotYInt;

			// use this time next time
			lastTimestamp = timestamp;
		}
	}

	/**
	 * Extracts numbers from a pipe delimited string. Each value must be followed by a '|'.
	 *
	 * @param params pipe '|' delimited list
	 *
	 * @return array of doubles parsed from the string
	 */
	static private double[] parseParams(String params) {
		Vector v = new Vector();

		int start = 0;
		int pos;
		// indexOf > 0 stops at a '|' at index 0, and text after the last '|' is dropped, e.g.
		// "0.01|0.3|" gives two values and "1|2" gives one. A null string throws
		// NullPointerException, which configure catches.
		while ((pos = params.indexOf("|", start)) > 0) {
			v.addElement(params.substring(start, pos));
			start = pos + 1;
		}

		double[] p = new double[v.size()];
		for (int i = 0; i < p.length; i++) {
			p[i] = Double.parseDouble((String) v.elementAt(i));
		}
		return p;
	}
}
