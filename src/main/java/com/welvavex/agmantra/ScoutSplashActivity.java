/*
 * Splash screen that, after a two-second delay, decides whether the app database must be
 * initialised and whether the licence agreement page must be shown before moving on. The delayed
 * runnable checks acceptance and the database state, initDb does the work on one named background
 * thread and then either opens the agreement page or finishes, and onActivityResult stores the
 * agreement answer and logs in with saved credentials when there are any. Acceptance is reset and
 * user data cleared whenever the database reports an upgrade.
 */
package com.welvavex.agmantra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.welvavex.ag.SplashActivity;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.dbutil.DbLog;
import com.welvavex.agmantra.login.LoginResultHandler;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.util.DateFormatter;

import java.util.Calendar;

public class ScoutSplashActivity extends com.welvavex.ag.SplashActivity
{
    private static final String logTag = "SplashActivity";

    private static final int DIALOG_DB_INIT = 1;

    private static final String INIT_DB_THREAD_NAME = "splash screen db init thread";

    @SuppressWarnings("unused")
    private static final String simpleName =
        ScoutSplashActivity.class.getSimpleName();

    /**
     * Obtained in onCreate; the delayed runnable and initDb use it, so it is set before onStart
     * posts the runnable.
     */
    private transient AgDatabase dataManager = null;
    /**
     * Show splash page
     */
    private Runnable splashRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            DbLog.debug(logTag, "onCreate SPLASH screen runnable");

            // Not yet accepted: the database is initialised and then the agreement page is shown.
            if (!isEulaAccepted())
            {
                // initialize database
                initDb(true);
            }
            else
            {
                boolean dbCreated = dataManager.isNewDatabase();
                boolean upgraded = dataManager.isUpgraded();
                // After an upgrade, acceptance is withdrawn and user data cleared, and upgraded is
                // passed on so initDb shows the agreement page again.
                if (upgraded)
                {
                    // reset EULA acceptance after an upgrade
                    setEulaAccepted(false, ScoutSplashActivity.this);
                    dataManager.clearUserData();
                }

                // A new or not-ready database is initialised; otherwise the splash finishes at
                // once.
                if (dbCreated || !dataManager.isDatabaseReady(ScoutSplashActivity.this))
                {
                    initDb(upgraded);
                }
                else
                {
                    finishWithSuccess();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        dataManager = AgDatabase.getInstance(this);

        // stateNew comes from the base class; the launch is tracked with the hour of day from 0 to
        // 23 as its label, for example 14 for a launch at 2:37 pm.
        if (stateNew)
        {
            // Track the app launch with the hour of the day
            WelvavexBaseApplication application =
                (WelvavexBaseApplication)getApplication();
            Calendar now = Calendar.getInstance();
            application.trackEvent(getString(R.string.ScoutCategory_App), 
                    getString(R.string.CommonAction_AppLaunch), 
                    String.valueOf(now.get(Calendar.HOUR_OF_DAY)));
        }

        // Set the version info
        TextView versionInfo = (TextView)findViewById(R.id.versionInfo);
        versionInfo.setText(getVersionString());
        
        DbLog.debug(logTag, "onCreate ");
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The check is scheduled only for a new state or before the agreement page has been
        // opened, so returning from that page does not start it again.
        if (stateNew || !eulaStarted)
        {
            dialogHandler.postDelayed(
                splashRunnable,
                2000L

            );
        }
        else
        {
            DbLog.warn(logTag, "Handler not running");
        }
    }

    @Override
    protected void onStop()
    {
        // Cancels the pending check so it cannot run while the splash is stopped; onStart posts it
        // again.
        dialogHandler.removeCallbacks(splashRunnable);
        super.onStop();
    }

    @Override
    protected void initDefaults()
    {
    }

    /**
     * Deprecation is suppressed for showDialog. A call while the named thread is running only
     * logs; otherwise the thread runs initAll and then initDefaults(false), notifies dialogHandler
     * with DIALOG_DB_INIT, and opens the agreement page when showEula is true or finishes
     * otherwise.
     */
    @SuppressWarnings("deprecation")
    /** Initializes the database on a background thread to avoid
     * blocking the UI.  */
    private void initDb(final boolean showEula)
    {
        DbLog.debug(logTag, "initDB enter " + showEula);

        if (!DateFormatter.isThreadRunning(INIT_DB_THREAD_NAME))
        {
            // No dialog is shown for an activity that is already finishing.
            if (!isFinishing())
            {
                showDialog(DIALOG_DB_INIT);
            }

            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    DbLog.debug(logTag, "ag db before initAll ");
                    dataManager.initAll();

                    dataManager.initDefaults(false);

                    DbLog.debug(logTag, "ag db after initAll ");

                    // Goes through the handler instead of touching the dialog from the worker
                    // thread.
                    dialogHandler.sendEmptyMessage(DIALOG_DB_INIT);

                    if (showEula)
                    {
                        showEulaPage();
                    }
                    else
                    {
                        finishWithSuccess();
                    }
                }
            };
            thread.setName(INIT_DB_THREAD_NAME);
            thread.start();
        }
        else
        {
            DbLog.debug(logTag, "INIT_DB_THREAD_NAME is already running");
        }

