/*
 * Settings screen for the scouting app, built on a shared settings activity. It adds the recording
 * time interval, the recording distance interval and the auto-close boundary, plus static unit and
 * preference helpers used elsewhere. Each choice is stored as an index into a string-array
 * resource in the default SharedPreferences. loadUnitSystem reads the indexes into fields, and
 * refreshUnitSystem and the update*View methods draw them. performAction opens a picker for a
 * result, and onActivityResult writes the picked index back. Metric or imperial comes from the
 * application object. logOutUser stops background work and clears user data before returning to
 * the login screen.
 */
package com.welvavex.agmantra;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.ag.settings.SettingsActivity;
import com.welvavex.ag.settings.SettingsDialogActivity;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.dbutil.DbContract;
import com.welvavex.agmantra.dbutil.DbLog;
import com.welvavex.agmantra.fragment.ScoutHomeMenuFragment;
import com.welvavex.agmantra.login.LoginResultHandler;
import com.welvavex.agmantra.sync.service.SyncScheduler;
import com.welvavex.agmantra.view.ScoutChangeServer;
import com.welvavex.agmantra.encode.thread.EncoderThread;
import com.welvavex.agmantra.upload.UploadThread;
import com.welvavex.dealer.DealerCallback;
import com.welvavex.mobile.android.ScoutApplication;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.log.AppLogger;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.geo.GeodeticUtil;
import com.welvavex.mobile.view.FontLoader;

import java.util.ArrayList;

/**
 * Combines the base class's shared settings with the scout-specific rows; onUpdate near the end
 * reloads and redraws the unit-dependent values.
 */
public class ScoutSettingsActivity extends SettingsActivity implements DealerCallback {
	private static final String LOG_TAG = ScoutSettingsActivity.class.getSimpleName();
	public static final int SETTINGS_REQUEST_CODE = 19;

	/**
	 * Request codes 13, 16 and 17 are passed to startActivityForResult and matched in
	 * onActivityResult, so they must not collide with 8, 9, 10, 101 or 1212, which that switch
	 * already handles.
	 */
	private static final int REQUEST_TIME_INTERVAL = 13;
	private static final int REQUEST_DISTANCE_INTERVAL = 16;

	private static final String KEY_AUTO_CLOSE_BOUNDARY = "auto_close_bnry";
	private static final boolean DEFAULT_AUTO_CLOSE = true;
	private static final String KEY_AUTO_FIELD_RECOGNITION = "auto_field_recognition";
	private static final boolean DEFAULT_FIELD_RECOGNITION = true;

	private static final int DEFAULT_SPARE_INDEX = 2;

	/**
	 * This key and the two below hold indexes into the autoclose_distance, distance_interval and
	 * polling_frequencies arrays, not distances or seconds, so reordering those arrays changes
	 * what a stored value means.
	 */
	private static final String KEY_AUTO_CLOSE_WITHIN = "auto_close_within";
	public static final String KEY_REC_INTERVAL_DISTANCE = "rec_intervaldistance";
	public static final String KEY_REC_INTERVAL_TIME = "rec_intervaltime";
	public static final String KEY_MANUAL_LOCATION = "manual_location";

	public static final int UNITS_METRIC = 0;
	public static final int UNITS_IMPERIAL = 1;

	private static final int DEFAULT_AUTO_CLOSE_WITHIN = 0;
	private static final int REQUEST_AUTO_CLOSE = 17;

	public static final boolean FLAG_ENABLED = true;
	/**
	 * These label arrays are filled in onCreate before super.onCreate runs, so any override
	 * reached from the base onCreate already finds them set.
	 */
	private String[] pollingFrequencyLabels = null;
	private String[] distanceIntervalLabels = null;
	private String[] autoCloseDistanceLabels = null;

	private TextView recIntervalDistanceView = null;
	private TextView recIntervalTimeView = null;
	private TextView autoCloseValueView = null;
	private boolean autoCloseEnabled = DEFAULT_AUTO_CLOSE;
	/**
	 * Starts at 1, the same default that loadUnitSystem and resetPreferences use for the time
	 * interval.
	 */
	public int recIntervalTimeIndex = 0x0001;
	/**
	 * Index 0 of the distance labels; UNITS_METRIC is reused here only for its value of zero, and
	 * loadUnitSystem overwrites it.
	 */
	private int recIntervalDistanceIndex = UNITS_METRIC;
	private int autoCloseWithinIndex = DEFAULT_AUTO_CLOSE_WITHIN;
	/**
	 * Singletons fetched in onCreate; sessionManager must be set before loadUnitSystem runs,
	 * because that method reads the server URL from it.
	 */
	private transient AppLogger logger = null;
	private transient AgDatabase dataStore = null;
	private transient Session sessionManager = null;

	/**
	 * previous server url used
	 */
	private transient String previousServerUrl = null;

	private transient LoginResultHandler homeMenuController = null;

