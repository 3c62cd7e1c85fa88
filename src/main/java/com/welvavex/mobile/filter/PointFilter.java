/*
 * Filter contract: apply maps one fix to an output; reset clears state.
 */
package com.welvavex.mobile.filter;

import com.welvavex.mobile.position.PositionFix;

public interface PointFilter {
	public PositionFix apply(PositionFix p);

	public void reset();
}
