/*
 * Caches one filter row's name label and checkbox as the row's tag, so recycled rows and row
 * clicks skip findViewById.
 */
package com.welvavex.agmantra.history.filter;

import android.widget.CheckBox;
import android.widget.TextView;

public class FilterViewHolder {
	private CheckBox checkBox;
	private TextView nameView;

	public FilterViewHolder(TextView tv, CheckBox cb) {
		this.checkBox = cb;
		this.nameView = tv;

	}

	public CheckBox getCheckBox() {
		return checkBox;
	}

	public TextView getNameView() {
		return nameView;
	}
}
