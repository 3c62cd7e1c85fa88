/*
 * Login screen that loads its layout, pre-fills the last saved username and sends the editor
 * actions of both fields to attemptLogin. attemptLogin rejects an empty username or password with
 * a warning dialog and otherwise calls performLogin, which does nothing here. Subclasses fill the
 * hooks: performPendingLogin on every onResume, saveFormState on every onPause, the logo resource
 * and the reseller screen. The username is kept in default shared preferences under one key,
 * written by static saveUsername and read by getSavedUsername.
 */
package com.welvavex.ag.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.ag.AgBaseActivity;
import com.welvavex.ag.settings.SettingsActivity;
import com.welvavex.agcore.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;

public class LoginActivity extends AgBaseActivity {

	/**
	 * The key shared by saveUsername and getSavedUsername; both use the default shared preferences
	 * file.
	 */
	private static final String PERSIST_USERNAME_KEY = "persist_username";
	/**
	 * Request codes for the reseller and settings screens that onClick starts for a result.
	 */
	protected static final int RESELLER_REQUEST_CODE = 1;
	protected static final int SETTINGS_REQUEST_CODE = 2;
	/**
	 * Dialog id passed to showAlertDialogRes when a field is empty.
	 */
	public static final int DIALOG_WARNING = 2;
	
	protected transient EditText usernameField = null;
	protected transient EditText passwordField = null;
	
	/**
	 * onActivityResult clears this; nothing in this class sets it.
	 */
	protected transient boolean activityResultPending = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// The settings button is made visible only when isProVersion returns true; otherwise it
		// keeps its visibility from the layout.
		if(this.isProVersion(this)){
			TextView settings = (TextView) this.findViewById(R.id.settings_btn);
			settings.setVisibility(View.VISIBLE);
		}

		usernameField = (EditText) findViewById(R.id.et_usename);
		passwordField = (EditText) findViewById(R.id.et_password);

		EditorActionHandler editorActionHandler = new EditorActionHandler();
		usernameField.setOnEditorActionListener(editorActionHandler);
		passwordField.setOnEditorActionListener(editorActionHandler);

		// getSavedUsername returns null when nothing has been saved.
		usernameField.setText(this.getSavedUsername());

		ImageView image = (ImageView)findViewById(R.id.img_vertical_logo);

		// -1 means no logo override, so the layout's image stays.
		if(this.getLogoResource() != -1){
			Resources resources = this.getResources();
			image.setImageDrawable(resources.getDrawable(this.getLogoResource()));
		}

		final GestureDetector gestureDetector = new GestureDetector(
				new WelvavexBaseActivity.FlingListener(this));
		// Touches on the logo go to the fling detector, and its result tells the view whether the
		// event was consumed.
		image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	protected int getLogoResource(){
		return -1;
	}

	/** Shows or hides the settings button, whatever the version. */
	protected void enableSettings(boolean enabled) {
		findViewById(R.id.settings_btn).setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		performPendingLogin();
	}

	/** Runs a login that waits for this screen to show again; subclasses set one up. */
	protected void performPendingLogin() {
	}
	
	/**
	 * Dispatches by view id. The reseller and settings screens start for a result with CLEAR_TOP
	 * and SINGLE_TOP, so an existing instance is reused; a null class, the base reseller default,
	 * does nothing.
	 */
	public void onClick(View v) {
		int viewId = v.getId();
		
		if(viewId == R.id.btn_login){
			this.attemptLogin();
		} else if (viewId == R.id.reseller_loc){

			Class<?> cls = this.getResellerActivityClass();

			if(cls != null){
				Intent intent = new Intent(this, cls);
				intent.putExtra("from_main_page", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, RESELLER_REQUEST_CODE);
			}
			
		} else if (viewId == R.id.settings_btn) {
			Class<?> cls = this.getSettingsActivityClass();
			if(cls != null){
				Intent intent = new Intent(this, cls);
				intent.putExtra("from_main_page", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(intent, SETTINGS_REQUEST_CODE);
			}			
		}
	}	
	
	protected void attemptLogin() {
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		// Only exactly empty text is rejected; whitespace-only input goes on to performLogin.
		if(username.equals("") || password.equals("")){
			this.showAlertDialogRes(DIALOG_WARNING, R.string.warning,
					R.string.Username_Password_Empty_error, R.string.Ok);
		} else {
			this.performLogin(username, password);
		}
	}
	
	protected void performLogin(String username, String password){
		
	}
	
	public Class<?> getResellerActivityClass(){
		return null;
	}
	
	public Class<?> getSettingsActivityClass(){
		return SettingsActivity.class;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		this.activityResultPending = false;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected int getRootViewId() {
		return R.id.rootview;
	}
	
	public String getSavedUsername(){		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString(LoginActivity.PERSIST_USERNAME_KEY, null);	
	}
	
	public static void saveUsername(Context context, String username){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PERSIST_USERNAME_KEY, username);
		// apply() writes in the background without blocking, so a read right after may still run
		// before the write reaches disk.
		editor.apply();
	}
	
	private class EditorActionHandler implements TextView.OnEditorActionListener {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Fires on the Search or Done IME actions, or on any key event that is a key-down or
			// carries the Enter key code. Returning false leaves the default editor handling in
			// place.
			if (actionId == EditorInfo.IME_ACTION_SEARCH
					|| actionId == EditorInfo.IME_ACTION_DONE 
					|| (event != null && (event.getAction() == KeyEvent.ACTION_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
				
				LoginActivity.this.attemptLogin();
			}
			return false;
		}
	}
	
	@Override
	protected void onPause() {
		// Form state is saved before the superclass pause runs.
		this.saveFormState();
		super.onPause();
	}
	
	public void saveFormState(){
		
	}
}
