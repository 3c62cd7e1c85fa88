/*
 * Defines three long model result codes, 0 through 2.
 */
package com.welvavex.android.trimbleleap.framework.codes;

/**
 * model result codes
 */
public class ResultCodes {
	public static final long RESULT_0 = 0,
		RESULT_1 = 1,
		RESULT_2 = 2;
}
