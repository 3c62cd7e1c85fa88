/*
 * Entry activity that restores the session user and clears splash and landmark edit state when the
 * app version changed or the last exit was not clean. It then records the current version. After
 * the base setup it may prompt about GPS, marks the app ready and, when the network is available,
 * fetches upgrade info into default SharedPreferences. onSplashDone sends the user to login or,
 * for a logged-in user, schedules sync and opens the farm map. onActivityResult continues the same
 * routing when login and other started activities return.
 */
package com.welvavex.agmantra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.updatecheck.lib.core.AnalyticsTracker;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.dbutil.DbLog;
import com.welvavex.agmantra.landmark.LandmarkManager;
import com.welvavex.agmantra.sync.service.SyncScheduler;
import com.welvavex.mobile.android.location.AndroidLocationProvider;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.position.PositionProvider;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MainPageActivity extends ScoutBaseActivity {
    
    public static final int REQUEST_CODE_LOGIN = 11;
    private static final String TAG = "MainPageActivity";
    
    /**
     * Passed through Session.getFixedUrl before the upgrade request is made.
     */
    private static final String APP_UPGRADE_URL = "https://appinfo.example/v1/mobile/upgrade/appUpgrade.json";

    public static final String DEVMODE_KEY = "devmode";
    public static final String MAP_DISPLAY_KEY = "Map_Display";

    public static final String IS_FROM_MAP_PAGE_KEY = "is_from_mappage";
    
    /**
     * Used as the source name given to unregisterSource.
     */
    private final static String CLASS_NAME = MainPageActivity.class.getSimpleName();

    private static long lastId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The user is loaded before super.onCreate, so it is already set when the base setup runs.
        if (currentUser == null) {
            currentUser = Session.getInstance(getApplicationContext()).getUser();
        }
        String appVersion = getAppVersion();
        // The version check must run before saveAppVersion overwrites the stored value. A first
        // start, with nothing stored, counts as changed.
        if (isVersionChanged(appVersion) || !wasExitProperly()) {
            resetSplash();
            LandmarkManager.getInstance(getApplicationContext()).storeEditFeatureId(-1);
        }
        saveAppVersion(appVersion);
        // Without a splash to wait for (it shows only when due), the start goes on at once.
        boolean splashDue = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showSplash", true);
        super.onCreate(savedInstanceState);
        DbLog.log(TAG, "CF OnCreate: intent = " + intent);
        
        showPendingDialog();
        
        // markReady comes before the splash check, because onSplashDone shows a start error
        // whenever isReady is false.
        getWelvavexApp().markReady();
        checkAppUpgrade();
        // Only on a fresh start; a recreated activity with saved state does not route again from
        // here.
        if (!splashDue && savedInstanceState == null) {
            onSplashDone();
        }
                
        
    }
    
    /*
     * Deletes the Agmantra folder in the background unless the database still has pending data.
     */

    private void deleteAgmantraFolder() {
        String folderPath = getAppDirectory();
        File folder = new File(folderPath);

        if (folder.exists()) {
            BackgroundTaskRunner.getInstance().runInBackground("DeleteAgmantraFolder", new BackgroundTaskRunner.TaskCallback() {
                @Override
                public void onPrepare() {
                }

                @Override
                public int onExecute() {
                    // The pending-data check runs in the background task, and the folder is kept
                    // whenever the store still has pending data.
                    if (!orgStore.hasPendingData()) {
                        DateFormatter.deleteFile(folderPath);
                    }

                    return 0;
                }

            });
        }
    }

    /*
     * Shows a dialog for enabling the GPS location indicator
     */
    @SuppressWarnings("deprecation")
    private void showPendingDialog() {
        // Acts only on devices with a GPS provider. If analytics is on and GPS is off, it turns
        // analytics off and shows dialog 79 through the deprecated showDialog.
        if (((AndroidLocationProvider) PositionProvider.getCurrentProvider()).hasGpsProvider()) {
            boolean gpsEnabled = ((AndroidLocationProvider) PositionProvider.getCurrentProvider()).isGpsEnabled();
            if (getOutdoorsApp().isAnalyticsEnabled() && !gpsEnabled) {
                getOutdoorsApp().disableAnalytics();
                showDialog(79);
            }
        }
    }

    /**
     * Shows an error if the application failed to start, otherwise opens login or the farm map
     */
    @Override
    protected void onSplashDone() {
        // When the app is not ready, an error dialog is shown and the activity finishes once that
        // dialog is dismissed by any means.
        if (!getWelvavexApp().isReady()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error).setMessage(R.string.error_starting_app)
                    .setPositiveButton(R.string.ok, null);
            AlertDialog alert = builder.create();
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            alert.show();
            // Cannot proceed - just kill the app
        } else {
            if (Session.getInstance(getApplicationContext()).needsLogin()) {
                openLogin();
            } else {
                // Sync services and the network receiver start only for a logged-in user, before
                // the map opens.
                SyncScheduler syncscheduler = SyncScheduler.getInstance(getApplicationContext());
                syncscheduler.scheduleAllServices();
                syncscheduler.registerNetworkReceiver();
                openFarmMap(); // already logged so open farm map
            }            
        }
    }
    
    /**
     * Requests for app upgrade info.
     */
    private void checkAppUpgrade() {
        if (DateFormatter.isNetworkAvailable(getApplicationContext())) {
            // Runs only with network available. The tracker is given the callback and the URL, and
            // saveUpgradeInfo receives the server's JSON.
            new AnalyticsTracker(this, new AnalyticsTracker.UpgradeCallback() {

                @Override
                public void onUpgradeInfo(JSONObject result) {
                    saveUpgradeInfo(result);

                }
            }, Session.getInstance(this).getFixedUrl(APP_UPGRADE_URL));
        }

    }
    
    /**
     * Parses the JSON response of server and saves.
     * @param result response from server.
     */
    private void saveUpgradeInfo(JSONObject result)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);      
        
        SharedPreferences.Editor editor = sharedPreferences.edit();
        
        // Dates arrive as month/day/year text and are stored as epoch milliseconds.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");
        Iterator<String> i = result.keys();
        
        try {
            // A missing date yields an empty string, which parse rejects. The resulting
            // ParseException skips commit, so nothing from this response is stored.
            editor.putLong("appPhaseOutDate", dateFormatter.parse(result.optString("appPhaseOutDate")).getTime());
            editor.putLong("appCutOffDate", dateFormatter.parse(result.optString("appCutOffDate")).getTime());
            editor.putString("redirectStoreUrl_Android", result.optString("redirectStoreUrl_Android"));
            
            while (i.hasNext()) {
                String key = i.next();
                // Every nested object value is stored as its JSON text under its own key.
                if (result.get(key) instanceof JSONObject) {
                    editor.putString(key, result.getJSONObject(key).toString());
                }
            }

            // commit writes synchronously, on whatever thread the callback runs on.
            editor.commit();
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void openLogin() {
        Intent intent = new Intent(this, ScoutLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, REQUEST_CODE_LOGIN);
        finish();
    }

    @Override
    protected int getRootViewId() {
        return R.id.rootview;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_LOGIN:
            if (resultCode == RESULT_OK) {
                openFarmMap(); // already logged so open farm map
            }
            break;
        // For request 29, result 2 unregisters this class as a source.
        case 29:
            if(resultCode==2){
                unregisterSource(CLASS_NAME);
            }
            break;
        case 100:
            // For request 100, result 0 with no data unregisters, result 0 with data opens login,
            // and any other result continues as after the splash.
            if(resultCode == 0){
                if (data == null)
                {
                    unregisterSource(CLASS_NAME);
                }
                else{
                    openLogin();
                }
            }else
                onSplashDone();

            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void enableDryRunForInternalServer() {
        String url = prefs.getServerUrl();
        if (url != null) {
            // A server URL that contains any of these substrings switches Google Analytics to dry
            // run, so hits are not sent.
            if (url.contains("vendor.example") || url.contains("partner.example") || url.contains("ag.cf.vendor.example") || url.contains("agcf")) {
                DbLog.log(TAG, "setDryRun to true for :" + url);
                GoogleAnalytics.getInstance(this.getApplicationContext()).setDryRun(true);
            }
        }

    }
    private void openFarmMap() {
        enableDryRunForInternalServer();
        Intent intent = new Intent(this, FarmMapActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing map activity and removes those above it.
        // finish then takes this page off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        DbLog.log(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        DbLog.log(TAG, "onRestart()");
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        DbLog.log(TAG, "CF onDestroy");
        super.onDestroy();
    }

    private void saveAppVersion(String versionName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("app_version", versionName);
        editor.apply();
    }
    
    /**
     * Check if the version is changed.
     * @param versionName
     * @return true if version is changed otherwise false.
     */
    
    private boolean isVersionChanged(String versionName) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String previousAppVersion = pref.getString("app_version", null);
        if (previousAppVersion == null || !previousAppVersion.equals(versionName)) {
            return true;
        }
        return false;
    }
    
    /**
     * Get the app version.
     * @return app version. VersionName.VersionCode
     */
    public String getAppVersion() {
        // Stays empty if the package lookup fails, and is then compared with the stored version
        // like any other string.
        String versionName = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Joins versionName and versionCode with a dot, so a new build with the same name
            // still counts as a version change.
            versionName = pinfo.versionName + "." + pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }
    
    @Override
    protected int getIconResId() {
        return R.drawable.logo;
    }

}
