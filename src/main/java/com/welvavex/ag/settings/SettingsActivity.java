/*
 * Runs the settings screen: it shows the current unit system, and its buttons and rows start child
 * screens, a clear-data prompt or a log share. performAction is the single entry for every action,
 * and the actionInProgress flag stops a second action from starting until onActivityResult clears
 * it and re-enables the view recorded in pendingViewId. The unit choice travels as an index into
 * unitSystems. loadUnitSystem derives it from the application, SettingsDialogActivity returns a
 * new one, and onActivityResult writes it back to the application and refreshes the label. Sending
 * logs exports the log and dealer database, zips them with any crash log, and hands the archive to
 * a share chooser. The static helpers pick unit labels or convert metres to feet from the
 * application's metric flag.
 */
package com.welvavex.ag.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.ag.AgBaseActivity;
import com.welvavex.ag.view.ChangeOrgId;
import com.welvavex.ag.view.ChangeServer;
import com.welvavex.agcore.R;
import com.welvavex.dealer.store.DealerDatabaseHelper;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.android.log.AppLogger;
import com.welvavex.mobile.geo.GeodeticUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Settings screen. Settings include the unit system, clear app data, about etc.
 */
public class SettingsActivity extends AgBaseActivity {
	
	// menu actions
	public static final int ACTION_ABOUT = 0;
	public static final int ACTION_HELP = 1;
	public static final int ACTION_FEEDBACK = 2;
	public static final int ACTION_OTHER = 3;
	
	// request codes for child activity startup
	public static final int REQUEST_FEEDBACK_DATA = 4;
	/**
	 * Request codes and action codes share one number space, because performAction switches on
	 * both and onActivityResult matches requestCode against the same constants, so a new value
	 * must not equal any existing one.
	 */
	public static final int REQUEST_UNIT_SYSTEM = 8;
	public static final int REQUEST_NINE = 9;
	public static final String SHOW_LANDMARK_KEY = "show_landmark";
	/**
	 * Passed to setResult when the screen closes from the main page on a key press, or after a
	 * REQUEST_CLOSE result.
	 */
	public static final int RESULT_OK_CODE = 0;
	/**
	 * Used as the id of the storage-failure alerts in sendLogByEmail and exportFileUri, and
	 * matched in onActivityResult, where it finishes this screen.
	 */
	protected static final int REQUEST_CLOSE = 1212;
	
	public static final int ACTION_SEND_LOG = 7;
	public static final int ACTION_CLEAR_APP = 10;
	public static final int REQUEST_SHARE = 11;
	
	
	private static final String TAG2 = SettingsActivity.class.getSimpleName();
	
	/**
	 * Id of the view whose click started the pending action; -1 means none, and findViewById(-1)
	 * returns null, so the disable and enable steps are skipped.
	 */
	protected transient int pendingViewId = -1;	
	/**
	 * Set by performAction and cleared in onActivityResult or right after the send-log action, so
	 * a second tap cannot start another action meanwhile.
	 */
	protected boolean actionInProgress = false;
    protected int resultCode = RESULT_OK_CODE;
	
