/*
 * Dealer map screen with a navigation drawer. onCreate gathers the session, database and logger
 * singletons, configures the toolbar and turns location on. setupDrawer looks up the drawer
 * fragment on each resume, or when the home button opens the drawer; while the drawer is open, the
 * home button or any key closes it instead. onActivityResult handles the same exit, settings and
 * organization codes as the base activity, and unregisterSource tears down shared state before
 * closing the app.
 */
package com.welvavex.agmantra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.fragment.ScoutHomeMenuFragment;
import com.welvavex.agmantra.login.LoginResultHandler;
import com.welvavex.dealer.DealerCallback;
import com.welvavex.dealer.activity.DealerMapActivity;
import com.welvavex.mobile.android.ScoutApplication;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.log.AppLogger;
import com.welvavex.mobile.view.FontLoader;

public class ScoutDealerActivity extends DealerMapActivity implements DealerCallback {

	private transient LoginResultHandler sessionHelper = null;
	private transient Session prefs = null;
	public transient Session prefsStore = null;
	public AgDatabase orgStore = null;
	
	protected AppLogger logger = null;
	
	private ScoutHomeMenuFragment homeMenu = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sessionHelper = new LoginResultHandler(this);
		logger = AppLogger.getInstance(this.getApplicationContext());
		orgStore = AgDatabase.getInstance(this.getApplicationContext());
		prefsStore = Session.getInstance(this.getApplicationContext());
		prefs = Session.getInstance(this.getApplicationContext());
		// After the toolbar is configured, location is enabled while its service is marked as not
		// started.
		releaseKeyguardLock();
		setLocationEnabled(true);
		setLocationServiceStarted(false);
	}
	
	@Override
	public String getScreenName() {
		return getString(R.string.ResellerScreen_ResellerMap);
	}
	
	private void releaseKeyguardLock(){ 
        ActionBar ab = getSupportActionBar();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        
        // Both branches disable the home button and the up arrow; only when the screen was not
        // opened from the main page does the toolbar get a navigation icon drawn from the
        // f_menu_btn glyph.
        if(fromMainPage){
        	ab.setHomeButtonEnabled(false);  
        	ab.setDisplayHomeAsUpEnabled(false);
        }
        else {
        	ab.setHomeButtonEnabled(false);  
        	ab.setDisplayHomeAsUpEnabled(false);
        	
        	toolbar.setNavigationIcon(createActionIcon(R.string.f_menu_btn, 
        			(int)getResources().getDimension(R.dimen.action_bar_action_item_text_size)));
        }
	}
	
	/**
	 * Same three-state glyph icon as the base activity's createActionBarIcon: the pressed and
	 * focused copies use the yellow color.
	 */
	public Drawable createActionIcon(int id, int font_size) {
		Typeface iconTypeFace = FontLoader.getTypeface(
				WelvavexBaseApplication.FONT_ICONS_FILE, this.getApplicationContext());
		
		int numWidth = (int) getResources().getDimension(R.dimen.action_bar_action_item_size);
		int numHeight = numWidth;
		String iconText = new String(getString(id));
		
		Drawable normalDrawable = createTextDrawable(new String[] { iconText }, this, numWidth, numHeight,
				new int[] { font_size }, new int[] { -1 }, iconTypeFace, new int[] { 2 }, -1,
				-1, -1, false, -1, -1.0F);
		
		Drawable pressedDrawable = createTextDrawable(new String[] { iconText }, this, numWidth, numHeight,
				new int[] { font_size }, new int[] { getResources().getColor(R.color.welvavex_yellow) }, iconTypeFace, new int[] { 2 }, -1,
				-1, -1, false, -1, -1.0F);

		Drawable focusedDrawable = createTextDrawable(new String[] { iconText }, this, numWidth, numHeight,
				new int[] { font_size }, new int[] { getResources().getColor(R.color.welvavex_yellow) }, iconTypeFace, new int[] { 2 }, -1,
				-1, -1, false, -1, -1.0F);
		
        return createStateDrawable(normalDrawable, pressedDrawable, focusedDrawable);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean selection = false;
		
		// Any key, not only back, closes an open drawer and is reported as handled.
		if(homeMenu != null && homeMenu.isDrawerOpen()) {
			homeMenu.closeDrawer();
			selection = true;
		} else
			selection = super.onKeyDown(keyCode, event);

		return selection;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case 29:
			if (resultCode == 2)
				unregisterSource(ScoutDealerActivity.class.getSimpleName());
			break;
		case 101:
			if (resultCode == 2)
				((ScoutApplication)this.getApplication()).openSettings(this);
			break;
        case 102:
            if (resultCode == RESULT_OK && data != null){
                Bundle extras = data.getExtras();
                String id = extras.getString("selected_org_id");
                
                prefs.setResultHandler(sessionHelper);
                prefs.selectOrganization(this, id);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        	break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	public boolean checkGpsPrompt(){
		boolean gpsPrompt = false;
		
		// True only when the drawer fragment exists and its drawer is open.
		if(homeMenu != null && homeMenu.isDrawerOpen())
			gpsPrompt = true;
		
		return gpsPrompt;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
        	// Home closes an open drawer; otherwise showGpsDialog sets up the drawer and opens it.
        	// The method returns true for every item and ignores super's result.
        	if(checkGpsPrompt())
    			homeMenu.closeDrawer();
        	else
        		this.showGpsDialog();
            break;
        default:
        	super.onOptionsItemSelected(item);
            break;
        }
		return true;
	}
	
	private void setupDrawer() {
		// The fragment is looked up only while homeMenu is null, so a failed lookup is retried on
		// later calls. A layout with no drawer_layout returns before the lock below.
		if(homeMenu == null){
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			if(drawer == null)
				return;
			homeMenu = (ScoutHomeMenuFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
			
			drawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
			
			if(homeMenu != null){
				Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
				homeMenu.setupDrawer(drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
			}
		}
		
		// When opened from the main page, the drawer is locked closed so it cannot be swiped open.
		if(fromMainPage){
			DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle only when setupDrawer has already found the fragment.
		if(homeMenu != null)
			homeMenu.syncDrawerToggle();
	}
	
	public void showGpsDialog(){
		setupDrawer();
		if(homeMenu != null)
			homeMenu.openDrawer();
	}
	
	@Override
	public Dialog onCreateDialog(int id){
		Dialog dialog = null;
		
		switch(id){
		case 79:
			AlertDialog.Builder builder = null;
			
			// API 22 (LOLLIPOP_MR1) and later use the dialog theme; older versions use the default
			// builder.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) 
			    builder = new AlertDialog.Builder(this, R.style.AlertDialogActivityTheme);
			else
			    builder = new AlertDialog.Builder(this);
			
			// The message is formatted with the app name. The positive button, labelled cancel,
			// only dismisses; the negative button, labelled Settings, opens the system location
			// source settings.
			builder.setTitle(R.string.Gps_Title)
					.setMessage(String.format(getString(R.string.Gps_Disabled), getString(R.string.app_name)))
					.setCancelable(true)
					.setPositiveButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
					.setNegativeButton(R.string.Settings,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivity(settingsIntent);
								}
			
							});
			
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public void unregisterSource(String source) {
		
		// Shared state is released before closeApp: the dealer cache is disposed, the exit and
		// GPS-prompt flags are set, the session is cleared and the logger is closed.
		if (dealerManager != null)
			dealerManager.dispose();
        
        setExitProperly(true);
        setPromptGps(true);
        prefsStore.clear();
        
        Log.i(source, "close app");
        
        if(logger != null)
        	logger.close();
        
        getWelvavexApp().closeApp(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(homeMenu != null)
			homeMenu.collapseDrawer();
	}
	
	@Override
	public void onUpdate() {
		if(homeMenu != null){
			homeMenu.refreshMenu();
			homeMenu.updateHeader();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// setupDrawer runs on every resume, so a fragment that was missing earlier is picked up
		// once it is attached.
		refreshDrawer();
	}
	
	private void refreshDrawer(){
		setupDrawer();
	}
}
