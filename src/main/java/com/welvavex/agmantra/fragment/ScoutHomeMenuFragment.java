/*
 * Supplies the navigation drawer's data to HomeMenuFragment: the user email, display name, logo,
 * header title, menu items and sign-out action. Values are cached on ScoutApplication (selected
 * id, pending key, selected key, organization entries) and filled from Session and AgDatabase the
 * first time they are needed. The header org name and the organization list load through
 * BackgroundTaskRunner under fixed task keys, with a progress dialog shown on the host activity
 * and dismissed on the UI thread. The Change Org item appears only when more than one organization
 * is cached.
 */
package com.welvavex.agmantra.fragment;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.welvavex.ag.fragment.HomeMenuFragment;
import com.welvavex.ag.menu.MenuItem2;
import com.welvavex.ag.menu.MenuItemAdapter;
import com.welvavex.agmantra.BackgroundTaskRunner;
import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.MainPageActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.ScoutAboutActivity;
import com.welvavex.agmantra.ScoutDealerActivity;
import com.welvavex.agmantra.ScoutFeedbackActivity;
import com.welvavex.agmantra.ScoutMoreAppsActivity;
import com.welvavex.agmantra.ScoutSettingsActivity;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Organization;
import com.welvavex.agmantra.entity.User;
import com.welvavex.mobile.android.ScoutApplication;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.android.dialog.ChangeOrgDialog;
import com.welvavex.mobile.view.FontLoader;

import java.util.ArrayList;
import java.util.List;