	/**
	 * When true, the drawer is locked, clearing app data and changing the org id are disabled, and
	 * any key press finishes the screen.
	 */
	public transient boolean fromMainPage = false;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		// Set the content of the screen
		setContentView(R.layout.activity_settings);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The Menu_Selection extra is copied into displayMode, a field declared in the base
			// class.
			this.displayMode = extras.getInt("Menu_Selection");
		}
		this.fromMainPage = getIntent().getBooleanExtra("from_main_page", false);
		
        this.unitValueView = (TextView)findViewById(R.id.unit_sys_val_tv);
		// The array order must match selectedUnitIndex: index 0 is shown for metric and index 1
		// for the other system, as set in loadUnitSystem.
		this.unitSystems = getResources().getStringArray(R.array.settings_unitssystem);
        this.setExitOnBack(true);
        Toolbar toolbar;
		toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView textViewToolbar = ((TextView) toolbar.findViewById(R.id.toolbar_title));
		this.setSupportActionBar(toolbar);	
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        textViewToolbar.setText(R.string.Settings);
        ChangeOrgId orgIdContainer;
		// Opened as the root page, the screen has no navigation icon, and the destructive and
		// org-id controls are turned off.
		if (this.fromMainPage) {
            // In the case of the root activity, lock the drawer closed
			DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			Button button = (Button) findViewById(R.id.clear_app);
			button.setEnabled(false);
			// The grey colours make the disabled button look disabled, since setEnabled alone
			// leaves its custom background unchanged.
			button.setBackgroundColor(getResources().getColor(R.color.grey_light));
			button.setTextColor(getResources().getColor(R.color.grey_thick));
			orgIdContainer = (ChangeOrgId)findViewById(R.id.change_orgid);
			if (orgIdContainer != null) orgIdContainer.setIsEnabled(false);
		} else {
        // Otherwise set the navigation icon on the toolbar
            int drawerArrowHeight = (int) getResources().getDimension(R.dimen.action_bar_action_item_text_size);
            toolbar.setNavigationIcon(createActionBarIcon(R.string.f_menu_btn, drawerArrowHeight));
        }

		// display the server and org id
        ChangeServer changeServerContainer = (ChangeServer)findViewById(R.id.change_server);
        changeServerContainer.setActivity(this);
        // Looked up again here because the variable is assigned only in the main-page branch; the
        // null check allows layouts without this view.
        orgIdContainer = (ChangeOrgId)findViewById(R.id.change_orgid);
        if (orgIdContainer != null) orgIdContainer.setActivity(this);
        
		if (!isProVersion(this)) {
			// hide the other section if it isn't the pro version
			LinearLayout other = (LinearLayout) findViewById(R.id.rl_other_setting);
			other.setVisibility(View.GONE);
		}
		
		// Sets the index before onResume runs refreshUnitSystem, which reads it to pick the label.
		loadUnitSystem();
	}	

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the label each time the screen returns to the front, including after the unit
        // dialog closes.
        this.refreshUnitSystem();
    }

    protected void loadUnitSystem() {
        PreferenceManager.getDefaultSharedPreferences(this);
        // Maps the application flag to an index: metric gives 0, anything else gives 1.
        if (getWelvavexApp().isMetricUnits()) {
            this.selectedUnitIndex = 0;
        } else {
            this.selectedUnitIndex = 1;
        }
    }

	protected void refreshUnitSystem() {
		// normalize the selected unit index
		if (this.selectedUnitIndex != 0) {
			selectedUnitIndex = 1;
		}
		
        this.updateUnitSystemText();
	}
    
    private void updateUnitSystemText() {
		unitValueView.setText(unitSystems[selectedUnitIndex]);
    }
    
	/**
	 * Dispatches by view id. Only the unit-system views record pendingViewId, so only they are
	 * disabled while their dialog is open.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.clear_app) {			
			performAction(ACTION_CLEAR_APP);
		} else if (id == R.id.send_log) {
			performAction(ACTION_SEND_LOG);
		} else if (	id == R.id.unit_sys_rl ||
					id == R.id.unit_sys_val_tv ||
					id == R.id.unit_system_tv) {
			// handle displaying the unit system list dialog
			this.pendingViewId = id;
			performAction(REQUEST_UNIT_SYSTEM);
		}
	}
	
    public static void notifySettingsChanged(Context ctxt, boolean bCheckPunchId) {
    }

	protected String getClearCacheMessage() {
		return getString(R.string.Clear_Cache_Message);
	}
	
	protected void performAction(int action) {
		// The view is disabled before the in-progress check, so a rejected repeat tap on the same
		// view also leaves it disabled until a result arrives.
		View view = findViewById(pendingViewId);
		if (view != null) view.setEnabled(false);
		if (!actionInProgress) {
			actionInProgress = true;
		} else {
			return;
		}
		switch (action) {
		
		// handles the case where the About is selected from the menu
		case ACTION_ABOUT: {
			Class<?> aboutActivity = getAboutClass();
			if (aboutActivity != null) {
				Intent launchIntent = new Intent(this, aboutActivity);
				// The request code equals the action code so that onActivityResult can recognise
				// the About result, where RESULT_OK also finishes this screen.
				startActivityForResult(launchIntent, SettingsActivity.ACTION_ABOUT);
			}
			break;
		}
			
			// handles the case where the Help is selected from the menu
		case ACTION_HELP: {
			Class<?> helpActivity = getHelpClass();
			if (helpActivity != null) {
				Intent launchIntent = new Intent(this, helpActivity);
				startActivityForResult(launchIntent,ACTION_HELP);
			}
			break;
		}
			
		case ACTION_FEEDBACK: {			
			Class<?> feedbackActivity = getFeedbackClass();
			if (feedbackActivity != null) {
				// The log paths come from the getLogDirectory and getLogFileName hooks, and the
				// feedback screen receives them as the arrData extra.
				String arrData = DateFormatter.getLogPaths(this, 
						getLogDirectory(), getLogFileName());
				
				
				Intent launchIntent = new Intent(this, feedbackActivity);				
				launchIntent.putExtra("arrData",arrData);				
				startActivityForResult(launchIntent, ACTION_FEEDBACK);
			}
			break;
		}

		case ACTION_OTHER: {
			Class<?> otherActivity = getOtherClass();
			// getOtherClass returns null here, so this branch launches something only when a
			// subclass supplies a class.
			if (otherActivity != null) {
				Intent launchIntent = new Intent(this, otherActivity);
				startActivityForResult(launchIntent,ACTION_OTHER);     

			}
			break;
		}
			
		case ACTION_SEND_LOG: {
			String logToZipPaths = DateFormatter.getLogPaths(this, 
					getLogDirectory(), getLogFileName());
			sendLogByEmail(logToZipPaths);
			// No child activity result is awaited here, so the pending view and the flag are reset
			// at once instead of in onActivityResult.
			this.pendingViewId = -1;
			this.actionInProgress = false;
			break;
		}
			
		case REQUEST_UNIT_SYSTEM: {
			Intent launchIntent = new Intent(this, SettingsDialogActivity.class);
			// The dialog receives the current index and all labels, and returns the tapped
			// position under the same EXTRA_INDEX key.
			launchIntent.putExtra(SettingsDialogActivity.EXTRA_INDEX, selectedUnitIndex);
			launchIntent.putExtra(SettingsDialogActivity.EXTRA_DATA, unitSystems);
			launchIntent.putExtra(SettingsDialogActivity.EXTRA_TITLE, getString(R.string.Unit_System));
			startActivityForResult(launchIntent, REQUEST_UNIT_SYSTEM);
			break;
		}
		
		case ACTION_CLEAR_APP: {
			// Only asks for confirmation, using ACTION_CLEAR_APP as the dialog id and Yes/No as
			// the button labels.
			this.showAlertDialog(ACTION_CLEAR_APP, R.string.Clear_App_Data,
								getClearCacheMessage(),
								R.string.Yes, R.string.No);
			break;
		}
		default: {
			break;
		}
		}
	}
	

	/**
	 * Subclasses change which screens open by overriding these getters; a null return makes
	 * performAction skip the launch.
	 */
	public Class<?> getAboutClass() {
		return AboutActivity.class;
	}
	
	public Class<?> getHelpClass() {
		return HelpActivity.class;
	}
	
	public Class<?> getOtherClass(){
		return null;
	}
	
	public Class<?> getFeedbackClass(){
		return FeedbackActivity.class;
	}
	
	/**
	 * Both log hooks return null here and are passed as-is to DateFormatter.getLogPaths for the
	 * feedback and send-log actions.
	 */
	protected String getLogFileName() {
		return null;
	}
	
	protected String getLogDirectory() {
		return null;
	}
	
	protected void onSetupComplete() {}
	
	@Override
	protected int getRootViewId() {		
		return R.id.rootview;
	}
	/**
	 * The index is 0 for metric and 1 for the other system; the labels are filled in onCreate and
	 * the label view is bound there.
	 */
	public transient int selectedUnitIndex = 0;
	public String[] unitSystems = null;
	public transient TextView unitValueView = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	        boolean handled = true;
            // From the main page, any key code closes the screen with resultCode. Otherwise an
            // open dialog is dismissed first, and only then does the base class get the key.
            if (this.fromMainPage) {
                this.setResult(resultCode);
                this.finish();
            } else {
                // see if the popup is active so it can be handled
                if (dialog != null && dialog.isShowing()) {
                    // the popup is active, tell it to close
                    dialog.dismiss();
                } else {
                    handled = super.onKeyDown(keyCode, event);
                }
            }
	        return handled;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The pending view is re-enabled and the flag cleared for every request code, including
		// those passed on to the base class.
		View view = findViewById(pendingViewId);
		if (view != null){
			 pendingViewId = -1;
			view.setEnabled(true);
		}
		actionInProgress = false;
		switch (requestCode) {
		case ACTION_ABOUT:{

			if(resultCode==RESULT_OK) {
				finish();
			}
			break;
		}			
		case REQUEST_UNIT_SYSTEM: {
			// Needs both RESULT_OK and data, so backing out of the dialog leaves the unit
			// unchanged.
			if (data != null && resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					// Bundle.getInt returns 0 when the key is absent, so a result without an index
					// is read as metric.
					int selection = extras.getInt(SettingsDialogActivity.EXTRA_INDEX);
							
					if(-1 != selection) {
                        selectedUnitIndex = selection;
                        WelvavexBaseApplication welvavexBaseApplication = ((WelvavexBaseApplication) this.getApplication());
						// Index 0 stores unit system 0, and any other index stores 1, e.g. a
						// returned 1 stores 1.
						if (selectedUnitIndex == 0) {
							welvavexBaseApplication.setUnitSystem(0, getApplicationContext());
						} else {
							welvavexBaseApplication.setUnitSystem(1, getApplicationContext());
						}
       
						this.refreshUnitSystem();
                    }
				}
			}
			break;
		}
		// The share chooser result needs no handling beyond the reset above.
		case REQUEST_SHARE:
			break;
		case REQUEST_CLOSE:
			this.setResult(SettingsActivity.RESULT_OK_CODE);
			this.finish();
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;	
		}		
	}


    protected void onPrepareSettings() {}
    
    /**
     * Returns the speed unit based on the unit of measurement setting
     */
    
    public static String getSpeedUnit(Context context){
    	String unit="";
    	WelvavexBaseApplication welvavexBaseApplicaton = (WelvavexBaseApplication) context
				.getApplicationContext();
		boolean isMetricUnits = welvavexBaseApplicaton.isMetricUnits();
		if(!isMetricUnits){
			unit=context.getString(R.string.speed_unit_us);
		}
		else{
			unit=context.getString(R.string.speed_unit_metric);
		}
		
		return unit;
    	
    }
    /**
     * Returns the area unit based on unit of measure setting
     * @return the area unit
     */
    public static String getAreaUnit(Context context){
    	String unit="";
    	WelvavexBaseApplication welvavexBaseApplicaton = (WelvavexBaseApplication) context
				.getApplicationContext();
		boolean isMetricUnits = welvavexBaseApplicaton.isMetricUnits();
		if(!isMetricUnits){
			unit=context.getString(R.string.acre_abbreviation);
		}
		else{
			unit=context.getString(R.string.hectare_abbreviation);
		}
		
		return unit;
    	
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		this.onPauseHook();
	}
	
	/**
	 * Override this to perform any work on the pause method
	 */
	protected void onPauseHook() {}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
	
	
	public static double convertForUnitSystem(Context context, double value) {
		double result = value;
		
		WelvavexBaseApplication welvavexBaseApplicaton = (WelvavexBaseApplication) context
				.getApplicationContext();
		boolean isMetricUnits = welvavexBaseApplicaton.isMetricUnits();
		// For non-metric units the value is treated as metres and converted to feet by
		// GeodeticUtil; for metric units it is returned unchanged.
		if (!isMetricUnits) {
			result = GeodeticUtil.convertUnits(result, GeodeticUtil.UNIT_METRE,
					GeodeticUtil.UNIT_FOOT);
		}
		else { 
			result = 1.0 * result;
		}
		
		return result;
	}
	
	/**
	 * Returns <code>true</code> if the unit system switch is supported natively by the application; <code>false</code> otherwise.
	 */
	protected boolean supportsUnitSwitch() {
		return false;
	}
	
	protected void sendLogByEmail(String logToZipPaths) {		
		
		String subject = getString(R.string.dnt_maillogs_subject); 
		String body = getString(R.string.dnt_maillogs_subject);
		
		Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
		
		send.setType("application/zip");
		ArrayList<String> paths = new ArrayList<String>();
		// The path string from getLogPaths goes into EXTRA_TEXT as a one-element list, while the
		// files themselves go into EXTRA_STREAM below.
		paths.add(logToZipPaths);
		send.putExtra(Intent.EXTRA_TEXT, paths);
		send.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@fieldtools.example" });
		send.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		AppLogger mgr = AppLogger.getInstance(this);
	
		// The log is exported before anything is attached. On failure a storage alert is shown and
		// nothing is shared.
		boolean ok = mgr.exportFile(mgr.getLogDirectoryPath(), "LogFile.txt", mgr.getLogDirectoryPath()
				+ "log.txt", "log_old.txt");
		
		if(!ok) {
			this.showAlertDialogRes(REQUEST_CLOSE, R.string.error_title_sdcard, R.string.Unmount, R.string.ok);
		} else {
			
			//add crash log, do we have one?	
			File dirStorage = this.getExternalCacheDir();
			// The crash log is looked up in the external cache, or in the internal cache when no
			// external cache directory is available.
			if (dirStorage == null) dirStorage = this.getCacheDir();
			final File crashLog = new File (dirStorage, "CrashLog.txt");
			
			// export the dealer database and add it to the send
			boolean extStorage = DealerDatabaseHelper.useExternalStorage;
			String databaseName = "dealerDataStore.db";
			
			Uri fileUri = exportFileUri(extStorage, databaseName,
					DealerDatabaseHelper.externalDatabasePath);
			
			// A null URI means the database export failed and exportFileUri has already shown its
			// alert, so no chooser is opened.
			if (null != fileUri) {
				// ok send
				ArrayList<Uri> uris = new ArrayList<Uri>(crashLog.exists() ? 4 : 3);
				
				if (crashLog.exists()) {
					uris.add(Uri.fromFile(crashLog));
				}
					
				uris.add(Uri.fromFile(mgr.getLogFile()));
				uris.add(fileUri);

				ArrayList<Uri> extraUris = getExtraLogUris();
				if(null != extraUris && 0 != extraUris.size()){
					uris.addAll(extraUris);
				}
					
				String[] files = new String[uris.size()];
				int i = 0;
				for (Uri uri : uris) {
					// getPath turns each file URI back into a filesystem path, which is what
					// zipFiles takes.
					files[i++] = uri.getPath();
				}
				SimpleDateFormat dateformat = new SimpleDateFormat(
						"yyyy_MM_dd_HH_mm_ss");
				// The archive name is the current time in yyyy_MM_dd_HH_mm_ss form followed by
				// _log.zip, written to the logger's archive directory.
				File targetFileName = new File(
						AppLogger
								.getLogArchiveDirectory(getApplicationContext()),
						dateformat.format(new Date())
								+ "_log.zip");

				try {
				 	DateFormatter.zipFiles(files,
							targetFileName.getAbsolutePath());
					// After a successful zip, the single archive replaces the separate files. If
					// zipping throws, the files are still attached one by one.
					uris = new ArrayList<Uri>(1);
					uris.add(Uri.fromFile(targetFileName));
				} catch (IOException e) {
					e.printStackTrace();
				}
			
				// give the intent the extra stream
				send.putParcelableArrayListExtra(
						Intent.EXTRA_STREAM, uris);
    
				// show a chooser
				startActivityForResult(Intent
						.createChooser(send, body),
						REQUEST_SHARE);
			}
		}
	}
	
	/**
	 * Subclasses may return more file URIs to include; null or empty adds nothing.
	 */
	protected ArrayList<Uri> getExtraLogUris() {
		return null;
	}
	
	/**
	 * Copies the database named databaseName into the logger's export directory and returns a file
	 * URI there. With external storage the source is destinationPath, otherwise the app's database
	 * path. A failed export shows the storage alert and returns null.
	 */
	protected Uri exportFileUri(boolean extStorage, String databaseName,
			String destinationPath) {
		Uri result = null;
		AppLogger logger = AppLogger.getInstance(this);

		boolean ok = false;
		if (extStorage) {
			ok = logger
					.exportFile(logger.exportDirectory, databaseName,
							destinationPath, null);
			if(!ok) {
				this.showAlertDialogRes(REQUEST_CLOSE, R.string.error_title_sdcard, R.string.Unmount, R.string.ok);
			} else {
				File exportFile = new File(logger.exportDirectory,
						databaseName);
				result = Uri.fromFile(exportFile); 
			}
		} else {
			File toExternal = getDatabasePath(databaseName);
			ok = logger.exportFile(logger.exportDirectory, databaseName, toExternal.getAbsolutePath(), null);
			if(!ok) {
				this.showAlertDialogRes(REQUEST_CLOSE, R.string.error_title_sdcard, R.string.Unmount, R.string.ok);
			} else {
				File exportFile = new File(logger.exportDirectory, databaseName);
				result = Uri.fromFile(exportFile); 
			}
		}
		return result;
	}

}
