/*
 * Login screen: it handles the login, forgot-password and sign-up clicks and hands the entered
 * credentials to a LoginResultHandler, which does the sign-in. On debuggable builds it prefills
 * credentials picked by the server type stored in Session. When an update check is due, it sets
 * one up and runs it. A successful sign-up returns its credentials through onActivityResult, which
 * fills the fields and sets pendingLogin; performPendingLogin then submits them once. Session
 * holds the server type, impersonation and login-as-me state that the login paths read or change.
 */
package com.welvavex.agmantra;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.updatecheck.lib.core.AnalyticsTracker;
import com.welvavex.ag.login.LoginActivity;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.fragment.ImpersonateUserFragment;
import com.welvavex.agmantra.login.LoginResultHandler;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.view.FontLoader;

public class ScoutLoginActivity extends LoginActivity implements View.OnClickListener {
	
	/**
	 * Extra keys that onActivityResult reads from the sign-up result to fill the username and
	 * password fields.
	 */
	public static final String USER_NAME_EXTRA = "user_name";
	public static final String PASSWORD_EXTRA = "password";
	/**
	 * Tag under which showImpersonationDialog adds the dialog to the support fragment manager.
	 */
	private static final String IMPERSONATION_FRAGMENT_TAG = "Impersonation_Fragment";

	/**
	 * Only results carrying this code are handled here; onActivityResult passes every other code
	 * to the superclass.
	 */
	private static final int REQUEST_SIGN_UP = 1000;
	
	/**
	 * Credential pairs used only by the debuggable-build prefill in onCreate, one pair per server
	 * type value checked there.
	 */
	private static final String TEST_EMAIL_RELEASE = "release.tester@mail.example";
	private static final String TEST_PASSWORD_RELEASE = "RELEASE_PASSWORD_PLACEHOLDER";
	
	private static final String TEST_EMAIL_ONE = "dev.tester@mail.example";
	private static final String TEST_PASSWORD_ONE = "DEV_PASSWORD_PLACEHOLDER";

	private static final String TEST_EMAIL_TWO = "qa.tester@mail.example";
	private static final String TEST_PASSWORD_TWO = "QA_PASSWORD_PLACEHOLDER";
	
	private static final String TEST_EMAIL_THREE = "prod.tester@mail.example";
	private static final String TEST_PASSWORD_THREE = "PROD_PASSWORD_PLACEHOLDER";

	private static final String SUPPORT_EMAIL = "support@helpdesk.example";
	private static final String SUPPORT_PASSWORD = "SUPPORT_PASSWORD_PLACEHOLDER";

	private static final String REGISTER_URL = "https://support.example/services/Accounts/register?service=https://account.example/signin-cas?returnUrl=https%3A%2F%2Fdashboard.example%2F";
	/**
	 * Opened in an external viewer through an ACTION_VIEW intent from onClick.
	 */
	private static final String FORGOT_PASSWORD_URL = "https://support.example/services/Accounts/forgotpassword?service=https%3A%2F%2Fwww.portal.example%2Flogin";
	/**
	 * Passed through Session.getFixedUrl before it is given to the update checker.
	 */
	private static final String VERSION_INFO_URL = "https://cdn.example/v1/mobile/versions/app/android/versionInfo.json";

	/**
	 * Both stay null until onCreate assigns them, so the click and login methods must not run
	 * before it.
	 */
	private LoginResultHandler loginHandler = null;
	private transient Session settings = null;
	private transient AgDatabase helper = null;
	
	/**
	 * Set after a successful sign-up and cleared once performPendingLogin has submitted the
	 * fields, so the sign-up credentials go out only once.
	 */
	private boolean pendingLogin = false;

	public ScoutLoginActivity() {
		super();
		// The app key is set in the constructor, so it is in place before any lifecycle callback
		// runs.
		setAppKey("APP_KEY_PLACEHOLDER");
	}
	
	@Override
	public String getScreenName() {
		return getString(R.string.ScoutScreen_Login);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		enableSettings(true);
        TextView btn = (TextView) findViewById(R.id.settings_btn);
        // The settings button shows a glyph from the icon font instead of an image, so its text is
        // an icon character resource.
        btn.setTypeface(FontLoader.getTypeface(WelvavexBaseApplication.FONT_ICONS_FILE, getApplicationContext()));
        btn.setText(R.string.f_settings_icon);
		btn.setOnClickListener(this);
		
		loginHandler = new LoginResultHandler(ScoutLoginActivity.this);
		settings = Session.getInstance(getApplicationContext());
		
		EditText emailEditText = (EditText) findViewById(R.id.et_usename);
		EditText passwordEditText = (EditText) findViewById(R.id.et_password);
		// Debug builds prefill test credentials for the selected server
		if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			// Values 3, 2, 4 and 1 each select one pair; any other value leaves both fields
			// untouched.
			int serverType = settings.getServerType();
			if(serverType == 3) {
				emailEditText.setText(TEST_EMAIL_RELEASE);
				passwordEditText.setText(TEST_PASSWORD_RELEASE);
			} else if(serverType == 2) {
				emailEditText.setText(TEST_EMAIL_TWO);
				passwordEditText.setText(TEST_PASSWORD_TWO);
			} else if(serverType == 4) {
				emailEditText.setText(TEST_EMAIL_THREE);
				passwordEditText.setText(TEST_PASSWORD_THREE);
			} else if(serverType == 1) {
				emailEditText.setText(TEST_EMAIL_ONE);
				passwordEditText.setText(TEST_PASSWORD_ONE);
			}
		}
		
