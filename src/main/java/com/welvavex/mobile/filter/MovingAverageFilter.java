package com.welvavex.mobile.filter;

import com.welvavex.mobile.position.PositionFix;
import java.util.Vector;

/**
 * Calculates a moving average speed with flexible time weightings using a PositionFix sequence.
 * 
 * The filter allows any number of points to determine the weighted average; the result is divided by the sum of the
 * weights.
 */
public class MovingAverageFilter implements PointFilter {
	private Vector window;

	private double[] weights;

	/**
	 * Constructs an adjustable moving average filter that sums the past speeds.
	 * 
	 * @param weights
	 *            - an array of weights that determine the impact of each sample. The number of weights determines the
	 *            window size.
	 */
	public MovingAverageFilter(double[] weights) {
		// The array is kept by reference, so later changes to it alter the weighting.
		this.weights = weights;
		reset();
	}

	/**
	 * Computes a new average speed using the speeds in the sample history.
	 * 
	 * @param input
	 *            a PositionFix from GPS.
	 * @return a PositionFix copied from input but with a smoothed speed.
	 */
	public PositionFix apply(PositionFix input) {
		// add the current fix
		window.addElement(input);
		// remove old points from the window
		while (window.size() > weights.length)
			window.removeElementAt(0);

		double speed = 0;
		double total = 0;

		// Verifies that we have a complete window, then uses the weights to
		// compute a speed estimate
		if (window.size() >= weights.length) {

			// weights[0] applies to the newest fix, e.g. weights 0.5, 0.3, 0.2 on speeds 10, 20,
			// 30 from newest give (5 + 6 + 6) / 1.0 = 17.
			for (int i = 0; i < weights.length; i++) {
				int index = (window.size() - 1) - i;
				PositionFix element = (PositionFix) window.elementAt(index);

				speed += weights[i] * element.getSpeed();
				total += weights[i];
			}
		}
		// Dividing by total normalizes, so weights need not sum to 1.
		if (total > 0) speed /= total;

		// output is a copy of input with new speed
		PositionFix ave = PositionFix.create(input.getLatitude(), input.getLongitude(), input.getAltitude(), input
				.getLatLonAccuracy(), input.stop(), input.getRecentFix(), input.getSatelliteCount(), speed,
				input.getCourse(), input.getCurrentProvider(), input.getQuality(), true, input.getLastValidFix(),
				input.getState(), input.getTime(), true, input.getSystemTime());
		return ave;
	}

	public void reset() {
		window = new Vector();
	}
}
