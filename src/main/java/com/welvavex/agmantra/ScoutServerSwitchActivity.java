/*
 * Server selection screen: each fixed-server button writes its server type to Session and finishes
 * with RESULT_OK, and Cancel finishes with RESULT_CANCELED. "Other" opens InfoEntryActivity to
 * collect a custom address. When that returns, onActivityResult stores the URL and switches the
 * type to SERVER_OTHER. applySelection saves the current type in default shared preferences, and
 * getLastSelectedServer reads it back, falling back to Session's default for the build type.
 */
package com.welvavex.agmantra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.welvavex.ag.settings.ServerSwitchActivity;
import com.welvavex.agmantra.api.Session;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.dialog.InfoEntryActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class ScoutServerSwitchActivity extends ServerSwitchActivity {

	/**
	 * Preference key written by applySelection and read by getLastSelectedServer, where -1 means
	 * nothing has been saved yet.
	 */
	public static final String SERVER_SELECTION_KEY2 = "server_selection";
	/**
	 * Host captured in onCreate, before any button changes the server type.
	 */
	private String previousServerUrl = null;
	private transient Session settings = null;
	/**
	 * Only this code with RESULT_OK is handled locally. A cancelled entry goes to the superclass
	 * and leaves this screen open.
	 */
	private static final int REQUEST_OTHER_SERVER = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = Session.getInstance(getApplicationContext());
		previousServerUrl = settings.getHost();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.productionserver:
			settings.setServerType(Session.SERVER_PRODUCTION);
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.testserver:
			settings.setServerType(Session.SERVER_TEST);
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.devserver:
			settings.setServerType(Session.SERVER_DEV);
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.releaseserver:
			settings.setServerType(Session.SERVER_RELEASE);
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.otherserver:
			Intent intent = new Intent(this, InfoEntryActivity.class);
			intent.putExtra("entryname", getString(R.string.dnt_Other_Server));
			intent.putExtra("hint", getString(R.string.dnt_Enter_Server_URL));
			intent.putExtra("entry_mode", 1);
			String URL = settings.getOtherServerUrl();
			if(URL.trim().length() == 0) {
				// Prefill with the current custom server address
				if(settings.getServerType() == Session.SERVER_OTHER) {
					StringBuffer buffer = new StringBuffer();
					buffer.append(settings.getScheme());
					buffer.append("://").append(settings.getHost());
					URL = buffer.toString();
				}
			}
			intent.putExtra("entrytxt",  URL);
			intent.putExtra("returnactivity", WelvavexBaseActivity.class.getCanonicalName());
			
			startActivityForResult(intent, REQUEST_OTHER_SERVER);
			break;
		case R.id.cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(REQUEST_OTHER_SERVER == requestCode 
				&& resultCode == RESULT_OK) {
			// A missing result intent, extras bundle or entry leaves the type unchanged and the
			// screen open.
			if(data != null) {
				Bundle args = data.getExtras();
				if(args != null) {
					String URL = args.getString("entrytxt");
					if(URL != null) {
						// A blank entry is replaced by the example URL from resources rather than
						// being stored empty.
						if(URL.trim().length() == 0) {
							URL = getString(R.string.dnt_example_URL);
						}
						settings.setOtherServerUrl(URL);
						// The URL is stored before the type switches to SERVER_OTHER.
						settings.setServerType(Session.SERVER_OTHER);
						setResult(RESULT_OK);
						finish();
					}
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private int probeServerUrl(final String serverUrl) {
		try {
			URL urlConnect = new URL(serverUrl);
			HttpURLConnection connection = (HttpURLConnection) urlConnect.openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setRequestMethod("HEAD");
			connection.connect();
			connection.getResponseCode();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		String currentServerUrl = settings.getHost();
		if(!previousServerUrl.equals(currentServerUrl)) {
			
		}
	}
	
	@Override
	protected void applySelection() {
		SharedPreferences.Editor sharedPrefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		sharedPrefEditor.putInt(SERVER_SELECTION_KEY2, settings.getServerType());
		// commit writes synchronously, so getLastSelectedServer sees the new value as soon as this
		// returns.
		sharedPrefEditor.commit();
	}
	
	public static int getLastSelectedServer(Context context) {
		int serverType = PreferenceManager.getDefaultSharedPreferences(context).getInt(SERVER_SELECTION_KEY2, -1);
		// -1 is the default passed to getInt above, so it only appears when no selection was ever
		// saved.
		if(serverType == -1) {
			serverType = Session.getInstance(context).getDefaultServerType(WelvavexBaseActivity.getBuildType(context));
		}
		Log.i("ACDC", "getLastSelectedServer: "+ serverType);
		return serverType;
	}
	
	@Override
	protected int getRootViewId() {
		return R.id.rootview;
	}
}
