package com.welvavex.ag.settings;

import android.os.Bundle;
import android.view.View;

import com.welvavex.ag.AgBaseActivity;
import com.welvavex.agcore.R;

/**
 * Server choice: production, test, dev, release or another server, and cancel (buttons call
 * onClick). Subclasses store the choice; applySelection() runs when the screen pauses.
 */
public class ServerSwitchActivity extends AgBaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_switch);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		applySelection();
	}

	protected void applySelection() {
	}

	@Override
	protected int getRootViewId() {
		return R.id.rootview;
	}
}
