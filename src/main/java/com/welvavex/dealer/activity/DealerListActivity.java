/*
 * Hosts a DealerListFragment centered on the integer lat and long extras, both 0 when absent, and
 * refreshes it when the dealer update broadcast calls onUpdate.
 */
package com.welvavex.dealer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.welvavex.dealer.DealerCallback;
import com.welvavex.dealer.R;
import com.welvavex.dealer.fragment.DealerListFragment;

public class DealerListActivity extends DealerBaseActivity implements DealerCallback {
    private static final String LOG_TAG = DealerListActivity.class.getSimpleName();
	private transient DealerListFragment listFragment = null;
	private transient boolean ready = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_dealerpage);
		// Called after super.onCreate and before the first onResume, so the base class registers
		// the update receiver for this screen.
		setUpdatesRegistered(true);
		Intent intent = getIntent();
		int centerLatInE6 = intent.getIntExtra("lat", 0);
		int centerLonInE6 = intent.getIntExtra("long", 0);
		
		FrameLayout fl = null;
		ready = ((fl != null) && (fl.getVisibility() == View.VISIBLE));
		listFragment = DealerListFragment.newInstance(centerLatInE6, centerLonInE6);
		getSupportFragmentManager()
		.beginTransaction()
		.add(R.id.dealerListframe, listFragment)
		.commit();
	}
	
	public boolean checkGpsPrompt() {
		return ready;
	}
	
	/**
	 * update list UI
	 */
	@Override
	public void onUpdate() {
		Log.i(LOG_TAG, "onUpdateUI");	
		// Delegates the refresh to the fragment's search input handler.
		listFragment.onSearchInputChanged();
	}
	
}
