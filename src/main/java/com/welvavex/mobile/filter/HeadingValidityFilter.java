package com.welvavex.mobile.filter;

import com.welvavex.mobile.position.PositionFix;

/**
 * A specialized TrackHistoryFilter that handles the case when invalid headings are present in the data stream.
 */
public class HeadingValidityFilter extends TrackHistoryFilter {
	/**
	 * Checks for invalid heading values. If the heading is invalid, then set the position to NO_FIX. If the heading
	 * equals zero, then assume it is missing and calculate it using the position history. If the heading is non - zero
	 * and valid, then handle it by just passing it on.
	 * 
	 * @param p
	 *            the input and output position fix.
	 * @return a valid PositionFix or NO_FIX if heading is invalid.
	 */
	public PositionFix apply(PositionFix p) {
		// A course of 0 counts as missing, so a true north course is also recomputed. Only such
		// fixes reach the history, and others pass through unchanged.
		int heading = p.getCourse();
		// 360 itself is rejected.
		if (heading < 0 || heading >= 360) {
			// If we have an invalid course reading, set the position to NO_FIX
			return PositionFix.NO_FIX;
		} else if (heading == 0) {
			// A heading of zero just means that we haven't set it. Calculate it
			// using the position history.
			return super.apply(p);
		}
		return p;
	}
}
