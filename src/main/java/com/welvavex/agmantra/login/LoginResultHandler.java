/*
 * Handles the outcome of a Session login started through login or startLogin, and the
 * download-stage callbacks that Session reports. On success it saves the credentials, refreshes
 * user details, clears the app selection, marks the mini tour as shown and opens the farm map,
 * finishing the current screen. On failure it records a tracking event, clears the session
 * credentials and shows the error through a Handler. In both cases the progress dialog is
 * dismissed and the session is told the login has finished, while stage ids become progress
 * messages shown on the UI thread of whichever activity type hosts the login.
 */
package com.welvavex.agmantra.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.io.IOException;

import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.ScoutLoginActivity;
import com.welvavex.agmantra.ScoutSplashActivity;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.api.Session.LoginCallback;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.User;
import com.welvavex.agmantra.user.UserDetailsService;
import com.welvavex.mobile.android.ScoutApplication;
import com.welvavex.mobile.android.WelvavexBaseActivity;

/*
 * On successful log in , the below specified objects will be downloaded
 */
public class LoginResultHandler implements LoginCallback {

    /**
     * Stage ids passed to onDownloadStage, numbered 1 to 9 in this order, with each one from
     * STAGE_BOUNDARIES on defined as the previous plus one.
     */
    public static final int STAGE_CLIENTS = 1;
    public static final int STAGE_FARMS = 2;
    public static final int STAGE_FIELDS = 3;
    public static final int STAGE_BOUNDARIES = STAGE_FIELDS + 1;
    public static final int STAGE_CROPS = STAGE_BOUNDARIES + 1;
    public static final int STAGE_CROP_SEASON = STAGE_CROPS + 1;
    public static final int STAGE_ORG_CROPS = STAGE_CROP_SEASON + 1;
    public static final int STAGE_IMAGERY = STAGE_ORG_CROPS + 1;
    public static final int STAGE_HISTORY = STAGE_IMAGERY + 1;
    private Activity activity = null;
    private Session loginManager = null;

    /**
     * Shows the error message when login fails.
     */
    private final transient Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A base activity shows the message in an alert dialog; any other activity gets a long
            // toast, and a splash screen additionally finishes with RESULT_CANCELED so its caller
            // sees the failure.
            if (activity instanceof WelvavexBaseActivity) {
                ((WelvavexBaseActivity) activity).showAlertDialog(
                        2, R.string.warning, (String) msg.obj,
                        R.string.Ok);
            } else {
                Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_LONG).show();

