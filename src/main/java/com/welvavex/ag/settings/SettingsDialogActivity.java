/*
 * Shows a list of string options passed in the intent, highlights the current index and returns
 * the tapped position to the caller. The caller supplies EXTRA_INDEX, EXTRA_DATA and EXTRA_TITLE.
 * The result comes back under EXTRA_INDEX with RESULT_OK, and pressing back returns no selection.
 * Without any extras, no layout is set at all.
 */
package com.welvavex.ag.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.ag.AgBaseActivity;
import com.welvavex.agcore.R;

public class SettingsDialogActivity extends AgBaseActivity {
	
	/**
	 * These keys are shared with SettingsActivity, and EXTRA_INDEX carries the index both into
	 * this screen and back out of it.
	 */
	public static final String EXTRA_INDEX = "index";
	public static final String EXTRA_DATA = "data";
	public static final String EXTRA_TITLE = "setting_title";

	
	protected ArrayAdapter<String> listAdapter = null;
	protected ListView listView = null;
	protected int selectedIndex = 0;
	protected TextView titleView = null;
	    
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// create first
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			
			// get the extras
			this.selectedIndex = extras.getInt(EXTRA_INDEX);
			// The labels are shown in the order given, so a list position is an index into the
			// caller's array.
			String[] data = extras.getStringArray(EXTRA_DATA);
			String nominalTitle = extras.getString(EXTRA_TITLE);
	        
			// create the list adapter
			this.listAdapter = new ArrayAdapter<String>(this, R.layout.settingslvelem, data);
			
			// setup the content		
			setContentView(this.getLayoutId());
                  
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			// The toolbar is optional because a subclass may supply a different layout through
			// getLayoutId.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				toolbar.setPadding(
					0, 
					0, 
					0, 
					0);
				this.getSupportActionBar().setDisplayShowTitleEnabled(false);
				this.titleView = ((TextView) findViewById(R.id.toolbar_title));
				this.titleView.setText(nominalTitle);
			}
	        
			this.listView = (ListView) findViewById(R.id.listView);
			this.listView.setAdapter(this.listAdapter);			
			// make sure the current selection is highlighted
			this.listView.setItemChecked(selectedIndex, true);
			
			// setup the list
			this.setupList();
		}
    // Runs whether or not extras were present.
    this.setExitOnBack(false);
	}
	
	protected int getLayoutId() {
		return R.layout.activity_unit_system;
	}
	
	protected void setupList() {
		// A disabled list gets no click listener and a grey background, so it cannot return a
		// selection; only pressing back leaves the screen.
		if(this.isListEnabled()) {
			this.listView.setOnItemClickListener(new ItemClickListener());
			this.listView.setEnabled(true);
			this.listView.setBackgroundResource(android.R.color.white);
		} else {
			this.listView.setEnabled(false);
			this.listView.setBackgroundResource(R.color.grey_light);
		}
	}
	
	protected boolean isListEnabled() {
		return true;
	}
	
	protected void finishWithSelection() {
		// create the result
		Intent resultIntent = new Intent(this, SettingsActivity.class);
		resultIntent.putExtra(EXTRA_INDEX, selectedIndex);
		
		// set the activity result
		setResult(RESULT_OK, resultIntent);
		
		// tear-down
		finish();
	}
	
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id)
		{
			// just set the selected index
			selectedIndex = position;
			finishWithSelection();
		}
	}
	
	@Override
	protected int getRootViewId() {		
		return R.id.rootview;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
