/*
 * Settings row that, once given a SettingsActivity, asks it to start the class from
 * getServerSwitchClass for result REQUEST_NINE. The chosen server therefore comes back through
 * that activity's onActivityResult.
 */
package com.welvavex.ag.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.welvavex.ag.settings.ServerSwitchActivity;
import com.welvavex.ag.settings.SettingsActivity;

/**
 * Settings row of the server in use. A tap opens the server switch screen for result
 * SettingsActivity.REQUEST_NINE.
 */
public class ChangeServer extends TextView implements View.OnClickListener {

	/**
	 * Stays null until setActivity is called, and taps are ignored while it is null.
	 */
	protected SettingsActivity activity = null;

	public ChangeServer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setActivity(SettingsActivity activity) {
		this.activity = activity;
	}

	/**
	 * Subclasses override this to open a different switch screen; the default is
	 * ServerSwitchActivity.
	 */
	protected Class<?> getServerSwitchClass() {
		return ServerSwitchActivity.class;
	}

	@Override
	public void onClick(View v) {
		if (activity != null) {
			activity.startActivityForResult(new Intent(activity, getServerSwitchClass()), SettingsActivity.REQUEST_NINE);
		}
	}
}