		Button loginBtn = (Button) findViewById(R.id.btn_login);
		loginBtn.setOnClickListener(this);
		FrameLayout rootFrame = (FrameLayout) findViewById(R.id.rootview);
		Drawable bgDrawable = getResources().getDrawable(R.drawable.app_bg_screen);
		// Alpha 70 out of 255 draws the background at about 27% opacity.
		bgDrawable.setAlpha(70);
		rootFrame.setBackgroundDrawable(bgDrawable);
		checkForUpdate();
	}

	private void checkForUpdate() {
		// When no daily check is due, nothing is configured and no check runs.
		boolean dailyCheckDue = DateFormatter.isDailyCheckDue(getApplicationContext());
		if (dailyCheckDue) {
			AnalyticsTracker updateChecker = AnalyticsTracker.getInstance(getApplicationContext());
			updateChecker.setActivity(this);
			updateChecker.setUpdateUrl(Session.getInstance(this).getFixedUrl(VERSION_INFO_URL));
			updateChecker.setUpdateText(R.string.update_now);
			updateChecker.setRemindText(R.string.remaind_me);
			updateChecker.setIgnoreText(R.string.ignore_this);
			updateChecker.setCancelable(true);
			updateChecker.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
			updateChecker.setTitle(R.string.new_update_available);
			updateChecker.setCheckInterval(24);
			updateChecker.check();
		}
	}
	
	@Override
	protected int getLogoResource() {
		return R.drawable.logo;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			// Impersonation is cleared before every button login, while loginAsMe calls
			// attemptLogin without clearing it.
			settings.clearImpersonation();
			attemptLogin();
			break;
		case R.id.forgot_password:
			Uri forgotPasswordUri = Uri.parse(FORGOT_PASSWORD_URL);
			Intent forgotPasswordIntent = new Intent(Intent.ACTION_VIEW, forgotPasswordUri);
			startActivity(forgotPasswordIntent);
			break;
		case R.id.signup:
			Intent signUpIntent = new Intent(this, SignUpActivity.class);
			// The result comes back to onActivityResult under REQUEST_SIGN_UP.
			startActivityForResult(signUpIntent, REQUEST_SIGN_UP);
			break;
		default:
			// Clicks on any other view, including the settings button, go to the base class.
			super.onClick(v);
			break;
		}
	}

	public void showImpersonationDialog() {
		// Posted to the UI thread so callers on other threads can use it, because fragment
		// transactions must run on the main thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				FragmentManager manager = ScoutLoginActivity.this.getSupportFragmentManager();
				ImpersonateUserFragment dialogFragment = new ImpersonateUserFragment();
				dialogFragment.show(manager, IMPERSONATION_FRAGMENT_TAG);
			}
		});
	}
	
	@Override
	protected void performLogin(String username, String password) {
		// The keyboard is hidden, a progress dialog shown and the sign-in event tracked, all
		// before the handler gets the credentials.
		hideKeyboard();
		showProgressDialogRes(R.string.logging_in);
		trackEventRes(R.string.ScoutCategory_Login, R.string.CommonAction_SignIn);
		loginHandler.login(username, password);
	}
	
	public void loginAsMe() {
		// The flag is stored as the string "true" in Session before the normal login path starts.
		settings.putString("login_as_me", Boolean.TRUE.toString());
		attemptLogin();
	}
	
	/**
	 * Unlike performLogin, no credentials are passed and no event is tracked; the handler starts
	 * its own login step.
	 */
	public void startLoginProcessing() {
		hideKeyboard();
		showProgressDialogRes(R.string.Login_Processing);
		loginHandler.startLogin();
	}
	
	@Override
	protected void performPendingLogin() {
		// The field text is read at this point, so edits made after the sign-up result are what
		// gets submitted. The superclass is called whether or not a login was pending.
		if (pendingLogin) {
			EditText emailEditText = (EditText) findViewById(R.id.et_usename);
			EditText passwordEditText = (EditText) findViewById(R.id.et_password);
			performLogin(emailEditText.getText().toString(), passwordEditText.getText().toString());
			pendingLogin = false;
		}
		super.performPendingLogin();
	}
	
	@Override
	protected void onResume() {
		// The GPS prompt check runs before super.onResume.
		checkGpsPrompt();
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The inherited activityResultPending flag is cleared for every result, whatever the
		// request code.
		activityResultPending = false;
		if(requestCode == REQUEST_SIGN_UP) {
			if(resultCode == RESULT_OK) {
				EditText emailEditText = (EditText) findViewById(R.id.et_usename);
				EditText passwordEditText = (EditText) findViewById(R.id.et_password);
				String userName = data.getStringExtra(USER_NAME_EXTRA);
				String password = data.getStringExtra(PASSWORD_EXTRA);
				// The fields are only filled here; the login itself waits for performPendingLogin.
				emailEditText.setText(userName);
				passwordEditText.setText(password);
				pendingLogin = true;
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected int getRootViewId() {
		return R.id.rootview;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	protected void saveSettingFlag(boolean flag) {
		// The flag is stored before the user is logged out, so the new value is in place when the
		// logout runs.
		Session.getInstance(getApplicationContext()).setSettingFlag(flag);
		ScoutSettingsActivity.logOutUser(this, true);
	}

	@Override
	public Class<?> getSettingsActivityClass() {
		return ScoutSettingsActivity.class;
	}

	@Override
	public Class<?> getResellerActivityClass() {
		return ScoutDealerActivity.class;
	}

	@Override
	public void saveFormState() {
		// The saved name comes from Session, not from the username field; when Session has no
		// name, nothing is saved.
		String userId = settings.getUserName();
		if(userId != null) {
			saveUsername(this, userId);
		}
		
	}
}
