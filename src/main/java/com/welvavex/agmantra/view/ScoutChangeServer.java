package com.welvavex.agmantra.view;

import android.content.Context;
import android.util.AttributeSet;

import com.welvavex.ag.settings.SettingsActivity;
import com.welvavex.ag.view.ChangeServer;
import com.welvavex.agmantra.ScoutServerSwitchActivity;
import com.welvavex.agmantra.api.Session;

/**
 * The server row of Scout's settings: shows Session's server URL and opens ScoutServerSwitchActivity.
 */
public class ScoutChangeServer extends ChangeServer {

	public ScoutChangeServer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setActivity(SettingsActivity activity) {
		super.setActivity(activity);
		refresh();
	}

	public void refresh() {
		setText(Session.getInstance(getContext()).getServerUrl());
	}

	@Override
	protected Class<?> getServerSwitchClass() {
		return ScoutServerSwitchActivity.class;
	}
}
