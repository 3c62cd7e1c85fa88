package com.welvavex.mobile.android.dialog;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.agmantra.BackgroundTaskRunner;
import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.ScoutBaseActivity;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Organization;
import com.welvavex.agmantra.entity.User;
import com.welvavex.agmantra.fragment.ScoutHomeMenuFragment;
import com.welvavex.agmantra.login.LoginResultHandler;
import com.welvavex.agmantra.view.OrgListAdapter;
import com.welvavex.mobile.android.ScoutApplication;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.util.DateFormatter;

import java.util.List;

/**
 * Lists the organizations. Picking one other than the selected organization starts an organization
 * change, and a successful change opens the farm map for it.
 */
public class ChangeOrgDialog extends ScoutBaseActivity {

	/** adapter holding organization list */
	private OrgListAdapter orgAdapter = null;

	/** List View of organization list */
	private ListView orgList = null;

	/** organization list from cache */
	private List<Organization> organizations = null;

	private transient Session dataManager = null;

	/** organization change listener */
	private transient LoginResultHandler orgChangeListener = null;

	/** Current activity context **/
	private WelvavexBaseActivity host = null;

	/** Flag to identify that the ChangeOrgDailog Call from Main Page **/
	public transient boolean fromMainPage = false;

	/** Org List Task */
	public static final String ORG_LIST_TASK = "GetOrganizationList";