	/**
	 * Stays null until initNavigationDrawer finds R.id.drawer_layout; toggleDrawer and onUpdate
	 * use it without a null check, so they need a layout that contains the drawer.
	 */
	private ScoutHomeMenuFragment navigationDrawerFragment = null;

	private int lastRequestCode = 0;
	/**
	 * Constant for square metres per acre
	 */
	public static final double SQ_METRES_PER_ACRE = 4046.86;
	/**
	 * Constant for square metres per hectare 
	 */
	public static final double SQ_METRES_PER_HECTARE = 10000;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		sessionManager = Session.getInstance(getApplicationContext());
		dataStore = AgDatabase.getInstance(getApplicationContext());
		logger = AppLogger.getInstance(getApplicationContext());
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// displayMode is a base-class field and keeps its previous value when the
			// "Menu_Selection" extra is absent.
			displayMode = bundle.getInt("Menu_Selection");
		}

		pollingFrequencyLabels = getResources().getStringArray(R.array.polling_frequencies);
		distanceIntervalLabels = getResources().getStringArray(R.array.distance_interval);
		autoCloseDistanceLabels = getResources().getStringArray(R.array.autoclose_distance);

		// This class never inflates a layout itself, so the base onCreate must run before
		// initViews calls findViewById.
		super.onCreate(savedInstanceState);

		homeMenuController = new LoginResultHandler(this);

		initViews();

	}

	@Override
	public Drawable createActionBarIcon(final int icon, final int bgColor) {
		Drawable drawable = null;
		
		final Typeface rawFont = FontLoader.getTypeface(WelvavexBaseApplication.FONT_ICONS_FILE,
				getApplicationContext());
		
		// The dimension is truncated to whole pixels and used as both the width and the height of
		// every glyph.
		final int textSize = (int) getResources().getDimension(R.dimen.action_outer_icon);
		
		// Three drawables are built from the same icon-font glyph. The first uses colour -1, which
		// as an ARGB int is opaque white. The other two use the same yellow, built twice, and all
		// three are passed to createStateDrawable.
		final Drawable whiteBorder = createTextDrawable(new String[] { getString(icon) }, this,
				textSize, textSize, new int[] { bgColor }, new int[] { -1 },
				rawFont, new int[] { 2 }, -1, -1, -1, false, -1, -1);
		
		final Drawable borderIcon = createTextDrawable(new String[] { getString(icon) }, this,
				textSize, textSize, new int[] { bgColor }, new int[] {
						getResources().getColor(R.color.welvavex_yellow) },
				rawFont, new int[] { 2 }, -1, -1, -1, false, -1, -1);

		drawable = createStateDrawable(whiteBorder, (createTextDrawable(new String[] { getString(icon) },
				this, textSize, textSize, new int[] { bgColor }, new int[] {
						getResources().getColor(R.color.welvavex_yellow) },
				rawFont, new int[] { 2 }, -1, -1, -1, false, -1, -1)),
				borderIcon);

		return drawable;
	}

	/**
	 * Caches the three value labels that refreshUnitSystem, updateAutoCloseView and the result
	 * handlers write to.
	 */
	private void initViews() {

		autoCloseValueView = (TextView) findViewById(R.id.tv_auto_within_value);
		recIntervalDistanceView = (TextView) findViewById(R.id.tv_rec_interval_dis_val);
		recIntervalTimeView = (TextView) findViewById(R.id.tv_rec_interval_time_val);

	}

	@Override
	public String getScreenName() {
		return getString(R.string.ScoutScreen_Settings);
	}

	@Override
	protected void loadUnitSystem() {
		super.loadUnitSystem();
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// This snapshot is what the request-9 handler compares against after the server-change
		// screen returns.
		previousServerUrl = sessionManager.getServerUrl();

		// Defaults when a key was never written are auto-close on, auto-close index 0, distance
		// index 0 and time index 1.
		autoCloseEnabled = settings.getBoolean(KEY_AUTO_CLOSE_BOUNDARY, DEFAULT_AUTO_CLOSE);
		autoCloseWithinIndex = settings.getInt(KEY_AUTO_CLOSE_WITHIN, DEFAULT_AUTO_CLOSE_WITHIN);
		recIntervalDistanceIndex = settings.getInt(KEY_REC_INTERVAL_DISTANCE, 0);
		recIntervalTimeIndex = settings.getInt(KEY_REC_INTERVAL_TIME, 1);
	}

	@Override
	protected void refreshUnitSystem() {
		super.refreshUnitSystem();
		updateAutoCloseView(autoCloseEnabled);
		updateDistanceIntervalView();
		// Text is the label at the stored index plus the seconds suffix. Only the auto-close index
		// is clamped in this class, so a stored time or distance index must lie within its array,
		// or the lookup throws.
		recIntervalTimeView.setText(pollingFrequencyLabels[recIntervalTimeIndex] + " "
				+ getString(R.string.sec));
		updateTimeIntervalView();
	}

	@Override
	public boolean isDrawerOpen() {
		// Returns false when no drawer layout was found.
		return navigationDrawerFragment != null && navigationDrawerFragment.isDrawerOpen();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(
			final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

		// With the drawer open, Home only collapses it and consumes the event. Otherwise it opens
		// the drawer and still passes the item to the base class.
		case android.R.id.home:
			if (isDrawerOpen()) {
				navigationDrawerFragment.collapseDrawer();
				handled = true;
			} else {
				toggleDrawer();
				handled = super.onOptionsItemSelected(item);
			}
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		// Clicks on a row, its title or its value all route to the same picker, so any part of the
		// row opens it.
		case R.id.rl_rec_intervaldis:
		case R.id.tv_rec_intervalsdis:
		case R.id.tv_rec_interval_dis_val:
			performAction(REQUEST_DISTANCE_INTERVAL);
			break;
		case R.id.rl_rec_intervaltime:
		case R.id.tv_rec_intervals_tim:
		case R.id.tv_rec_interval_time_val:
			performAction(REQUEST_TIME_INTERVAL);
			break;
		case R.id.rl_auto_within:
		case R.id.tv_auto_within:
		case R.id.tv_auto_within_value:
			performAction(REQUEST_AUTO_CLOSE);
			break;
		default:
			super.onClick(view);
			break;
		}
	}

	/**
	 * For example, a title "Distance interval" with unit "ft" gives "Distance interval (ft)".
	 */
	private String formatSettingTitle(final String titleName, final String unitName) {
		return titleName + " (" + unitName + ")";
	}

	@Override
	protected void performAction(final int requestcode) {
		// pendingViewId and actionInProgress are base-class state. The pending view is disabled
		// here, and onActivityResult enables it again.
		final View openView = findViewById(pendingViewId);
		if (openView != null) {
			openView.setEnabled(false);
		}
		// The flag blocks a second picker from opening until onActivityResult clears it, so rapid
		// double taps start only one activity.
		if (!actionInProgress) {
			actionInProgress = true;
			switch (requestcode) {
			case REQUEST_TIME_INTERVAL:
				// Sends the current index, the full label array and a titled unit;
				// onActivityResult reads the choice back from the "index" extra.
				final Intent distanceIntent = new Intent(this, SettingsDialogActivity.class);
				distanceIntent.putExtra("index", recIntervalTimeIndex);
				distanceIntent.putExtra("data", pollingFrequencyLabels);
				distanceIntent
						.putExtra(
								"setting_title",
								formatSettingTitle(getString(R.string.time_interval),
										getString(R.string.sec)));

				startActivityForResult(distanceIntent, REQUEST_TIME_INTERVAL);
				break;

			case REQUEST_DISTANCE_INTERVAL:
				final Intent timeIntent = new Intent(this, SettingsDialogActivity.class);
				timeIntent.putExtra("index", recIntervalDistanceIndex);
				timeIntent.putExtra("data", distanceIntervalLabels);
				timeIntent.putExtra(
						"setting_title",
						formatSettingTitle(getString(R.string.distance_interval),
								getDistanceUnitLabel()));

				startActivityForResult(timeIntent, REQUEST_DISTANCE_INTERVAL);
				break;

			case REQUEST_AUTO_CLOSE:
				// The auto-close screen also gets the on/off state, and its result carries both
				// "auto_close" and "index".
				final Intent aIntent = new Intent(this, AutoCloseBoundaryActivity.class);
				aIntent.putExtra("index", autoCloseWithinIndex);
				aIntent.putExtra("data", autoCloseDistanceLabels);
				aIntent.putExtra(
						"setting_title",
						formatSettingTitle(getString(R.string.auto_close_boundary),
								getDistanceUnitLabel()));
				aIntent.putExtra("auto_close", autoCloseEnabled);
				startActivityForResult(aIntent, REQUEST_AUTO_CLOSE);
				break;

			default:
				// The flag is cleared before delegating, so codes this class does not handle leave
				// it as it was before the call.
				actionInProgress = false;
				super.performAction(requestcode); // action from common
													// settings is handled here

			}
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The drawer is created in onResume, which the lifecycle runs after onPostCreate.
		if (navigationDrawerFragment != null) {
			navigationDrawerFragment.syncDrawerToggle();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume; initNavigationDrawer does nothing once the fragment is set, so
		// repeats are harmless.
		ensureNavigationDrawer();
	}

	private void ensureNavigationDrawer() {
		initNavigationDrawer();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Enable clicked view

		final View openView = findViewById(pendingViewId);

		// This reset runs for every request code, including ones not started through
		// performAction, and the busy flag is always cleared.
		if (openView != null) {
			openView.setEnabled(true);
			pendingViewId = -1;
		}
		actionInProgress = false;

		switch (requestCode) {
		case 8:
			// The unit result is reported before the base class sees it, so handleUomResult still
			// compares against the old selectedUnitIndex.
			handleUomResult(data, resultCode);
			super.onActivityResult(requestCode, resultCode, data);
			break;

		case 9:
			((ScoutChangeServer) findViewById(R.id.change_server)).refresh();

			// Log out when the server has changed
			final Thread th = new Thread() {

				@Override
				public void run() {
					// The user is logged out only when the URL differs from the snapshot; the
					// snapshot is updated first, so a repeat result with the same URL does
					// nothing.
					if (!previousServerUrl.equals(sessionManager.getServerUrl())) {
						previousServerUrl = sessionManager.getServerUrl();
						logOutUser(ScoutSettingsActivity.this, true);					

					}

				}
			};
			th.start();
			break;
		case 10:
			// Only result code 2 starts the wipe. A worker thread clears caches and user data,
			// restores defaults, logs out, and then dismisses the progress dialog shown just
			// before.
			if (resultCode == 2) {
				showProgressDialogRes(R.string.Clearing_App_Data);
				final Thread thread = new Thread() {
					@Override
					public void run() {

						onPrepareSettings();
						lastRequestCode = 10;

						logOutUser(ScoutSettingsActivity.this, true);

						dismissProgressDialog();

					}
				};

				thread.start();

			}
			break;
		case REQUEST_TIME_INTERVAL:
			// Requires RESULT_OK and extras. A returned index of -1 leaves the setting unchanged,
			// and a missing "index" extra reads as 0 under Bundle.getInt.
			if ((data != null) && (resultCode == Activity.RESULT_OK)) {
				final Bundle resData = data.getExtras();
				if (resData != null) {
					final int selectedIndex = resData.getInt("index");
					if (selectedIndex != -1) {
						logSettingChange(R.string.Event_Settings_TimeInterval, selectedIndex,
								recIntervalTimeIndex);
						recIntervalTimeIndex = selectedIndex;
						// The label is redrawn here, then updateTimeIntervalView persists the new
						// index at once.
						recIntervalTimeView.setText(pollingFrequencyLabels[recIntervalTimeIndex]
								+ " " + getString(R.string.sec));
						updateTimeIntervalView();
					}
				}
			}
			break;

		case REQUEST_DISTANCE_INTERVAL:
			if ((data != null) && (resultCode == Activity.RESULT_OK)) {
				final Bundle data1 = data.getExtras();
				if (data1 != null) {
					final int index = data1.getInt("index");
					if (index != -1) {
						logSettingChange(R.string.Event_Settings_DistanceInterval, index,
								recIntervalDistanceIndex);
						recIntervalDistanceIndex = index;
						updateDistanceIntervalView();
					}
				}
			}
			break;

		case REQUEST_AUTO_CLOSE:
			if ((data != null) && (resultCode == Activity.RESULT_OK)) {
				final Bundle resData = data.getExtras();
				if (resData != null) {
					final boolean oldValue = autoCloseEnabled;
					// The on/off state is saved at once through saveAutoClose. The distance index
					// is kept in the field and written by onPauseHook, and the timing event sends
					// 1 for on and 0 for off.
					autoCloseEnabled = resData.getBoolean("auto_close");
					if (oldValue != autoCloseEnabled) {
						trackTimingEventRes(R.string.ScoutScreen_Settings,
								R.string.CommonAction_Edit, R.string.Event_Settings_AutoClose,
								(autoCloseEnabled ? 1 : 0));
					}
					saveAutoClose();
					final int selectedIndex = resData.getInt("index");
					if (selectedIndex != -1) {
						logSettingChange(R.string.Event_Settings_DistanceInterval, selectedIndex,
								autoCloseWithinIndex);
						autoCloseWithinIndex = selectedIndex;
					}
					// The label is redrawn after both values change, and updateAutoCloseView
					// clamps the index if it is out of range.
					updateAutoCloseView(autoCloseEnabled);
				}
			}
			break;

		case 101:
			// Reopens settings through the application only for result code 2.
			if (resultCode == 2) {
				(((ScoutApplication) getApplication())).openSettings(this);
			}
			break;

		case 1212:
			// Passes a cancelled result on to whoever started this screen.
			setResult(Activity.RESULT_CANCELED);
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	private void logSettingChange(final int subTitle, final int selectedIndex,
			final int oldIndex) {
		// Reports only a real change; for example, old 1 and new 1 sends nothing.
		if (selectedIndex != oldIndex) {
			trackEventRes(R.string.ScoutCategory_Settings, R.string.CommonAction_Edit,
					subTitle);
		}
	}

	/**
	 * Only reports the unit change for analytics, sending the new index as the timing value.
	 * Applying the change is left to the base class, which receives the same result next.
	 */
	private void handleUomResult(final Intent data, final int resultCode) {
		if ((data != null) && (resultCode == Activity.RESULT_OK)) {
			final Bundle resData = data.getExtras();
			if (resData != null) {
				final int selectedIndex = resData.getInt("index");
				if (selectedIndex != selectedUnitIndex) {
					trackTimingEventRes(R.string.ScoutCategory_Settings,
							R.string.CommonAction_Edit, R.string.Event_Settings_UoMChange,
							selectedIndex);
				}
			}
		}
	}

	@Override
	public Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// Id 2 gets a non-cancelable progress dialog with the clearing message. Both branches
			// store the dialog in the base-class field, which is what this method returns.
			this.dialog = new ProgressDialog(this);
			((ProgressDialog) this.dialog)
					.setMessage(getString(R.string.Clearing_App_Data));
			this.dialog.setCancelable(false);
			break;
		default:
			/* Let application super to handle other actions */
			dialog = super.onCreateDialog(id);
			this.dialog = dialog;
			break;
		}
		return this.dialog;

	}

	/**
	 * update the shared preference for auto close
	 */
	private void saveAutoClose() {

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(KEY_AUTO_CLOSE_BOUNDARY, autoCloseEnabled);
		// apply updates the in-memory preferences at once, so isAutoCloseEnabled sees the new
		// value even before the disk write finishes.
		editor.apply();

	}

	/**
	 * Clears the cached application data.
	 */
	@Override
	public void onPrepareSettings() {

		// Runs on the worker thread started for request 10. The cache and user data are cleared
		// before initDefaults(true) rebuilds the defaults.
		clearPendingState();

		DbLog.debug("log", "clear cache started...");
		dataStore.clearCache();

		dataStore.clearUserData();
		dataStore.initDefaults(true);
	}

	@Override
	protected void onPauseHook() {
		// With no logged-in user, neither the base hook nor the preference writes run, so a logout
		// leaves the reset values in place.
		if (Session.getInstance(getApplicationContext()).getUser() != null) {
			super.onPauseHook();
			final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			final SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(KEY_AUTO_CLOSE_BOUNDARY, autoCloseEnabled);
			editor.putInt(KEY_AUTO_CLOSE_WITHIN, autoCloseWithinIndex);
			editor.putInt(KEY_REC_INTERVAL_DISTANCE, recIntervalDistanceIndex);
			editor.putInt(KEY_REC_INTERVAL_TIME, recIntervalTimeIndex);
			editor.apply();

			// These redraws also write the time and distance indexes again, and the auto-close
			// redraw may clamp autoCloseWithinIndex.
			updateTimeIntervalView();
			updateDistanceIntervalView();

			updateAutoCloseView(autoCloseEnabled);

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * The application object must be a WelvavexBaseApplication, or this cast throws.
	 */
	private static boolean isImperial(final Context context) {
		return !((WelvavexBaseApplication) context.getApplicationContext()).isMetricUnits();
	}

	private void updateDistanceIntervalView() {

		// Shows the label and unit, for example "10 ft" if the entry were "10" in imperial mode,
		// then persists the index, so every redraw also saves it.
		final String dis = distanceIntervalLabels[recIntervalDistanceIndex];
		recIntervalDistanceView.setText(dis + " " + getDistanceUnitLabel());

		storeIntPreference(recIntervalDistanceIndex, KEY_REC_INTERVAL_DISTANCE, this);
	}

	/**
	 * Persists the time index only; callers set the visible text themselves before calling this.
	 */
	private void updateTimeIntervalView() {
		final String label = pollingFrequencyLabels[recIntervalTimeIndex];
		storeIntPreference(recIntervalTimeIndex, KEY_REC_INTERVAL_TIME, this);
	}

	private String getDistanceUnitLabel() {
		final String dis_met = getString(R.string.metre_abbreviation);
		// The feet abbreviation when the application reports non-metric units, otherwise metres.
		return (isImperial(this) ? getString(R.string.feet_abbreviation) : dis_met);
	}

	private void updateAutoCloseView(final boolean enable) {
		String label = getString(R.string.off);

		// When auto-close is off, the label is the "off" string and the index is left untouched.
		if (enable) {

			// Clamps the index to the last entry; for example, a stored 7 with 5 labels becomes 4.
			// The clamped value stays in the field, so onPauseHook persists it.
			if ((autoCloseDistanceLabels != null)
					&& (autoCloseWithinIndex >= autoCloseDistanceLabels.length)) {
				autoCloseWithinIndex = (autoCloseDistanceLabels.length - 1);
			}
			final String dis = autoCloseDistanceLabels[autoCloseWithinIndex];
			label = dis + " " + getDistanceUnitLabel();

		}

		autoCloseValueView.setText(label);
	}

	private String getTrimmedText(final EditText field) {
		// Returns the trimmed text, or "0" for a null field or blank input; "  12 " gives "12",
		// and "   " gives "0".
		return ((field != null) && (field.getText().toString().trim().length() > 0)) ? field
				.getText().toString().trim() : "0";
	}

	private void clearPendingState() {
	}

	// ----------------------------------------------------------------
	// HELPERS

	/**
	 * Converts the stored interval distance and stores the interval settings again.
	 */
	public static void convertStoredIntervals(final Context context) {

		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Missing keys read as distance index 0 and time index 1, and both are written back in
		// that form at the end.
		int selectedIntervalDistanceIndex = settings.getInt(KEY_REC_INTERVAL_DISTANCE, 0);
		final int selectedIntervalTimeIndex = settings.getInt(KEY_REC_INTERVAL_TIME, 1);
		final String[] intervals = context.getResources().getStringArray(R.array.distance_interval);
		// The selected distance label must parse as a number, or Double.parseDouble throws.
		final double intervalDistance = Double.parseDouble(intervals[selectedIntervalDistanceIndex]);
		if (isImperial(context)) {
			// Interval distance is feet
			GeodeticUtil.convertUnits(intervalDistance, GeodeticUtil.UNIT_FOOT,
					GeodeticUtil.UNIT_METRE);
		} else {
			// Interval distance is metres
			final double metreDistance = 1 * intervalDistance;
		}
		storeIntPreference(selectedIntervalDistanceIndex, KEY_REC_INTERVAL_DISTANCE, context);
		storeIntPreference(selectedIntervalTimeIndex, KEY_REC_INTERVAL_TIME, context);

	}

	/**
	 * Display distance abbreviation based on the setup
	 * 
	 * @arg managed context
	 */
	public static String getDistanceAbbreviation(final Context context) {
		return (isImperial(context) ? context.getString(R.string.feet_abbreviation) : context
				.getString(R.string.metre_abbreviation));
	}

	/**
	 * Display auto close value in display unit.
	 * 
	 * @arg managed context
	 * @arg distance in meter
	 */
	public static String formatDistanceValue(final Context context, int value) {
		String unitLabel = null;
		if (isImperial(context)) {
			unitLabel = context.getString(R.string.feet_abbreviation);
			// The cast truncates toward zero; if convertUnits gives 32.8 for 10 metres, the result
			// is "32 ft".
			value = (int) GeodeticUtil.convertUnits(value, GeodeticUtil.UNIT_METRE,
					GeodeticUtil.UNIT_FOOT);
		} else {
			unitLabel = context.getString(R.string.metre_abbreviation);
		}
		return value + " " + unitLabel;
	}

	/**
	 * get auto close
	 * 
	 * @arg managed context
	 * @arg return true
	 */
	public static boolean isAutoCloseEnabled(final Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns true when the key was never written.
		return settings.getBoolean(KEY_AUTO_CLOSE_BOUNDARY, DEFAULT_AUTO_CLOSE);
	}

	/**
	 * Converts a distance in display units to whole metres.
	 * 
	 * @arg managed context
	 * @arg distance in feet or metres
	 */
	public static int convertDistanceToUnitInt(final Context context, final double value) {
		// In imperial mode the input is treated as feet and converted to metres; metric input is
		// only truncated.
		return ((int) (isImperial(context) ? GeodeticUtil.convertUnits(value,
				GeodeticUtil.UNIT_FOOT, GeodeticUtil.UNIT_METRE) : 1 * value));

	}

	public static int getAutoCloseDistanceInt(final Context context) {
		double auto_close_within = 0;
		double intervalDistance = 0;
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean auto_close = settings.getBoolean(KEY_AUTO_CLOSE_BOUNDARY, DEFAULT_AUTO_CLOSE);
		// Disabled auto-close returns 0. When enabled, the label at the stored index is parsed and
		// read as feet in imperial mode or metres otherwise. It is then converted to whole metres.
		// This index is not clamped here as it is in updateAutoCloseView.
		if (auto_close) {

			final int selectedIntervalDistanceIndex = settings.getInt(KEY_AUTO_CLOSE_WITHIN,
					DEFAULT_AUTO_CLOSE_WITHIN);
			final String[] intervals = context.getResources().getStringArray(
					R.array.autoclose_distance);
			auto_close_within = Double.parseDouble(intervals[selectedIntervalDistanceIndex]);
			intervalDistance = (isImperial(context) ? GeodeticUtil.convertUnits(auto_close_within,
					GeodeticUtil.UNIT_FOOT, GeodeticUtil.UNIT_METRE) : 1 * auto_close_within);
		} else {

			intervalDistance = 0;
		}
		return (int) intervalDistance;

	}

	public static String formatDistance(final Context context, final double distance) {
		String str = null;
		double value = distance;
		if (isImperial(context)) {

			// feet per metre compared with feet per mile
			if ((3.28084 * distance) > 5280.0) {

				value = GeodeticUtil.convertUnits(distance, GeodeticUtil.UNIT_METRE,
						GeodeticUtil.UNIT_MILE);
				str = "mi";
			} else {
				value = GeodeticUtil.convertUnits(distance, GeodeticUtil.UNIT_METRE,
						GeodeticUtil.UNIT_FOOT);
				str = "ft";
			}
		} else {
			// Strictly above 1000 metres switches to kilometres, so exactly 1000 prints as
			// "1000.00 m" and 1500 as "1.50 km".
			if (distance > 1000) {
				value = GeodeticUtil.convertUnits(distance, GeodeticUtil.UNIT_METRE,
						GeodeticUtil.UNIT_KILOMETRE);

				str = "km";
			} else {
				str = "m";
			}
		}
		// Always two decimals, with a localized decimal separator; the unit suffixes are fixed
		// strings, not resources.
		return DateFormatter.localizeDecimal(String.format("%.02f", value)) + " " + str;
	}

	public static boolean isFieldRecognitionEnabled(final Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// DEFAULT_AUTO_CLOSE is true, so an unset flag reads as enabled.
		return settings.getBoolean(KEY_AUTO_FIELD_RECOGNITION, DEFAULT_AUTO_CLOSE);
	}

	@Override
	protected int getRootViewId() {
		return R.id.rootview;
	}

	// ------------------------------------------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Get the label for Pounds per Acre
	 * 
	 * @param context
	 */
	public static String getPoundsPerAcreLabel(final Context context) {

		// Pounds per acre in imperial mode, otherwise kilograms per hectare.
		String perUnitLabel = context.getString(R.string.lb_ac);

		if (!isImperial(context)) {
			perUnitLabel = context.getString(R.string.kg_ha);
		}

		return perUnitLabel;

	}

	/**
	 * Get the label for Bushels per Acre
	 * 
	 * @param context
	 */
	public static String getBushelsPerAcreLabel(final Context context) {

		// Bushels per acre in imperial mode; metric falls back to the same kilograms-per-hectare
		// label as the pounds variant.
		String perUnitLabel = context.getString(R.string.bu_ac);

		if (!isImperial(context)) {
			perUnitLabel = context.getString(R.string.kg_ha);
		}

		return perUnitLabel;

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		boolean result = false;

		// If drawer is open, lets close it.
		if (navigationDrawerFragment != null && navigationDrawerFragment.isDrawerOpen()) {

			navigationDrawerFragment.collapseDrawer();
			result = true;

		}

		else {

			result = super.onKeyDown(keyCode, event);
		}

		return result;

	}

	private void initNavigationDrawer() {
		// Sets the drawer up once. When drawer_layout exists, the layout must also hold the
		// fragment_navigation_drawer fragment, because setupDrawer is called on it without a
		// check.
		if (navigationDrawerFragment == null) {
			final DrawerLayout drawerlayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			if (drawerlayout != null) {
				navigationDrawerFragment = ((ScoutHomeMenuFragment) getSupportFragmentManager()
						.findFragmentById(R.id.fragment_navigation_drawer));
				drawerlayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
				final Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
				navigationDrawerFragment.setupDrawer(drawerlayout, mToolbar,
						R.string.navigation_drawer_open, R.string.navigation_drawer_close);
			}
		}
	}

	@Override
	public void toggleDrawer() {
		// Ensures the drawer exists, then always opens it rather than toggling.
		initNavigationDrawer();
		navigationDrawerFragment.openDrawer();
	}

	/**
	 * Static method to logout the user
	 * 
	 * @param context
	 *            : Activity will be used to get resources(String)
	 * @param isLogout
	 *            : boolean logout
	 */

	public static void logOutUser(final Context context, final boolean isLogout) {
		// When isLogout is true, the context must be an Activity, because it is cast to finish it.
		// With a null context, nothing happens.
		if (context != null) {
			final Session sessionManager = Session
					.getInstance(context.getApplicationContext());
			final String username = sessionManager.getUserName();
			// Teardown runs only while the session is logged in. Background threads and sync
			// services stop before the user's rows are deleted and the session cleared. stopThread
			// blocks until each thread ends.
			if (!sessionManager.needsLogin()) {
				interruptBackgroundThreads();
				SyncScheduler.getInstance(context.getApplicationContext()).stopAllServices();
				
				if (username != null) {
					AgDatabase.getInstance(context.getApplicationContext()).deleteUserData(username);
				}
				clearSyncAndCaches(context.getApplicationContext());
				sessionManager.clear();
			}
			
			if (isLogout) {
				final Intent intent = new Intent(context, ScoutLoginActivity.class);
				// CLEAR_TOP pops activities above an existing login screen, and this activity is
				// finished as well.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
				((Activity) context).finish();
			} 
		}
		
	}

	@Override
	public Class<?> getAboutClass() {
		return ScoutAboutActivity.class;

	}

	@Override
	public Class<?> getHelpClass() {
		return ScoutHelpActivity.class;
	}

	@Override
	public Class<?> getFeedbackClass() {
		return ScoutFeedbackActivity.class;
	}

	@Override
	public void onUpdate() {
		// The header is updated first; loadUnitSystem must run before refreshUnitSystem, or the
		// redraw would show the old stored values.
		navigationDrawerFragment.updateHeader();
		loadUnitSystem();
		refreshUnitSystem();

	}

	/**
	 * Log file name to upload
	 */
	@Override
	protected String getLogFileName() {
		return sessionManager.getUserName();
	}

	@Override
	protected String getLogDirectory() {
		return getString(R.string.app_name);
	}

	/**
	 * Extra files to attach to the log upload
	 */
	@Override
	protected ArrayList<Uri> getExtraLogUris() {
		// The list holds one entry, the exported database file; the capacity of 3 is only an
		// initial size.
		final Uri db = exportFileUri(DbContract.DB_DIRECTORY,
				"agDataStore.db", DbContract.DB_EXTENSION);
		final ArrayList<Uri> uris = new ArrayList<Uri>(3);
		uris.add(db);
		return uris;
	}

	/**
	 * Convert Area value from Metric to Imperial unit
	 * 
	 * @param context
	 *            Android Context
	 * @param areaInSquareMeters
	 *            Area value in Square Meters convert to Acre or Hectares
	 * @return Area in english unit Acre or HectareS
	 */
	public static double convertAreaValue(final Context context,
			final double areaInSquareMeters, final int scale) {
		// Divides by 4046.86 for acres or 10000 for hectares, so 20000 m² gives 2.0 ha. If
		// DateFormatter throws while rounding, the error is logged and the unrounded value is
		// returned.
		final double areaInEnglishUnit = areaInSquareMeters
				/ getSquareMetresPerArea(context);
		double area = areaInEnglishUnit;
		try {
			area = Double.parseDouble(DateFormatter.toPlainString(DateFormatter
					.round(scale, areaInEnglishUnit)));
		} catch (final Exception e) {
			Log.e(LOG_TAG, e.getMessage(), e);
		}
		return area;
	}

	/**
	 * Get Square Meters value based on the Imperial or Metric system. Acre for
	 * Imperial systems Hectare for Metric system
	 * 
	 * @param context
	 *            : Context to get the unit <imperial or metric>
	 * @return Square meters value
	 */
	public static double getSquareMetresPerArea(final Context context) {
		// The single point where the unit system picks the area divisor used by both area helpers.
		return (isImperial(context) ? SQ_METRES_PER_ACRE : SQ_METRES_PER_HECTARE);
	}

	/**
	 * Convert an Acre or Hectare value to Square Meters
	 * 
	 * @param context
	 *            Android Context
	 * @param area
	 *            Area value in Acres or Hectares
	 * @param scale
	 *            Not used
	 * @return Area in Square Meters as a string
	 */
	public static String formatAreaString(final Context context,
			final double area, final int scale) {
		double areaInSquareMeters = area;
		// Multiplies back to square metres; 2 ha gives "20000.0" from String.valueOf, with no
		// rounding applied.
		areaInSquareMeters *= getSquareMetresPerArea(context);
		return String.valueOf(areaInSquareMeters);
	}

	private static void storeIntPreference(final int indexValue,
			final String identifier, final Context context) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = settings.edit();
		// apply writes asynchronously, but later reads in this process see the value at once.
		editor.putInt(identifier, indexValue);
		editor.apply();
	}

	public static int loadIntPreference(final Context context,
			final String identifier, final int defaultValue) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns defaultValue when the key was never written.
		return settings.getInt(identifier, defaultValue);
	}

	/**
	 * Stops the given thread.
	 * 
	 * @param threadName
	 *            thread name
	 */
	public static void stopThread(String threadName)
	{
		// Looks the thread up by name; if none is found, nothing happens.
		Thread t = DateFormatter.getThread(threadName);
		if (t != null)
		{
			// Interrupts and then joins, so the caller blocks until the thread ends. If the caller
			// is interrupted while waiting, the error is logged and the method returns.
			t.interrupt();
			Log.i(LOG_TAG, threadName + " interrupted");
			try
			{
				t.join();
				Log.i(LOG_TAG, threadName + " joined");
			}
			catch (InterruptedException ie)
			{
				Log.e(LOG_TAG, ie.getMessage(), ie);
			}
		}
	}
	
	/**
	 * Stops the encoding and uploading threads.
	 */
	public static void interruptBackgroundThreads()
	{
		Log.i(LOG_TAG, "interruptBackgroundThreads");
		// The threads are stopped one after the other; the upload thread is interrupted only after
		// the encode thread has been joined.
		stopThread("encode_Thread");
		stopThread("upload_Thread");
	}
	
	public static void resetPreferences(Context context)
	{
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = settings.edit();
		// Writes the same defaults the fields start with: auto-close on, index 0, distance index 0
		// and time index 1.
		editor.putInt("unitsys", 0);
		editor.putBoolean(KEY_AUTO_CLOSE_BOUNDARY,DEFAULT_AUTO_CLOSE);
		editor.putInt(KEY_AUTO_CLOSE_WITHIN,DEFAULT_AUTO_CLOSE_WITHIN);
		editor.putInt(KEY_REC_INTERVAL_DISTANCE,UNITS_METRIC);
		editor.putInt(KEY_REC_INTERVAL_TIME,0x0001);
		editor.apply();
	}
	
	public static void clearSyncAndCaches(Context context)
	{
		// logOutUser calls this after interruptBackgroundThreads, so the named threads are joined
		// before the encoder and upload singletons are told to stop.
		SyncScheduler.getInstance(context).clearSyncQueue();
		EncoderThread.getInstance(context).stop();
		UploadThread.getInstance(context).stop();
	}
}
