package com.welvavex.android.trimbleleap.framework.codes;

/**
 * model view and model progress state codes
 */
public class StateCodes {
	/**
	 * State codes are plain longs running from 0 to 12 with no gaps.
	 */
	public static final long STATE_0 = 0,
		STATE_1 = 1,
		STATE_2 = 2,
		STATE_3 = 3,
		STATE_4 = 4,
		STATE_5 = 5,
		STATE_6 = 6,
		STATE_7 = 7,
		STATE_8 = 8,
		STATE_9 = 9,
		STATE_10 = 10,
		STATE_11 = 11,
		STATE_12 = 12;
}