        DbLog.debug(logTag, "initDB exist ");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        DbLog.debug(logTag, "onActivityResult - EULA");

        switch (requestCode)
        {
        // 1 is the request code used by showEulaPage.
        case 1:
        {
            switch (resultCode)
            {
            case (RESULT_OK):
                {
                    // User accepted end user license agreement
                    setEulaAccepted(true, ScoutSplashActivity.this);

                    ((com.welvavex.mobile.android.WelvavexBaseApplication)getApplication()).trackEvent(
                        R.string.ScoutCategory_App,
                        R.string.CommonAction_AcceptEULA

                    );

                    // With stored credentials the username is saved and a login starts with them;
                    // without, the splash finishes at once.
                    if (dataManager.hasSavedCredentials())
                    {
                        LoginResultHandler loginHandler =
                            new LoginResultHandler(
                                ScoutSplashActivity.this

                            );

                        com.welvavex.agmantra.api.Session s =
                            com.welvavex.agmantra.api.Session.getInstance(
                                getApplicationContext()
                                
                            );

                        // Login with the retrieved credentials
                        String userName =
                            s.getString("user_name", null);
                        String passWord =
                            s.getString("pass_word", null);

                        showProgressDialog(
                            R.string.logging_in

                        );

                        ScoutLoginActivity.saveUsername(
                            getApplicationContext(),
                            userName

                        );

                        loginHandler.login(
                            userName,
                            passWord

                        );
                    }
                    else
                    {
                        // Otherwise move on to the next screen
                        finishWithSuccess();
                    }
                }
                break;
            // Any other result counts as refusal: acceptance is stored as false and the splash
            // ends with RESULT_CANCELED.
            default:
                {
                    // Set EULA status to false
                    setEulaAccepted(false, ScoutSplashActivity.this);
                    // Exit application since user did not sign EULA
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            }
            break;
        }
        default:
            {
                super.onActivityResult(requestCode, resultCode, data);
            }
            break;
        }
    }

    /**
     * Stored under the key accept; commit writes synchronously, so the value is on disk before
     * this returns.
     */
    public static void setEulaAccepted(boolean accept, Context context)
    {
        SharedPreferences.Editor editor =
            PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("accept", accept);
        editor.commit();
    }

    /**
     * Returns versionName, a dot and versionCode, or an empty string when the package lookup
     * fails.
     */
    public String getVersionString()
    {
        PackageInfo pInfo = null;
        String version = "";
        try
        {
            pInfo =
                getPackageManager().getPackageInfo(getPackageName(), 0);
            version =
                pInfo.versionName + "." + pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Show the EULA page
     */
    @Override
    protected void showEulaPage()
    {
        DbLog.debug(logTag, "showEULAPage started");
        Intent intent = new Intent(
                ScoutSplashActivity.this, ScoutEulaActivity.class);
        startActivityForResult(intent, 1);
        // Marks the page as opened so onStart does not schedule the check again.
        eulaStarted = true;
    }
    
    /**
     * Obtains the background image for the splash screen.
     * 
     * @return splash background image
     */
    @Override
    protected Drawable getBackgroundDrawable()
    {
        return getResources().getDrawable(R.drawable.app_bg_screen);
    }
}