	/** Key for request selected organization **/
	public static final String KEY_SELECTED_ORG_ID = "selected_org_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// displayMode is assigned before super.onCreate, so the base class setup already sees
			// it.
			displayMode = extras.getInt("Menu_Selection");
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_org);

		dataManager = Session.getInstance(getApplicationContext());

		// get the organization list from cache
		organizations = ((ScoutApplication) getApplicationContext())
				.getEntries();

		// set up the wheels
		setupWheels();
		setBackNavigationEnabled(true);

	}

	/**
	 * Call to set up the organization list OrgList can be fetched from the
	 * server or from the cache depends on the avilabity of the list
	 */
	private void setupWheels() {

		// With no cached list, a fetch starts, but hideTimeWheels still runs at once with a null
		// list. When the fetch ends it calls setupWheels again, which rebuilds the adapter and
		// listeners.
		if (organizations == null) {
			fetchOrganizations(this);
		}
		hideTimeWheels();
	}

	@Override
	public String getScreenName() {
		return getString(R.string.ScoutScreen_CropSeason);
	}

	/**
	 * set up wheel when organizations are available
	 */
	private void hideTimeWheels() {

		orgAdapter = new OrgListAdapter(organizations, this);
		// Falls back to the first row when there is no selection or no match. If the same id
		// appears twice, the last match wins because the loop does not stop early.
		int selectedOrgIdx = 0;
		final String selectedProjectId = dataManager.getOrgId();

		if (selectedProjectId != null && organizations != null
				&& organizations.size() != 0) {
			// find the selected organization's index
			for (int idx = 0; idx < organizations.size(); idx++) {
				String orgId = organizations.get(idx).getId();
				// Every organization must have a non-null id, or this comparison throws.
				if (orgId.equals(selectedProjectId)) {
					selectedOrgIdx = idx;
				}
			}
		}
		setToolbarFrozen(true);
		// host is used later by onDelayElapsed to build the farm map intent.
		host = this;
		orgChangeListener = new LoginResultHandler(this);
		// check the requested from Orgchange dilaog
		fromMainPage = getIntent().getBooleanExtra("from_main_page", false);

		// Toolbar 
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		// Setting Toolbar Title
		TextView textview = (TextView) toolbar.findViewById(R.id.toolbar_title);
		textview.setText(com.welvavex.agcore.R.string.Change_Org_Title);
		// Set the Menu Icon
		Drawable drw = createActionBarIcon(R.string.f_menu_btn, (int)getResources().getDimension(com.welvavex.dealer.R.dimen.action_bar_action_item_text_size));
		toolbar.setNavigationIcon(drw);

		orgList = (ListView) findViewById(R.id.listView);

		// set adapter and event listeners for viewing organization list
		orgList.setAdapter(orgAdapter);
		orgList.setChoiceMode(ListView.CHOICE_MODE_SINGLE); // Allow single
															// selection
		orgList.setItemChecked(selectedOrgIdx, true);
		orgList.setSelection(selectedOrgIdx);
		orgList.smoothScrollToPosition(selectedOrgIdx);
		// Needs the qualified this because OrgItemClickListener is an inner class that uses this
		// activity's fields.
		orgList.setOnItemClickListener(this.new OrgItemClickListener());

	}

	/**
	 * Controller for launching progress dialog and kicks off background task to
	 * fetch organizations from the server
	 * 
	 * @param progressDialogHost activity showing the progress dialog
	 */
	public void fetchOrganizations(final WelvavexBaseActivity progressDialogHost) {
		// Tasks are keyed by ORG_LIST_TASK. A call made while a fetch is running does nothing, and
		// no second progress dialog is shown.
		if (!DateFormatter.isThreadRunning(ORG_LIST_TASK)) {
			progressDialogHost
					.showProgressDialogRes(com.welvavex.agcore.R.string.Loading);
			BackgroundTaskRunner.getInstance().runInBackground(ORG_LIST_TASK,
					new BackgroundTaskRunner.TaskCallback() {
						@Override
						public void onPrepare() {
						}

						@Override
						public int onExecute() {
							Session session = Session
									.getInstance(getApplicationContext());
							User user = session.getUser();
							// Both the field and the application cache are updated, so reopening
							// this screen skips the fetch.
							organizations = AgDatabase
									.getInstance(getApplicationContext()).getOrganizations(user,
											session.getTicket());
							((ScoutApplication) getApplicationContext())
									.setEntries(organizations);
							// The UI rebuild is posted to the main thread. Because organizations
							// is now set, setupWheels does not fetch again unless the result was
							// null.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dismissProgressDialog();
									setupWheels();
								}
							});
							return 0;
						}
					});
		}
	}

	private class OrgItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Organization org = (Organization) parent.getAdapter().getItem(
					position);
			String orgId = org.getId();
			Session session = Session.getInstance(getApplicationContext());
			String selProjectId = session.getOrgId();
			// Tapping the organization that is already selected does nothing. With no current
			// selection, any tap switches.
			if (selProjectId == null || !selProjectId.equals(orgId))
				switchOrganization(orgId);
		}

		private void switchOrganization(String orgId) {
			// The handler is registered before the change starts, so the change result reaches
			// this screen.
			dataManager.setResultHandler(orgChangeListener);
			dataManager.selectOrganization(ChangeOrgDialog.this, orgId);
		}
	}

	/**
	 * Set Up Navigation Drawer
	 */
	private void setupDrawer() {
		// Runs only once: it returns while a drawer fragment is already set, or when the layout
		// has no drawer.
		if (navigationFragment != null) {
			return;
		}
		DrawerLayout mDrawer = (DrawerLayout) findViewById(com.welvavex.dealer.R.id.drawer_layout);
		if (mDrawer == null) {
			return;
		}
		navigationFragment = (ScoutHomeMenuFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_navigation_drawer);
		// Set up the DrawerLayout.
		mDrawer.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		navigationFragment.setupDrawer(mDrawer, toolbar,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
	}

	/**
	 * handling state change for Menu
	 */

	@Override
	public void onMenuStateChanged() {
		if (navigationFragment != null) {
			navigationFragment.refreshMenu();
		}
		setupDrawer();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {
		case android.R.id.home:
			// When the drawer is disabled, the menu state is rebuilt instead and the event still
			// falls through to super.
			if (navigationFragment != null) {
				toggleDrawer();
				return true;
			} else {
				onMenuStateChanged();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return super.onOptionsItemSelected(item);

	}
	

	/**
	 * Set Up Navigation Drawer
	 */
	private void setupNavigationDrawer() {
		setupNavigationDrawer(R.id.fragment_navigation_drawer, R.drawable.drawer_shadow, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
	}

	/**
	 * Update UI on activity resume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setupNavigationDrawer();
	}

	@Override
	public void onUpdate() {
		navigationFragment.refreshMenu();
	}
	
	/**
	 * Takes the user to the farm map screen for the organization into focus.
	 */
	@Override
	public void onDelayElapsed(boolean authentication, long OFFSET_TIME) {
		if (authentication) {
			Intent intent = new Intent(host, FarmMapActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("org_id", OFFSET_TIME);
			intent.putExtra("Menu_Selection", 19);
			startActivity(intent);
			finish();
		}
	}

}
