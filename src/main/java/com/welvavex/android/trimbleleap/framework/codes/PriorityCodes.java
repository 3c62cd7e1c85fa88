/*
 * Defines three long event priority codes, 0 through 2.
 */
package com.welvavex.android.trimbleleap.framework.codes;

/**
 * event priority codes
 */
public class PriorityCodes {
	public static final long PRIORITY_0 = 0,
		PRIORITY_1 = 1,
		PRIORITY_2 = 2;
}
