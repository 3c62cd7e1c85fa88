/*
 * Holds a selectable option's kind, label and enabled flag; new options start disabled with no
 * label.
 */
package com.welvavex.mobile.android.templates.algo;

public class SelectionOption {
	public static final int KIND_FIRST = 0;
	public static final int KIND_SECOND = 1;
	public static final int KIND_THIRD = 2;

	public int type;
	public boolean enabled;
	public String label;

	SelectionOption(int kind) {
		type = kind;
		enabled = false;
	}
}
