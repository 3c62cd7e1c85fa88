/*
 * A splash screen that makes entry depend on accepting the EULA, and that hosts progress dialogs.
 * showEulaPage starts EulaActivity for a result. onActivityResult stores the answer under
 * acceptKey in the default shared preferences, then finishes with RESULT_OK or RESULT_CANCELED,
 * and isEulaAccepted reads the stored flag back. stateNew and eulaStarted survive recreation
 * through the saved-instance bundle. Progress is shown as a ProgressDialogFragment under the tag
 * "dialogFragment". The static dialogHandler removes old-style managed dialogs by id, using a weak
 * reference to the most recent activity.
 */
package com.welvavex.ag;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.welvavex.agcore.R;
import com.welvavex.dealer.DealerManager;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.dialog.ProgressDialogFragment;

import java.lang.ref.WeakReference;

public class SplashActivity extends FragmentActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    public static final String acceptKey = "accept";

    protected static final int progressDialogId = 1;

    public static final int splashDelay = 2000;

    public static final boolean skipEula = false;

    public static final int eulaRequestCode = 1;

    /**
     * Bundle keys under which onSaveInstanceState stores stateNew and eulaStarted.
     */
    public static final String stateNewKey = "state_new";
    public static final String eulaStartedKey = "eula_started";

    /**
     * Holds the activity only through a WeakReference, so a queued message cannot keep a destroyed
     * activity alive. Once the activity is collected, handleMessage does nothing.
     */
    public static class DialogHandler extends Handler {

        private WeakReference<Activity> activityRef = null;

        private DialogHandler() {
        }

        /**
         * onCreate calls this each time, so the shared static handler always points at the newest
         * instance.
         */
        private void setActivity(Activity activity) {
            activityRef = new WeakReference<Activity>(activity);
        }

        public Activity getActivity() {
            // activityRef starts as null, so setActivity must be called before this method.
            return activityRef.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Activity activity = activityRef.get();
            if (activity == null)
                return;

            // msg.what is a dialog id. For example, progressDialogId (1) removes the dialog built
            // in onCreateDialog.
            activity.removeDialog(msg.what);
        }
    }

    /**
     * Handler that removes the dialog whose id is given by the message.
     */
    protected static DialogHandler dialogHandler = new DialogHandler();

    private transient DealerManager dealerManager = null;

    /**
     * stateNew is true for a fresh launch and false after any save of instance state. eulaStarted
     * records that EulaActivity was launched.
     */
    protected transient boolean stateNew = true;
    protected transient boolean eulaStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The portrait lock is applied only in test builds, before super.onCreate.
        if (((OutdoorsApplication) getApplication()).isTestBuild()) {
            lockPortraitIfPhone();
        }
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        dealerManager = DealerManager.getInstance(this);

        setContentView(R.layout.splash);
        dialogHandler.setActivity(this);
        // The initDefaults hook runs after the layout is set but before stateNew is restored.
        initDefaults();

        // When restored, stateNew is read here with a default of false. onRestoreInstanceState
        // then sets both flags again after onStart.
        if (savedInstanceState != null) {
            stateNew =
                    savedInstanceState.getBoolean(stateNewKey, false);
        }
        Log.i(TAG, "onCreate ");

        RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rootview);
        Drawable bg = getBackgroundDrawable();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            rootView.setBackground(bg);
        } else {
            rootView.setBackgroundDrawable(bg);
        }
    }

    public void lockPortraitIfPhone() {

        // Tablets are not locked; isTablet is a boolean resource.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Any save marks the state as not new, so a recreated instance sees false.
        stateNew = false;
        outState.putBoolean(stateNewKey, stateNew);
        outState.putBoolean(eulaStartedKey, eulaStarted);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        stateNew = savedInstanceState.getBoolean(stateNewKey);
        eulaStarted = savedInstanceState.getBoolean(eulaStartedKey);
    }

    @Override
    protected void onRestart() {

        super.onRestart();
        Log.i(TAG, "onRestart");
    }

    @Override
    protected void onDestroy() {

        Log.i(TAG, "destroyed");
        View rootView = findViewById(R.id.rootview);
        if (rootView != null) {
            // Tears down background callbacks and child views before the activity goes away.
            clearViewTree(rootView);
        }


        System.gc();
        super.onDestroy();
    }

    /**
     * Can be overriden by child implementation to initialize specific variables
     *
     **/
    protected void initDefaults() {
    }

    @Override
    public Dialog onCreateDialog(int id) {

        Dialog progressDialog = null;
        // Only progressDialogId builds a dialog here; any other id is passed to super.
        if (progressDialogId == id) {
            progressDialog = new ProgressDialog(this);
            ((ProgressDialog) progressDialog).setMessage(getString(R.string.Initializing_database));
            // Not cancelable, so Back cannot dismiss it while the database message shows.
            progressDialog.setCancelable(false);
        } else {
            progressDialog = super.onCreateDialog(id);
        }
        return progressDialog;
    }

    /**
     * Sets the {@link #setResult(int) result code} to <code>RESULT_OK</code>
     * and finishes.
     */
    protected void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
        Log.i(TAG, "finish");
        // Called after finish with zero animations, so the splash closes without a transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Starts {@link EulaActivity} to show the EULA page.
     */
    protected void showEulaPage() {
        Log.i(TAG, "showEULAPage started");
        Intent eulaIntent = new Intent(SplashActivity.this, EulaActivity.class);
        startActivityForResult(eulaIntent, eulaRequestCode);
        // Set after launch so that the saved state records that the EULA screen is already
        // showing.
        eulaStarted = true;
    }

    /**
     * Checks whether the user has accepted the EULA.
     *
     * @return true if the user has accepted the EULA
     */
    protected boolean isEulaAccepted() {

        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Returns false when nothing has been stored yet.
        return defaultSharedPreferences.getBoolean(acceptKey, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult - EULA");
        // Only the EULA request is handled. Any result other than RESULT_OK, including a Back
        // press that gives RESULT_CANCELED, stores false and cancels.
        if (requestCode == eulaRequestCode) {
            if (resultCode == RESULT_OK) {
                // saving the accepted flag, finishing - ending splash screen
                saveEulaAccepted(true, this);
                finishWithSuccess();
            } else {
                saveEulaAccepted(false, this);
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    public static void saveEulaAccepted(boolean accepted, Context ctx) {

        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        editor.putBoolean(acceptKey, accepted);
        // commit writes synchronously, so the flag is stored before the activity finishes.
        editor.commit();
    }

    /**
     * Walks the tree depth first. It detaches each background drawable's callback, then empties
     * each group only after all its children are visited, so the child count stays fixed during
     * the loop.
     */
    private void clearViewTree(final View rootView) {
        if (rootView.getBackground() != null)
        {
            rootView.getBackground().setCallback(null);
        }
        if (rootView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++)
                clearViewTree(((ViewGroup) rootView).getChildAt(i));
            ((ViewGroup) rootView).removeAllViews();
        }
    }

    public void setDialogMessage(int messageId) {
        // Does nothing when no fragment has the tag or the fragment is not a
        // ProgressDialogFragment.
        android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialogFragment");
        if (fragment instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) fragment).setMessage(getString(messageId));
        }
    }

    public void showProgressDialog(final String message) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Adds a dialog only if none has the tag, so repeated calls do not stack dialogs.
        // commitAllowingStateLoss allows the commit even after the state has been saved.
        if (getSupportFragmentManager().findFragmentByTag("dialogFragment") == null) {
            ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(message);
            progressDialog.setup(this, false);
            Log.i(TAG, "showProgressDialogFragment");
            transaction.add(progressDialog,
                    "dialogFragment");
            transaction.commitAllowingStateLoss();
        }

        // executePendingTransactions must run on the main thread. From another thread it is posted
        // with runOnUiThread, so the fragment may not exist yet when this method returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            getSupportFragmentManager().executePendingTransactions();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getSupportFragmentManager().executePendingTransactions();
                }
            });
        }
    }

    public void showProgressDialog(final int textId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialogFragment");
        // Same flow as the String version, except that an IllegalStateException from the fragment
        // manager is logged here instead of thrown.
        try {
            if (fragment == null) {
                ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(textId);
                progressDialog.setup(this, false);
                Log.i(TAG, "showProgressDialogFragment");
                transaction.add(progressDialog,
                        "dialogFragment");
                transaction.commitAllowingStateLoss();

            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                getSupportFragmentManager().executePendingTransactions();
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getSupportFragmentManager().executePendingTransactions();
                    }
                });
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void dismissProgressDialog() {
        final android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentByTag("dialogFragment");
        // Only a ProgressDialogFragment under the tag is dismissed; instanceof already rules out
        // null.
        if (fragment != null && fragment instanceof ProgressDialogFragment) {
            Log.i(TAG, "dialog dismissed");
            ((ProgressDialogFragment) fragment).dismiss();
        }
    }

    /**
     * Returns null here, so the root view gets no background unless a subclass supplies one.
     */
    protected Drawable getBackgroundDrawable() {
        return null;
    }
}