public class ScoutHomeMenuFragment extends HomeMenuFragment implements
		DrawerLayout.DrawerListener {
	/**
	 * Task key shared by the header lookup and its isThreadRunning check, so only one header lookup
	 * runs at a time.
	 */
	private static final String SET_ORG_INFO_KEY = "SetOrgInfo";
	/**
	 * Menu ids for items that other code refers to. Settings, feedback and dealer use the literals
	 * 14, 15 and 10, and Change Org uses 102.
	 */
	public static final int MENU_ID_CHANGE_ORG = 101;
	public static final int MENU_ID_SIGN_OUT = 16;
	public static final int MENU_ID_MORE_APPS = 17;
	public static final int MENU_ID_ABOUT = 18;
	public static final int MENU_ID_HOME = 19;
	private transient String className = ScoutHomeMenuFragment.class
			.getSimpleName();

	public ScoutHomeMenuFragment() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept as WelvavexBaseActivity for the progress dialogs. Attaching to any other activity
		// type throws ClassCastException here.
		this.activity = (WelvavexBaseActivity) activity;
	}

	@Override
	protected String getUserEmail() {
		// A null or blank cached value is replaced by the Session email, which is cached even if
		// it is itself null.
		String userName = ((ScoutApplication) getActivity()
				.getApplicationContext()).getSelectedId();
		if (userName == null || userName.trim().length() == 0) {
			userName = Session.getInstance(getActivity().getApplicationContext())
					.getEmail();
			((ScoutApplication) getActivity().getApplicationContext())
					.setSelectedId(userName);
		}
		return userName;
	}

	@Override
	protected String getDisplayName() {
		// Only a null cached name triggers a Session lookup, and only a non-null result is cached.
		// An empty name is kept as it is.
		String name = ((ScoutApplication) getActivity()
				.getApplicationContext()).getPendingKey();
		if (name == null) {
			name = Session.getInstance(getActivity().getApplicationContext())
					.getDisplayName();
			if (name != null) {
				((ScoutApplication) getActivity().getApplicationContext())
						.setPendingKey(name);
			}
		}
		return name;
	}

	@Override
	public void setupDrawer(DrawerLayout drawerLayout, Toolbar root_view,
			int drawerOpen, int drawerClose) {
		super.setupDrawer(drawerLayout, root_view, drawerOpen, drawerClose);
		// Registered after the base setup. All four drawer callbacks below are empty.
		drawerLayout.setDrawerListener(this);
	}

	@Override
	protected Drawable getLogoDrawable() {
		// The getDrawable overload that takes a theme exists only from API 21, so older devices
		// use the one-argument form.
		if (Build.VERSION.SDK_INT < 21) {
			return getResources().getDrawable(
					R.drawable.logo_vertical);
		} else
			return getResources().getDrawable(
					R.drawable.logo_vertical, null);
	}

	@Override
	public void updateHeader() {
		// A cached org name is shown at once. Otherwise one background lookup runs, skipped if a
		// lookup under the same key is already running, and the progress dialog closes when it
		// finishes.
		if (isAdded()) {
			Activity activity = getActivity();
			if (activity != null) {
				final String name = ((ScoutApplication) activity
						.getApplicationContext()).getSelectedKey();
				if (name == null || name.trim().length() == 0) {
					if (!DateFormatter
							.isThreadRunning(SET_ORG_INFO_KEY)) {
						this.activity
								.showProgressDialogRes(R.string.Loading);
						BackgroundTaskRunner.getInstance()
								.runInBackground(SET_ORG_INFO_KEY,
										new BackgroundTaskRunner.TaskCallback() {

									@Override
									public void onPrepare() {
									}

									@Override
									public int onExecute() {
										// Runs on the background thread, because getDefaultTitle
										// reads the database and also caches a non-blank org name.
										final String name = getDefaultTitle();
										ScoutHomeMenuFragment.this.activity.runOnUiThread(new Runnable() {
											public void run() {
												// The fragment may be detached by the time the
												// lookup finishes, so the view is touched only
												// while it is still added.
												if (isAdded()) {
													showSsoId(name);
												}
												ScoutHomeMenuFragment.this.activity.dismissProgressDialog();
											}
										});
										return 0;
									}
								});
					}
				} else {
					showSsoId(name);
				}
			}
		}
	}

	private void showSsoId(String name) {
		((TextView) getView().findViewById(R.id.ssoid)).setText(name);

	}

	@Override
	protected void onMenuReady() {
		// Loads organizations only when nothing is cached. An empty list counts as loaded.
		List<Organization> entries = ((ScoutApplication) getActivity()
				.getApplicationContext()).getEntries();
		if (entries == null) {
			loadOrganizations();
		}
	}

	/**
	 * Change Org opens ChangeOrgDialog under id 102 with a Font Awesome icon.
	 */
	private MenuItem2 createChangeOrgItem() {
		Typeface iconFont = FontLoader.getTypeface(
				WelvavexBaseApplication.FONT_AWESOME_FILE, getActivity());
		MenuItem2 item = new MenuItem2(R.string.fa_org_change,
				getActivity().getString(R.string.Change_Org_Title),
				ChangeOrgDialog.class, 102, iconFont);
		return item;
	}

	@Override
	protected String getDefaultTitle() {
		// Returns null when detached, when there is no session, or when the selected org is not in
		// the database.
		// A blank org name falls back to No_Name and is not cached, so the next updateHeader looks
		// it up again.
		String title = null;
		Activity host = getActivity();
		if (host == null) {
			return null;
		}
		Session session = Session.getInstance(host
				.getApplicationContext());
		AgDatabase db = AgDatabase.getInstance(host
				.getApplicationContext());
		if (session != null) {
			String orgId = session.getOrgId();
			if (orgId != null) {
				Organization organization = db.getOrganization(orgId);
				if (organization != null) {
					title = organization.getName();
					if (title == null || title.trim().length() == 0) {
						title = host.getString(R.string.No_Name);
					} else {
						((ScoutApplication) host
								.getApplicationContext()).setSelectedKey(title);
					}
				}
			} else
				title = host.getString(R.string.No_Name);
		}
		return title;
	}

	@Override
	protected void onExtraLaunch() {
		// Signs out only when a session is signed in. logOutUser runs on the background thread,
		// and the progress dialog is dismissed only while the fragment is still attached.
		if (Session.getInstance(getActivity()).isSignedIn()) {
			((WelvavexBaseActivity) getActivity())
					.showProgressDialogRes(R.string.Processing);
			BackgroundTaskRunner.getInstance().runInBackground("signout",
					new BackgroundTaskRunner.TaskCallback() {

						@Override
						public void onPrepare() {
						}

						@Override
						public int onExecute() {
							ScoutSettingsActivity.logOutUser(activity, true);
							if (getActivity() != null && isAdded()) {
								activity.dismissProgressDialog();
							}
							return 0;
						}
					});
		}
	}

	@Override
	protected String getPrimaryExtra() {
		return Session.getInstance(getActivity()).getUserName();
	}

	@Override
	protected String getSecondaryExtra() {
		return activity.getString(R.string.app_name);
	}

	@Override
	protected MenuItemAdapter getAdapter() {
		// Order: Home, Settings, Feedback, More Apps, Locate Dealer, About, the optional Change
		// Org, then Log Out. That is at most eight entries, which matches the initial capacity.
		List<MenuItem2> menuItemList = new ArrayList<MenuItem2>(8);
		Typeface iconFont = FontLoader.getTypeface(
				WelvavexBaseApplication.FONT_AWESOME_FILE, getActivity());

		Typeface egMapsKey = FontLoader
				.getTypeface(
						WelvavexBaseApplication.FONT_ICONS_FILE,
						getActivity());
		menuItemList.add(new MenuItem2(R.string.f_home_icon,
				getActivity().getString(R.string.Home),
				FarmMapActivity.class, MENU_ID_HOME, egMapsKey));
		menuItemList.add(new MenuItem2(R.string.f_settings_icon,
				getActivity().getString(R.string.Settings),
				ScoutSettingsActivity.class, 14,
				egMapsKey));
		menuItemList.add(new MenuItem2(R.string.f_send_feedback_icon,
				getActivity().getString(R.string.Send_Feedback),
				ScoutFeedbackActivity.class, 15, egMapsKey));
		// More Apps uses a drawable icon, so 0 is passed in place of a typeface.
		menuItemList.add(new MenuItem2(R.drawable.icon,
				getActivity().getString(R.string.more_apps),
				ScoutMoreAppsActivity.class, MENU_ID_MORE_APPS, 0));
		menuItemList.add(new MenuItem2(R.string.f_marker_icon, getActivity()
				.getString(R.string.Locate_Dealer), ScoutDealerActivity.class,
				10, egMapsKey));
		menuItemList.add(new MenuItem2(R.string.f_about_icon, getActivity()
				.getString(R.string.about), ScoutAboutActivity.class,
				MENU_ID_ABOUT, egMapsKey));
		// Depends on the cached organizations. Until loadOrganizations has stored more than one,
		// Change Org is left out.
		if (!isSingleOrg()) {
			menuItemList.add(createChangeOrgItem());
		}
		menuItemList
				.add(new MenuItem2(R.string.fa_signout, getActivity().getString(R.string.Log_Out),
						MainPageActivity.class, MENU_ID_SIGN_OUT, iconFont));

		// Fills the base class fields menuItems and adapter as well as returning the adapter.
		menuItems = new MenuItem2[menuItemList.size()];
		menuItemList.toArray(menuItems);
		adapter = new MenuItemAdapter(getActivity(), R.layout.homemenuitem,
				menuItems);
		return adapter;
	}

	@Override
	public void onDrawerOpened(View drawerView) {

	}

	@Override
	public void onDrawerClosed(View drawerView) {

	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {

	}

	@Override
	public void onDrawerStateChanged(int newState) {

	}

	/**
	 * The task key stops a second load while one is running. The background step reads the user
	 * and org id from Session, caches the database's organization list on ScoutApplication, and
	 * closes the progress dialog on the UI thread.
	 */
	public void loadOrganizations() {
		if (!DateFormatter.isThreadRunning("GetOrganizationList")) {
			((WelvavexBaseActivity) getActivity())
					.showProgressDialogRes(R.string.Loading);

			BackgroundTaskRunner
					.getInstance()
					.runInBackground("GetOrganizationList",
							new BackgroundTaskRunner.TaskCallback() {
								@Override
								public void onPrepare() {
								}

								@Override
								public int onExecute() {
									if (isAdded()) {
										Session session = Session
												.getInstance(getActivity()
														.getApplicationContext());
										User user = session.getUser();
										AgDatabase database = AgDatabase.getInstance(getActivity()
												.getApplicationContext());

										List<Organization> entries = database.getOrganizations(user,
												session.getOrgId());
										((ScoutApplication) getActivity()
												.getApplicationContext())
												.setEntries(entries);
										getActivity().runOnUiThread(new Runnable() {
											public void run() {
												if (isAdded()) {
													((WelvavexBaseActivity) getActivity())
															.dismissProgressDialog();
												}
											}
										});
									}
									return 0;
								}

							});
		}

	}

	/**
	 * Returns true when the list is not loaded or has one or no entries. For example, two
	 * organizations give false.
	 */
	public boolean isSingleOrg() {
		List<Organization> orgs = ((ScoutApplication) getActivity()
				.getApplicationContext()).getEntries();
		if (orgs == null || orgs.size() <= 1) {
			return true;
		} else
			return false;
	}
}
