package com.welvavex.android.trimbleleap.framework.codes;

/**
 * model life - mode codes
 */
public class ModeCodes {
	/**
	 * Mode codes are plain long values, and only 0 and 1 are defined.
	 */
	public static final long MODE_0 = 0;
	public static final long MODE_1 = 1;
}
