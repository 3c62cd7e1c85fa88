/*
 * Defines long constants for model life event codes 0 through 18, plus a mask.
 */
package com.welvavex.android.trimbleleap.framework.codes;

/**
 * model life - event codes
 */
public class EventCodes {
	/**
	 * EVENT_MASK, 255, covers the low eight bits, which is enough for every code here.
	 */
	public static final long EVENT_0 = 0,
		EVENT_1 = 1,
		EVENT_2 = 2,
		EVENT_3 = 3,
		EVENT_4 = 4,
		EVENT_5 = 5,
		EVENT_6 = 6,
		EVENT_7 = 7,
		EVENT_8 = 8,
		EVENT_9 = 9,
		EVENT_10 = 10,
		EVENT_11 = 11,
		EVENT_12 = 12,
		EVENT_13 = 13,
		EVENT_14 = 14,
		EVENT_15 = 15,
		EVENT_16 = 16,
		EVENT_17 = 17,
		EVENT_18 = 18,
		EVENT_MASK = 255;
}
