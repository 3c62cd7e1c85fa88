package com.welvavex.mobile.filter;

import com.welvavex.mobile.position.PositionFix;

/**
 * Provides a no-fix for positions at exactly zero latitude and zero longitude,
 * and passes all other positions through.
 */
public class NullFilter implements PointFilter 
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PositionFix apply(PositionFix position)
	{
		double latitude = position.getLatitude();
		double longitude = position.getLongitude();
		// The comparison is exact: only a fix with both coordinates equal to 0.0 (or -0.0) is
		// replaced, and tiny non-zero values pass through.
		if (latitude == 0.0 && longitude == 0.0)
		{
			position = PositionFix.NO_FIX;
		}
		return position;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void reset()
	{
	}

}
