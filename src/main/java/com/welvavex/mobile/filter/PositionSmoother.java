package com.welvavex.mobile.filter;

import com.welvavex.mobile.geo.Datum;
import com.welvavex.mobile.position.PositionFix;
import com.welvavex.mobile.util.MathUtil;

/**
 * Adjusts GPS fixes toward a smoothed track. A piecewise linear function of speed determines how quickly the smoothed
 * point should jump to the new fix. Low speeds keep the smoothed point near an extrapolation of the previous smoothed
 * point, while high speeds let the smoothed point follow the raw fix.
 */
public class PositionSmoother implements PointFilter {
	// last raw input
	private PositionFix lastLeft = null;

	// last smoothed output
	private PositionFix lastRight = null;

	/**
	 * NO_FIX passes through and leaves the stored state unchanged.
	 */
	public PositionFix apply(PositionFix input) {
		PositionFix output = input;
		if (input != PositionFix.NO_FIX) {
			double latitude = Math.toRadians(input.getLatitude());
			double longitude = Math.toRadians(input.getLongitude());

			// The first fix after construction or reset keeps its own coordinates and becomes both
			// references.
			if (lastLeft == null) {
				latitude = Math.toDegrees(latitude);
				longitude = Math.toDegrees(longitude);
			} else {
				double lastLatitude = Math.toRadians(lastLeft.getLatitude());
				double lastLongitude = Math.toRadians(lastLeft.getLongitude());

				// factor determines reaction to speed
				double speed = input.getSpeed();
				double factor;
				// factor weights the projected point and 1 - factor the raw offset. Speed 0 gives
				// 0.95, 15 gives 0.305 on this branch and 0.30 on the next, and 40 gives 0.1.
				if (speed > 40) {
					// constant interpolation for high speed
					factor = 0.1;
				} else if (speed > 15) {
					// linear fit through 15 at 0.3 and 40 at 0.1
					factor = 0.42 - 0.008 * speed;
				} else {
					// linear fit starting at .95 for zero speed
					factor = 0.95 - 0.043 * speed;
				}

				// dt is the time elapsed between current and last sample
				double dt = (input.getCurrentProvider() - lastLeft.getCurrentProvider()) / 1000.0;

				// standard surface calculations
				Datum WGS84 = Datum.WGS84;
				// Prime vertical (N) and meridian (M) radii turn radian offsets into meters: N = a
				// / sqrt(1 - e² sin² lat), M = (1 - e²) N / (1 - e² sin² lat).
				double radiusOfPrimeVertical = WGS84.getSemiMajorAxis()
						/ Math.sqrt(1.0 - WGS84.getEccentricitySquared() * Math.sin(latitude) * Math.sin(latitude));

				double radiusOfMeridian = (1.0 - WGS84.getEccentricitySquared()) * radiusOfPrimeVertical
						/ (1.0 - WGS84.getEccentricitySquared() * Math.sin(latitude) * Math.sin(latitude));
				// bearing, which is used to project history
				double theta = MathUtil.angleOf((longitude - lastLongitude) * radiusOfPrimeVertical
						* Math.cos(latitude), (latitude - lastLatitude) * radiusOfMeridian);

				// project historical point to current location and time
				double projectedLatitude = speed * dt * Math.cos(theta);
				// Both projections are distances, speed times dt seconds, with cos(theta) north
				// and sin(theta) east. They become radians below through M and N.
				double projectedLongitude = speed * dt * Math.sin(theta);

				// calculate weighted sum of projection and most recent fix
				double smoothedLatitude = Math.toRadians(lastRight.getLatitude());
				double smoothedLongitude = Math.toRadians(lastRight.getLongitude());
				// Result = smoothed + (1 - factor)(raw - smoothed) + factor * projected / radius,
				// so the projection starts from the last smoothed point, not the raw fix.
				latitude = Math.toDegrees((latitude - smoothedLatitude) * (1 - factor) + (factor * projectedLatitude
						/ radiusOfMeridian + smoothedLatitude));

				longitude = Math.toDegrees((1 - factor) * (longitude - smoothedLongitude) + (factor
						* projectedLongitude / radiusOfPrimeVertical / Math.cos(smoothedLatitude) + smoothedLongitude));
			}
			// lastLeft and lastRight are only set together here, so lastRight is always set when
			// the smoothing branch reads it.
			lastLeft = input;
			lastRight = output = PositionFix.create(latitude, longitude, input.getAltitude(), input
					.getLatLonAccuracy(), input.stop(), input.getRecentFix(), input.getSatelliteCount(), input
					.getSpeed(), input.getCourse(), input.getCurrentProvider(), input.getQuality(), true, input
					.getLastValidFix(), input.getState(), input.getTime(), true, input.getSystemTime());
		}
		return output;
	}

	public void reset() {
		lastLeft = null;
	}
}