                /*
                 * On the splash screen, finish the activity with cancel as
                 * result.
                 */
                if (activity instanceof ScoutSplashActivity) {
                    Intent intent = new Intent();
                    activity.setResult(Activity.RESULT_CANCELED, intent);
                    activity.finish();
                }
            }
        }
    };

    /**
     * The error Handler above is created during this construction and so binds to the looper of
     * the constructing thread.
     */
    public LoginResultHandler(Activity activity) {
        this.activity = activity;
        loginManager = Session.getInstance(activity);
    }

    /**
     * Tells the session the login is over, then closes the progress dialog of the activity types
     * that have one; any other activity only gets the session call.
     */
    private void dismissProgress() {
        loginManager.finishLogin();
        if (activity instanceof WelvavexBaseActivity) {
            ((WelvavexBaseActivity) activity).dismissProgressDialog();
        } else if (activity instanceof ScoutSplashActivity) {
            ((ScoutSplashActivity) activity).dismissProgressDialog();
        }
    }

    @Override
    public void onLoginResult(boolean success, String errorMessage, RefreshResult result) {
        // The finally block dismisses progress on every path, including the early return for
        // impersonation and any exception thrown while handling success.
        try {
            if (success) {

                // On the login screen, a user who may impersonate is shown a dialog instead of
                // continuing, and nothing is saved at this point.
                if (result != null && result.canImpersonate && (activity instanceof ScoutLoginActivity)) {
                    ((ScoutLoginActivity) activity).showImpersonationDialog();
                    return;
                }

                // Store the login in the database.
                AgDatabase dbHandler = AgDatabase.getInstance(activity.getApplicationContext());
                dbHandler.saveCredentials(loginManager.getUserName(), loginManager.getPassword());
                // The user's name, unit system and organizations as the server has them; the
                // screens show them afresh.
                try {
                    // An IOException here is printed and ignored, so the login still goes ahead.
                    new UserDetailsService(activity.getApplicationContext()).updateUserDetails(loginManager);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ((ScoutApplication) activity.getApplication()).clearSelection();

                /*
                 * Flag the user if not already flagged and request the mini
                 * tour in that case.
                 */
                User user = loginManager.getUser();
                boolean isLoggedIn = false;
                // isLoggedIn carries whether the mini tour should run. It is true only when the
                // user's flag is null or false, and the flag is saved at once so the next login
                // passes false.
                if (user != null && (user.getMiniTourShown() == null || !user.getMiniTourShown())) {
                    user.setMiniTourShown(Boolean.valueOf(true));
                    dbHandler.updateUser(user);
                    isLoggedIn = true;
                }
                // launchActivity also calls dismissProgress, so on this path it runs twice, once
                // there and once in finally.
                launchActivity(FarmMapActivity.class, isLoggedIn);

            } else {
                if (activity instanceof WelvavexBaseActivity) {
                    ((WelvavexBaseActivity) activity).trackEventRes(
                            R.string.ScoutCategory_Login,
                            R.string.CommonAction_Error,
                            R.string.Event_Login_SignInFailure);
                }

                // Reset the credentials.
                loginManager.setCredentials(null, null, null);
                // The message is queued on errorHandler rather than shown directly, so the dialog
                // or toast is built on that handler's thread.
                Message msg = errorHandler.obtainMessage();
                msg.obj = errorMessage;
                errorHandler.sendMessage(msg);
            }
        } finally {
            dismissProgress();
        }

    }

    /**
     * Sets user name and password with a null third value, then starts the login with this object
     * as the callback.
     */
    public void login(String username, String pasword) {
        loginManager.setCredentials(username, pasword, null);
        startLogin();
    }

    public void startLogin() {
        loginManager.login(this);
    }

    /**
     * Starts the target with FLAG_ACTIVITY_CLEAR_TOP and finishes the current activity, so
     * pressing back does not return to it. The extras carry a menu selection and the mini tour
     * flag.
     */
    private void launchActivity(Class<?> cls, boolean performMiniTour) {
        if (activity != null) {
            dismissProgress();
            Intent mainIntent = new Intent(activity, cls);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.putExtra("Menu_Selection", 19);
            mainIntent.putExtra("mini_tour_need", performMiniTour);
            activity.startActivity(mainIntent);
            activity.finish();
        }
    }

    @Override
    public void onDownloadStage(int stageId) {
        // Unknown stage ids keep resId at 0, which the check below treats as nothing to show.
        int resId = 0;
        switch (stageId) {
            case STAGE_BOUNDARIES:
                resId = R.string.Downloading_Boundaries;
                break;
            case STAGE_CLIENTS:
                resId = R.string.Downloading_Clients;
                break;
            case STAGE_CROP_SEASON:
                resId = R.string.Downloading_Cropseason;
                break;
            case STAGE_CROPS:
                resId = R.string.Downloading_Crops;
                break;
            case STAGE_FARMS:
                resId = R.string.Downloading_Farms;
                break;
            case STAGE_FIELDS:
                resId = R.string.Downloading_Fields;
                break;
            case STAGE_IMAGERY:
                resId = R.string.Downloading_Imagery;
                break;
            case STAGE_ORG_CROPS:
                resId = R.string.Downloading_OrgCrops;
                break;
            case STAGE_HISTORY:
                resId = R.string.Downloading_History;
                break;
        }
        if (resId != 0) {
            showDownloadStatus(resId);
        }

    }

    /**
     * Posts to the UI thread because progress views may only be touched there. A base activity
     * updates its progress message and a splash screen sets its dialog text; other types show
     * nothing.
     */
    private void showDownloadStatus(final int stringRes) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity instanceof WelvavexBaseActivity) {
                        ((WelvavexBaseActivity) activity).updateProgressMessage(stringRes);
                    } else if (activity instanceof ScoutSplashActivity) {
                        ((ScoutSplashActivity) activity).setDialogMessage(stringRes);
                    }
                }
            });
        }
    }

}
