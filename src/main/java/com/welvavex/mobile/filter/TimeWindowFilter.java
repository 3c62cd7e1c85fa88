package com.welvavex.mobile.filter;

import com.welvavex.mobile.geo.GeodeticUtil;
import com.welvavex.mobile.position.PositionFix;
import java.util.Vector;

/**
 * The filter keeps a history of position fixes and computes the speed from
 * the most recent fix whose age lies within the acceptable time window. Once
 * such a fix is found, all the fixes prior to it are deleted.
 */
public class TimeWindowFilter implements PointFilter {
	private static int maxHistory = 50;
	private long minIntervalMs = 5000;
	private long maxIntervalMs = 7000;
	private int warmupCount = 3;
	private boolean useAlternateTime = false;
	private boolean alwaysFilter;
	private Vector history;

	public TimeWindowFilter(boolean alwaysFilter) {
		this.alwaysFilter = alwaysFilter;
		reset();
	}

	public PositionFix apply(PositionFix p) {
		boolean isFiltered = false;
		/*
		 * The time window is skipped for moving fixes with a positive speed
		 * unless every fix has to be filtered.
		 */
		if (p.getLastMovingFix() && !(p.getSpeed() <= 0) && !alwaysFilter) {
			// Moving fixes with a positive speed keep their reported speed, but are still stored
			// in history below.
			isFiltered = false;
		} else {
			PositionFix farthest = null; // fix in history within the
			// acceptable time window.
			long interval = 0;
			long dt = 0;
			// Check each fix from the most recent to the oldest to find the
			// one whose time gap lies within the window.
			for (int i = history.size() - 1; i >= 0; i--) {
				PositionFix f = (PositionFix) history.elementAt(i);
				// Either time value is compared with the millisecond window bounds.
				if (!useAlternateTime) {
					interval = p.getCurrentProvider() - f.getCurrentProvider();
				} else {
					interval = p.getSystemTime() - f.getSystemTime();
				}
				if (interval >= minIntervalMs && interval <= maxIntervalMs) {
					farthest = f;
					dt = interval;
					break;
				}
				// if the time interval is larger than max time window setting,
				// stop searching.
				else if (interval > maxIntervalMs) {
					isFiltered = true;
					break;
				}
			}
			// if we found a valid position fix in the history,
			// update the speed value and
			// remove all positions before this fix from history.
			// if not, filter the fix unless the history was already too old.
			if (farthest != null) {
				// remove fixes older than the farthest fix in the history
				if (!history.isEmpty()) {
					Object element = history.elementAt(0);
					while (element != farthest) {
						history.removeElement(element);
						element = history.elementAt(0);
					}
				}

				// calculate speed from distance and elapsed hours
				double speed = 0;
				if (dt != 0) {
					// Kilometers over hours gives km/h, e.g. 50 m in 6000 ms is 0.05 / 0.001667 =
					// 30.
					speed = (GeodeticUtil.getRangeMeters(farthest, p)) / 1000.0 / (dt / 3.6E06);
					if (speed < 0) {
						speed = 0;
					}
				}
				p.setSpeed(speed);
			} else // no valid fix found; filter unless the history was too old
			{
				// Flips the flag. A fix is filtered when nothing lay in the window, including an
				// empty history, and passes when the search stopped on a stale entry.
				if (isFiltered == false) {
					isFiltered = true;
				} else {
					isFiltered = false;
				}
			}
		}
		// The first warmupCount fixes are never stored, and reset does not restore this count.
		if (warmupCount != 0) {
			warmupCount--;
		} else {
			while (history.size() >= maxHistory) {
				history.removeElementAt((0));
			}
			history.addElement(p);
		}
		// p may have had its speed overwritten in place above.
		return isFiltered ? PositionFix.FILTERED : p;
	}

	public void reset() {
		history = new Vector();
	}
}
