/*
 * Configures the shared About screen for this app. The constructor sets the app key, and onCreate
 * reads the menu selection before the superclass setup runs. The overridden getters give the base
 * screen its logo, its tour and help activities, and the pages it links to. Request 101 with
 * result code 2 opens settings, and logOut stores the flag before logging the user out.
 */
package com.welvavex.agmantra;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.welvavex.ag.settings.AboutActivity;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.login.LoginResultHandler;
import com.welvavex.dealer.DealerCallback;
import com.welvavex.mobile.android.ScoutApplication;

public class ScoutAboutActivity extends AboutActivity implements View.OnClickListener, DealerCallback{
	private static final String privacyUrl = "http://www.vendor.example/Privacy.aspx";
	private static final String dataUseUrl = "https://www.fieldportal.example/DataUse";
	private static final String helpPage   = "Scout-Help.html";
	private static final String eulaUrl    = "https://www.fieldportal.example/legal/eula/";
	private static final String legalNoticesPage = "legalnotices.html";
	
	private transient LoginResultHandler sessionHelper = null;
	private transient Session settingsStore = null;
	
	public ScoutAboutActivity() {
		// The key is set in the constructor, so it is in place before any lifecycle callback runs.
		setAppKey(ScoutBaseActivity.APP_KEY);
	}
	
	@Override
	public String getScreenName() {
		return getString(R.string.ScoutScreen_About);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Menu_Selection is read before super.onCreate, so displayMode already holds it while the
		// superclass setup runs; with no extras it keeps its default.
		Bundle extras = getIntent().getExtras();
		if(extras != null)
			displayMode = extras.getInt("Menu_Selection");
		super.onCreate(savedInstanceState);
		
		sessionHelper = new LoginResultHandler(this);
		settingsStore = Session.getInstance(this.getApplicationContext());
	}
	
	@Override
	protected void logOut(boolean logType){
		// The flag is stored first; then the shared logout path runs with true.
		Session.getInstance(this.getApplicationContext()).setSettingFlag(logType);
		ScoutSettingsActivity.logOutUser(this, true);
	}

	@Override
	public void onUpdate() {
		navigationFragment.refreshMenu();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case 101:
			if (resultCode == 2)
				((ScoutApplication)this.getApplication()).openSettings(this);
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	protected Drawable getLogoDrawable(){
		return getResources().getDrawable(R.drawable.logo_vertical);
	}
	
	@Override
	protected Class<?> getHighlightsActivity(){
		return MiniTourActivity.class;
	}
	
	@Override
	protected Class<?> getLinkActivity(){
		return ScoutHelpActivity.class;
	}
	
	@Override
	protected String getDataConsentUrl(){
		return dataUseUrl;
	}
	
	@Override
	protected String getPrivacyPolicyUrl(){
		return privacyUrl;
	}
	
	@Override
	protected String getTermsOfUseUrl(){
		return eulaUrl;
	}
	
	/**
	 * Help and legal notices are given as bare page names, while the data-use, privacy and terms
	 * links are full web addresses.
	 */
	@Override 
	protected String getLegalNoticesUrl(){
		return legalNoticesPage;
	}
	
	@Override 
	protected String getHelpUrl(){
		return helpPage;
	}
}
