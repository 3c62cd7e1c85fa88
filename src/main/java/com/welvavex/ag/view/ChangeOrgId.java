/*
 * Settings row that starts ChangeOrgDialog, with extra "Menu_Selection" set to 102, when tapped
 * while enabled and after an activity has been set.
 */
package com.welvavex.ag.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.welvavex.ag.settings.SettingsActivity;
import com.welvavex.mobile.android.dialog.ChangeOrgDialog;

/**
 * Settings row that opens the organization list (ChangeOrgDialog) while enabled.
 */
public class ChangeOrgId extends TextView implements View.OnClickListener {

	/**
	 * Stays null until setActivity is called, and taps do nothing while it is null.
	 */
	private SettingsActivity activity = null;

	public ChangeOrgId(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	/**
	 * Delegates to setEnabled; onClick checks isEnabled, so a disabled row ignores taps.
	 */
	public void setIsEnabled(boolean enabled) {
		setEnabled(enabled);
	}

	public void setActivity(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity != null && isEnabled()) {
			activity.startActivity(new Intent(activity, ChangeOrgDialog.class).putExtra("Menu_Selection", 102));
		}
	}
}
