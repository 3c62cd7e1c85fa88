package com.welvavex.agmantra.history.filter;

/**
 * One row of the filter list: the label shown, the value saved (a category id, or "0" for All),
 * and whether it can be toggled.
 */
public class FilterItem {
	private String label = "";
	private boolean checked = false;
	private int position = 0;
	private String value = null;
	private boolean locked = false;
	private boolean clickable = false;

	public FilterItem(String lab, boolean chk, int pos, String valArg,
			boolean lockedArg, boolean clkableArg) {
		this.label = lab;
		this.checked = chk;
		this.position = pos;
		this.value = valArg;
		this.locked = lockedArg;
		this.clickable = clkableArg;
	}

	// constructor without a filter value
	public FilterItem(String lab, boolean chk, int pos, boolean lockedArg,
			boolean clkableArg) {
		this.label = lab;
		this.checked = chk;
		this.position = pos;
		this.locked = lockedArg;
		this.clickable = clkableArg;
	}

	/**
	 * Get the displayable label
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Get current checked
	 */
	public boolean isChecked() {
		return checked;
	}

	/**
	 * Set current checked
	 */
	public void setChecked(boolean checkedArg) {
		this.checked = checkedArg;
	}

	/**
	 * Label is default string
	 */
	@Override
	public String toString() {
		return label;
	}

	/**
	 * Get the position of the item in the list
	 */
	public int getPosition() {
		return position;
	}

	public String getValue() {
		return this.value;

	}

	public void toggle() {
		this.checked = (!this.checked);
	}

	public boolean isLocked() {
		return this.locked;
	}

	public boolean isClickable() {
		return this.clickable;
	}
}
