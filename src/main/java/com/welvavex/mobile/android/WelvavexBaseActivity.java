/*
 * Shared base for the app's activities. onCreate may start a splash activity, runs one-time
 * application, service and crash-report setup, and may show a GPS prompt, while onResume and
 * onPause attach and detach a position listener when location is enabled. Helpers open
 * AlertDialogActivity and InfoEntryActivity through intent extras and startActivityForResult, and
 * show, update and dismiss a ProgressDialogFragment found by a shared tag. Splash, exit,
 * GPS-prompt and version flags live in the default SharedPreferences. Analytics go through the
 * application's tracker, and drawing helpers paint text over circles or rounded rectangles into
 * bitmaps and wrap them in StateListDrawable button backgrounds.
 */
package com.welvavex.mobile.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.welvavex.crashreport.CrashReporter;
import com.welvavex.mobile.DebugSettings;
import com.welvavex.mobile.android.dialog.AlertDialogActivity;
import com.welvavex.mobile.android.dialog.InfoEntryActivity;
import com.welvavex.mobile.android.dialog.ProgressDialogFragment;
import com.welvavex.mobile.android.location.AndroidLocationProvider;
import com.welvavex.mobile.position.PositionListener;
import com.welvavex.mobile.position.PositionProvider;
import com.welvavex.projectcore.R;

/**
 * Base activity for the apps, providing common setup, dialogs, toasts, analytics tracking and drawable helpers.
 */
public abstract class WelvavexBaseActivity extends AppCompatActivity {
    /**
     * Request code for the splash activity; onActivityResult routes results with this code to
     * onSplashDone instead of super.
     */
    protected final static int SPLASH_REQUEST_CODE = 100;
    public static final String EXTRA_FROM_MAIN_PAGE = "from_main_page";
    /**
     * Preference key read by checkGpsPrompt (default true) and written by setPromptGps; changing
     * the string would leave already stored choices unread.
     */
    public static final String PROMPT_GPS_KEY = "promt_gps";
    public static final String APP_VERSION_KEY = "app_version";
    /**
     * Request code under which startPasswordEntry launches InfoEntryActivity; its result reaches
     * the super branch of onActivityResult, so subclasses handle it.
     */
    protected static final int REQUEST_PASSWORD = 1;
    /**
     * Bundle key that carries freshStart across recreation.
     */
    protected static final String STATE_NEW_KEY = "state_new";
    public static final String MENU_SELECTION_KEY = "Menu_Selection";
    /**
     * Position codes matched by the switch in drawText: 0 bottom, 1 top, 2 center, 3 offset by the
     * text's own size.
     */
    public static final int TEXT_POSITION_BOTTOM = 0;
    public static final int TEXT_POSITION_TOP = 1;
    public static final int TEXT_POSITION_CENTER = 2;
    public static final int TEXT_POSITION_SIZE = 3;
    /**
     * Sentinel: getRootViewId returns it to skip view recycling, and createTextDrawable treats a
     * type equal to it as no background shape.
     */
    public static final int NO_VALUE = -1;
    /**
     * Values for displayMode, which callers read through getDisplayMode.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_ALT = 1;
    private static final int DEFAULT_RETRY_COUNT = 3;
    /**
     * Preference key written by setExitProperly and read by wasExitProperly, which defaults to
     * true when nothing is stored.
     */
    private static final String APP_EXIT_PROPERLY_KEY = "app_exit_properly";
    /**
     * True until onSaveInstanceState runs; onCreate shows the splash only while it is true, so a
     * recreated activity does not show it again.
     */
    protected transient boolean freshStart = true;
    /**
     * Set from the application's FLAG_DEBUGGABLE in onCreate; passed to the crash reporter and
     * decides whether the password entry is prefilled.
     */
    public boolean debuggable = false;
    /**
     * Set by subclasses through setLocationEnabled; gates the GPS prompt and the listener handling
     * in onResume and onPause.
     */
    private boolean gpsEnabled = false;
    public static final String TAG = WelvavexBaseActivity.class.getSimpleName();
    /**
     * Added to PositionProvider in onResume and removed in onPause, only while gpsEnabled is true;
     * assign it before onResume for it to be registered.
     */
    protected transient PositionListener gpsListener = null;
    /**
     * The last toast shown, read and replaced only inside runOnUiThread runnables so a new toast
     * cancels the previous one.
     */
    private transient Toast toast = null;
    /**
     * DebugSettings singleton fetched in onCreate; null until then.
     */
    protected DebugSettings configManager = null;

    /**
     * Starts as MODE_NORMAL and is read through getDisplayMode.
     */
    protected transient int displayMode = MODE_NORMAL;

    /**
     * Text that startPasswordEntry prefills on debuggable builds; set through setEntryText.
     */
    protected transient String entryText = "";

    /**
     * Helper method to get the WelvavexBaseApplication for the app.
     */
    public WelvavexBaseApplication getWelvavexApp() {
        // Casts the application, so the manifest must declare a WelvavexBaseApplication subclass.
        // getOutdoorsApp() further requires an OutdoorsApplication.
        return (WelvavexBaseApplication) getApplication();
    }

    /**
     * onCreate and showGpsDialog make the same cast, so any application that hosts these
     * activities must be of this type.
     */
    public OutdoorsApplication getOutdoorsApp() {
        return (OutdoorsApplication) getApplication();
    }

    protected void initApplication() {
        // Hook for one-time application init, called from onCreate while the
        // application is not yet ready.
    }

    protected void initServices() {
        // Hook for one-time service init, called from onCreate while the
        // application is not yet ready.
    }

    /**
     * Goes on to showGpsDialog only while the stored flag is still true (its default) and location
     * is enabled for this activity; gpsEnabled must be set before this base onCreate finishes or
     * the prompt is never considered.
     */
    private void checkGpsPrompt() {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PROMPT_GPS_KEY, true)) {
            if (gpsEnabled) {
                showGpsDialog();
            }
        }
    }

    /**
     * Casts the current position provider to AndroidLocationProvider, so another provider type
     * throws here. The local gpsEnabled holds the system GPS state and hides the field. Before the
     * framework's managed dialog 79 is shown, analytics are disabled and the prompt flag is
     * cleared, so this runs at most once until setPromptGps(true) is called.
     */
    private void showGpsDialog() {
        boolean hasGpsProvider = ((AndroidLocationProvider) PositionProvider.getCurrentProvider()).hasGpsProvider();
        if (hasGpsProvider) {
            boolean gpsEnabled = ((AndroidLocationProvider) PositionProvider.getCurrentProvider()).isGpsEnabled();
            if (getOutdoorsApp().isAnalyticsEnabled() && !gpsEnabled) {
                getOutdoorsApp().disableAnalytics();
                setPromptGps(false);
                showDialog(79);
            }
        }
    }

    /**
     * apply writes asynchronously but updates the in-memory preferences at once, so a read right
     * after already sees the new value.
     */
    protected void setPromptGps(boolean prompt) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putBoolean(PROMPT_GPS_KEY, prompt);
        edit.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the orientation is requested before the window is set up;
        // only test builds lock phones to portrait, and tablets are left unlocked.
        if (((OutdoorsApplication) getApplication()).isTestBuild()) {
            enforcePhoneOrientation();
        }
        super.onCreate(savedInstanceState);
        configManager = DebugSettings.getInstance(getApplicationContext());
        // Must run before the init block below, which passes debuggable to the crash reporter.
        readDebuggableFlag();
        if (savedInstanceState != null) {
            // A restored bundle without the key yields false, so a restored activity skips the
            // splash.
            freshStart = savedInstanceState.getBoolean(STATE_NEW_KEY, false);
        }


        // display the splash image.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Shown only on a fresh start while showSplash is true; the flag is then committed
        // synchronously as false, so later activities skip the splash until resetSplash sets it
        // back.
        if (freshStart && preferences.getBoolean("showSplash", true)) {
            // The splash class comes from the application; a null class means no splash is
            // launched and both flags are left untouched.
            final Class splashClass = ((OutdoorsApplication) getApplication()).unregisterLocaleReceiver();
            if (splashClass != null) {
                // Started for a result with SPLASH_REQUEST_CODE so onSplashDone fires on return;
                // overridePendingTransition(0, 0) removes the transition animation.
                startActivityForResult(new Intent(this, splashClass), SPLASH_REQUEST_CODE);
                overridePendingTransition(0, 0);
                preferences.edit().putBoolean("showSplash", false).commit();
                // Marks the exit flag false while the splash runs; wasExitProperly reports false
                // until something calls setExitProperly(true).
                setExitProperly(false);
            }
        }


        // One-time setup is guarded by the application's ready flag, which all activities in the
        // process share, so only an activity created while it is false runs this block.
        boolean ready = getWelvavexApp().isReady();
        if (!ready) {
            try {
                initApplication();
                initServices();
                // markReady comes after both hooks; if either throws, the catch skips it and the
                // next activity's onCreate retries the whole block. The crash handler is installed
                // only after setup succeeds, and any Throwable here, errors included, is printed
                // and swallowed so the activity still starts.
                getWelvavexApp().markReady();

                CrashReporter.getInstance(getApplicationContext()).installHandler();
                CrashReporter.getInstance(getApplicationContext()).sendCrashes(getApplicationContext(), false, debuggable, isNetworkConnected());
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

        checkGpsPrompt();
    }

    /**
     * Checks only the Wi-Fi and mobile types through the per-type NetworkInfo API; any other
     * transport, or a missing ConnectivityManager, yields false. Example: Wi-Fi disconnected with
     * mobile connected gives true.
     */
    public boolean isNetworkConnected() {
        boolean retval = false;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connManager != null) {
            NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED) {
                retval = true;
            }
            else if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
                retval = true;
            }
        }

        return retval;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume; both are gated by gpsEnabled, so keep that flag unchanged between
        // resume and pause or the listener stays registered. Any shown toast is cancelled as the
        // activity leaves the foreground.
        if (gpsEnabled && (gpsListener != null)) {
            PositionProvider.removeListener(gpsListener);
        }
        cancelToast();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gpsEnabled) {
            ((AndroidLocationProvider) PositionProvider.getCurrentProvider()).setMode(getLocationMode());
            if (gpsListener != null) {
                PositionProvider.addListener(gpsListener);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Cleared before saving so the recreated activity reads false and onCreate skips the
        // splash.
        freshStart = false;
        outState.putBoolean(STATE_NEW_KEY, freshStart);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Reads without an explicit default; a missing key gives false here as well.
        freshStart = savedInstanceState.getBoolean(STATE_NEW_KEY);
    }

    /**
     * Default mode 0, passed to AndroidLocationProvider.setMode in onResume; override to request
     * another mode.
     */
    protected int getLocationMode() {
        return 0;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Splash results are consumed here and never reach super, so fragments do not receive
        // them; every other request code, REQUEST_PASSWORD included, goes to super.
        if (requestCode == SPLASH_REQUEST_CODE) {
            onSplashDone();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onSplashDone() {
        // Called when the splash activity returns.
    }

    /**
     * Override with a positive view id to let releaseMemory recycle that view tree on destroy;
     * NO_VALUE, or any id not above zero, skips the recycling.
     */
    protected int getRootViewId() {
        return NO_VALUE;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseMemory();
    }

    public void releaseMemory() {
        // Detach view backgrounds and free memory.
        if (getRootViewId() > 0) {
            final View viewById = findViewById(getRootViewId());
            if (viewById != null) {
                recycleView(viewById);
            }
            System.gc();
        }
        // These calls run whatever the root id, so with a positive id a destroy requests garbage
        // collection three times plus one finalization pass.
        System.gc();
        System.runFinalization();
        System.gc();
    }

    /**
     * Depth first: each view's background drops its callback so the drawable no longer refers back
     * to the view, every child is recycled, then the group removes its children. AdapterView
     * subclasses throw UnsupportedOperationException from removeAllViews, which is why that call
     * is caught; their children are still visited.
     */
    private void recycleView(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                recycleView(((ViewGroup) view).getChildAt(index));
            }
            try {
                ((ViewGroup) view).removeAllViews();
            }
            catch (UnsupportedOperationException uoe) {
                // ignore
            }
        }
    }

    public void showToastRes(int stringRes) {
        showToast(getString(stringRes));
    }

    /**
     * Posts to the UI thread so it may be called from any thread; an earlier toast is cancelled
     * before the new one shows, so messages replace each other instead of queueing. Always uses
     * LENGTH_LONG.
     */
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                    toast = Toast.makeText(WelvavexBaseActivity.this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
                else {
                    toast = Toast.makeText(WelvavexBaseActivity.this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }

        });
    }

    /**
     * Same replacement rule as showToast; duration goes to Toast.makeText unchanged, so pass
     * Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public void showToastWithDuration(final String message, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                    toast = Toast.makeText(WelvavexBaseActivity.this, message, duration);
                    toast.show();
                }
                else {
                    toast = Toast.makeText(WelvavexBaseActivity.this, message, duration);
                    toast.show();
                }
            }

        });
    }

    /**
     * On the UI thread runOnUiThread runs this at once; from another thread it is queued behind
     * earlier posts. The field keeps the cancelled toast.
     */
    public void cancelToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
            }

        });
    }

    /**
     * Sets showSplash back to true so the next fresh onCreate shows the splash again.
     */
    protected void resetSplash() {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putBoolean("showSplash", true);
        edit.apply();
    }

    protected void setExitProperly(boolean properly) {
        final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putBoolean(APP_EXIT_PROPERLY_KEY, properly);
        edit.apply();
    }

    /**
     * Defaults to true, so a first run with nothing stored reports a proper exit.
     */
    protected boolean wasExitProperly() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(APP_EXIT_PROPERLY_KEY, true);
    }

    /**
     * Passes a null activity, the only case in which showAlertDialogForActivity starts anything.
     */
    public void showAlertDialog(int requestCode, final int errorTitleResId, final String messageText, int positiveResId, int negativeResId) {
        showAlertDialogForActivity(null, requestCode, errorTitleResId, messageText, positiveResId, negativeResId);
    }

    /**
     * Packs the title resource id, message text and button resource ids under the keys title,
     * messageText, pos and neg. Only a null activity starts the dialog for a result under
     * requestCode; every wrapper in this class passes null.
     */
    public void showAlertDialogForActivity(Activity activity, int requestCode, final int errorTitleResId, final String messageText, int positiveResId, int negativeResId) {
        final Intent alertDialogIntent = new Intent(this, AlertDialogActivity.class);
        alertDialogIntent.putExtra("title", errorTitleResId);
        alertDialogIntent.putExtra("messageText", messageText);
        alertDialogIntent.putExtra("pos", positiveResId);
        alertDialogIntent.putExtra("neg", negativeResId);
        // close all other activities on top of current in the stack.
        alertDialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (activity == null) {
            startActivityForResult(alertDialogIntent, requestCode);
        }
    }

    /**
     * Single-button variant: no neg extra is put, and the same null-activity rule decides whether
     * the dialog starts.
     */
    public void showAlertDialogForActivity(Activity activity, int requestCode, final int errorTitleResId, final String messageText, int positiveResId) {
        final Intent alertDialogIntent = new Intent(this, AlertDialogActivity.class);
        alertDialogIntent.putExtra("title", errorTitleResId);
        alertDialogIntent.putExtra("messageText", messageText);
        alertDialogIntent.putExtra("pos", positiveResId);
        // close all other activities on top of current in the stack.
        alertDialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (activity == null) {
            startActivityForResult(alertDialogIntent, requestCode);
        }

    }

    /**
     * Resolves messageTextRes with getString before delegating, so the dialog receives text rather
     * than an id.
     */
    public void showAlertDialogRes(int requestCode, final int errorTitleResId, final int messageTextRes, int positiveResId, int negativeResId) {
        showAlertDialogForActivity(null, requestCode, errorTitleResId, getString(messageTextRes), positiveResId, negativeResId);
    }

    public void showAlertDialogRes(int requestCode, final int errorTitleResId, final int messageTextRes, int positiveResId) {
        showAlertDialogForActivity(null, requestCode, errorTitleResId, getString(messageTextRes), positiveResId);
    }

    public void showAlertDialog(int requestCode, final int errorTitleResId, final String messageText, int positiveResId) {
        showAlertDialogForActivity(null, requestCode, errorTitleResId, messageText, positiveResId);
    }

    /**
     * @param errorTitleResId - the resource id of the title.
     * @param messageText - the actual message to show.
     * @param positiveResId - the resource id of the positive button
     * @param negativeResId - the resource id of the negative button.
     * @param extras - extras to pass to the activity.
     */
    public void showAlertDialogWithExtras(int requestCode, final int errorTitleResId, final String messageText, int positiveResId, int negativeResId, Bundle extras) {
        // Unlike the plain overloads this always starts the dialog. putExtras runs after the fixed
        // keys, so an extras bundle holding title, messageText, pos or neg overrides them.
        final Intent alertDialogIntent = new Intent(this, AlertDialogActivity.class);
        // resource ids.
        alertDialogIntent.putExtra("title", errorTitleResId);
        alertDialogIntent.putExtra("messageText", messageText);
        alertDialogIntent.putExtra("pos", positiveResId);
        alertDialogIntent.putExtra("neg", negativeResId);

        // epxect a result.
        // close all other activities on top of current in the stack.
        alertDialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        alertDialogIntent.putExtras(extras);
        startActivityForResult(alertDialogIntent, requestCode);
    }

    /**
     * @param errorTitle - the title.
     * @param messageText - the actual message to show.
     * @param positiveResId - the resource id of the positive button
     * @param negativeResId - the resource id of the negative button.
     * @param extras - extras to pass to the activity.
     */
    public void showAlertDialogWithExtras(int requestCode, final String errorTitle, final String messageText, int positiveResId, int negativeResId, Bundle extras) {
        // Here title is put as a String rather than a resource id, so the same key carries a
        // different type than in the other overloads.
        final Intent alertDialogIntent = new Intent(this, AlertDialogActivity.class);
        alertDialogIntent.putExtra("title", errorTitle);
        alertDialogIntent.putExtra("messageText", messageText);
        alertDialogIntent.putExtra("pos", positiveResId);
        alertDialogIntent.putExtra("neg", negativeResId);

        // epxect a result.
        // close all other activities on top of current in the stack.
        alertDialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        alertDialogIntent.putExtras(extras);
        startActivityForResult(alertDialogIntent, requestCode);
    }

    public void enforcePhoneOrientation() {
        if (!isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public boolean isLocationEnabled() {
        return gpsEnabled;
    }

    /**
     * Call before this base onCreate finishes and keep it unchanged between onResume and onPause,
     * since the GPS prompt and the listener handling both read it.
     */
    protected void setLocationEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }

    public void saveAppVersion(int versionCode) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor edit = pref.edit();
        edit.putInt(APP_VERSION_KEY, versionCode);
        // commit writes synchronously, so the stored code is on disk when this returns.
        edit.commit();
    }

    /**
     * Nothing stored reads as -1, so any non-negative version needs an upgrade on first run.
     * Example: saved 12 with newVersion 13 gives true; newVersion 12 gives false.
     */
    public boolean isUpgradeNeeded(int newVersion) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int saveVersion = pref.getInt(APP_VERSION_KEY, -1);
        return saveVersion < newVersion;
    }

    /**
     * Returns -1 if the package manager cannot find this package, the same value isUpgradeNeeded
     * uses when nothing is saved.
     */
    public int getVersionCode() {
        int version = -1;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * The entry label depends on isProVersion; the prefilled text is getEntryText only on
     * debuggable builds and empty otherwise. The result arrives under REQUEST_PASSWORD and, not
     * being the splash code, passes to super.onActivityResult.
     */
    protected void startPasswordEntry() {
        final Intent intent = new Intent(this, InfoEntryActivity.class);
        if (!isProVersion(this)) {
            intent.putExtra("entryname", getString(R.string.dev_password_entry));
        } else {
            intent.putExtra("entryname", getString(R.string.pro_password_entry));
        }
        intent.putExtra("hint", getString(R.string.Enter_Password));
        intent.putExtra("entry_mode", 0);
        if (debuggable) {
            intent.putExtra("entrytxt", getEntryText());
        } else {
            intent.putExtra("entrytxt", ""); // for safety
        }
        intent.putExtra("returnactivity", WelvavexBaseActivity.class.getCanonicalName());
        startActivityForResult(intent, REQUEST_PASSWORD);
    }

    /**
     * Returns the dev-mode flag of the DebugSettings instance for the given context.
     */
    public static boolean isProVersion(Context context) {
        return DebugSettings.getInstance(context).isDevMode();
    }

    /**
     * this is used to update messages only if a progress dialog fragment is displayed.
     */
    public void updateProgressMessage(int resourceMessage) {
        // Finds the dialog by the shared dialogFragment tag; if none is shown, or a fragment of
        // another type holds the tag, nothing changes.
        final Fragment progressDialog = getSupportFragmentManager().findFragmentByTag("dialogFragment");
        if (progressDialog instanceof ProgressDialogFragment) {
            ((ProgressDialogFragment) progressDialog).setMessage(getString(resourceMessage));
        }
    }

    /**
     * Adds a ProgressDialogFragment only if nothing holds the dialogFragment tag, so repeated
     * calls keep the first dialog and its first message. commitAllowingStateLoss lets this run
     * after onSaveInstanceState, though such a commit may be lost if the state is restored.
     */
    public void showProgressDialog(String message) {
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (getSupportFragmentManager().findFragmentByTag("dialogFragment") == null) {
            final ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(message);
            progressDialogFragment.setup(this, false);
            Log.i(TAG, "showProgressDialogFragment");
            fragmentTransaction.add(progressDialogFragment, "dialogFragment");
            fragmentTransaction.commitAllowingStateLoss();
        }

        // On the main thread the transaction is flushed at once, so the dialog exists when this
        // returns; from another thread the flush is posted to the UI thread.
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

    /**
     * Same flow as showProgressDialog, but the message comes from a resource and an
     * IllegalStateException from the fragment manager is logged instead of thrown.
     */
    public void showProgressDialogRes(int resourceMessage) {
        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragmentById = getSupportFragmentManager().findFragmentByTag("dialogFragment");

        try {
            if (fragmentById == null) {
                final ProgressDialogFragment progressDialogFragment = ProgressDialogFragment.newInstance(resourceMessage);
                progressDialogFragment.setup(this, false);
                Log.i(TAG, "showProgressDialogFragment");
                fragmentTransaction.add(progressDialogFragment, "dialogFragment");
                fragmentTransaction.commitAllowingStateLoss();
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

    /**
     * Only a ProgressDialogFragment under the shared tag is dismissed; with no dialog shown this
     * does nothing.
     */
    public void dismissProgressDialog() {
        final Fragment progressDialogFragment = getSupportFragmentManager().findFragmentByTag("dialogFragment");
        if (progressDialogFragment != null && progressDialogFragment instanceof ProgressDialogFragment) {
            Log.i(TAG, "dialog dismissed");
            ((ProgressDialogFragment) progressDialogFragment).dismiss();
        }
    }

    /**
     * Activities without a screen name get automatic activity reports in onStart and onStop;
     * override to change this.
     */
    protected boolean shouldStartTracking() {
        return !hasScreenName();
    }

    /**
     * Whether this activity has a screen name. If it has a screen name, then default do not start tracking.
     */
    private boolean hasScreenName() {
        // getScreenName is called twice, so an override should return the same value each time.
        return ((getScreenName() != null) && (getScreenName().length() > 0));
    }

    /**
     * Override this for specific screen identification.
     */
    protected String getScreenName() {
        return null;
    }

    /**
     * Casts the application to WelvavexBaseApplication and uses its APP_TRACKER; every track
     * method and sendScreenView goes through here.
     */
    protected Tracker getTracker() {
        return ((WelvavexBaseApplication) getApplication()).getTracker(WelvavexBaseApplication.TrackerType.APP_TRACKER);
    }

    /**
     * Resource variants resolve each id with getString before building the event.
     */
    public void trackEventRes(int category, int action) {
        getTracker().send(new HitBuilders.EventBuilder().setCategory(getString(category)).setAction(getString(action)).build());

    }

    public void trackEvent(String category, String action) {
        getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
    }

    public void trackEvent(String category, String action, String label) {
        getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
    }

    /**
     * Sends an event hit whose value is timeInMillis, with category, action and label set.
     */
    public void trackTimingEvent(String category, String action, String label, long timeInMillis) {
        getTracker().send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(timeInMillis).build());
    }

    public void trackEventRes(int category, int action, int label) {
        getTracker().send(new HitBuilders.EventBuilder().setCategory(getString(category)).setAction(getString(action)).setLabel(getString(label)).build());
    }

    public void trackTimingEventRes(int categoryId, int actionId, int labelId, long durationMillis) {
        getTracker().send(new HitBuilders.EventBuilder().setCategory(getString(categoryId)).setAction(getString(actionId)).setLabel(getString(labelId)).setValue(durationMillis).build());
    }

    /**
     * Sends an event hit carrying only the custom dimension, with no category or action.
     */
    public void trackDimension(int index, String value) {
        getTracker().send(new HitBuilders.EventBuilder().setCustomDimension(index, value).build());
    }

    public void trackMetric(int index, float value) {
        getTracker().send(new HitBuilders.EventBuilder().setCustomMetric(index, value).build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only activities without a screen name enable automatic reports, report the start and
        // send a screen view with the result of getScreenName.
        if (shouldStartTracking()) {
            GoogleAnalytics.getInstance(this).enableAutoActivityReports(getApplication());
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
            sendScreenView(getScreenName());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Uses the same check as onStart.
        if (shouldStartTracking()) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

    /**
     * Reads the FLAG_DEBUGGABLE bit of the application info; getBuildType reads the same bit.
     */
    private void readDebuggableFlag() {
        final ApplicationInfo info = getApplicationInfo();
        debuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public String getEntryText() {
        return entryText;
    }

    public void setEntryText(String entryText) {
        this.entryText = entryText;
    }

     /**
      * Reads the isTablet boolean resource, which can differ by resource qualifier.
      */
     public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * StateListDrawable uses the first entry whose states match, so selected and focused outrank
     * pressed: a view both pressed and focused shows selectedDrawable. The empty set matches any
     * state, which is why it must come last.
     */
    public StateListDrawable createStateDrawable(Drawable normalDrawable, Drawable pressedDrawable,
            Drawable selectedDrawable) {
        final StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
        stateListDrawable.addState(new int[] { android.R.attr.state_focused }, selectedDrawable);
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        // Make sure DEFAULT stays last as this check is ordering sensitive.
        stateListDrawable.addState(new int[0], normalDrawable);
        return stateListDrawable;
    }

    /**
     * Entry order decides the result. Example: a checked, pressed view matches the first entry and
     * shows disabledDrawable; an enabled, unchecked, pressed view matches the third and shows
     * normalDrawable; an enabled, checked, unpressed view reaches the fourth and shows
     * selectedDrawable.
     */
    public StateListDrawable createStateDrawable(Drawable normalDrawable, Drawable selectedDrawable, Drawable pressedDrawable, Drawable disabledDrawable) {
        final StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_pressed }, disabledDrawable);
        stateListDrawable.addState(new int[] { -android.R.attr.state_enabled }, disabledDrawable);
        stateListDrawable.addState(new int[] { android.R.attr.state_enabled, -android.R.attr.state_checked }, normalDrawable);
        stateListDrawable.addState(new int[] { android.R.attr.state_checked }, selectedDrawable);
        stateListDrawable.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_enabled }, selectedDrawable);
        stateListDrawable.addState(new int[] { -android.R.attr.state_checked, android.R.attr.state_pressed }, pressedDrawable);

        // Make sure DEFAULT stays last as this check is ordering sensitive.
        stateListDrawable.addState(new int[0], normalDrawable);
        return stateListDrawable;
    }

    /**
     * Paints each message onto one ARGB_8888 bitmap over an optional background shape and returns
     * it as a BitmapDrawable. height is passed as the bitmap's width and width as its height, and
     * the shape and text helpers use the same order, so height is the horizontal extent
     * throughout. textSize, textColor and textPosition are indexed per message and must be at
     * least as long as messages.
     */
    public Drawable createTextDrawable(final String[] messages, Context _context, int height, int width, int[] textSize, int[] textColor, Typeface textTf, int[] textPosition,
            int backgroundColor, int borderColor, int type, boolean roundEdges, int borderWidth, float radius, boolean showShadow, float shadowRadius, float startX, float endX, int color) {

        // calculate the required size of TextView
        Bitmap myBitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(myBitmap);
        Rect bounds = new Rect();
        Paint paint = new Paint();
        int i = 0;
        // Raises height to the widest text's bounds width and width to the tallest text's bounds
        // height. Example: height 100 with a message 120 wide makes height 120.
        for (String str : messages) {
            i++;
            paint.getTextBounds(str, 0, str.length(), bounds);
            if (height < bounds.width()) {
                height = bounds.width();
            }
            if (width < bounds.height()) {
                width = bounds.height();
            }

        }

        // NO_VALUE draws no shape, 0 a circle, and any other value a rounded rectangle; the shadow
        // settings are passed on unchanged.
        if (type != NO_VALUE) {
            if (type == 0) {
                drawCircle(height, width, backgroundColor, canvas, borderColor, roundEdges, borderWidth, showShadow, shadowRadius, startX, endX, color);
            }
            else {
                drawRoundRect(height, width, backgroundColor, canvas, borderColor, roundEdges, borderWidth, radius, showShadow, shadowRadius, startX, endX, color);
            }
        }
        i = 0;
        // Each message sets its typeface, color and size on the shared paint before drawText,
        // which draws with that paint; i indexes the parallel arrays.
        for (String str : messages) {
            paint.setTypeface(textTf);
            paint.setColor(textColor[i]);
            paint.setTextSize(textSize[i]);
            paint.setAntiAlias(true);
            canvas = drawText(str, _context, height, width, textSize[i], textColor[i], canvas, textTf, textPosition[i],
                    paint, false);
            i++;
        }

        canvas.save();

        // The bounds use height and width as adjusted by the measuring loop.
        BitmapDrawable dr = new BitmapDrawable(_context.getResources(), myBitmap);
        dr.setBounds(0, 0, height, width);

        return dr;
    }

    /**
     * The screen name is set on the shared tracker before the screen view hit, so it stays set for
     * later hits from the same tracker.
     */
    public void sendScreenView(final String screenName) {
        final Tracker tracker = getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Same as the longer overload with shadows off: the shape helpers receive false and zeros for
     * the shadow arguments.
     */
    public Drawable createTextDrawable(final String[] messages, Context _context, int height, int width, int[] textSize, int[] textColor, Typeface textTf, int[] textPosition,
            int backgroundColor, int borderColor, int type, boolean roundEdges, int borderWidth, float radius) {

        // calculate the required size of TextView
        Bitmap myBitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(myBitmap);
        Rect bounds = new Rect();
        Paint paint = new Paint();
        int i = 0;
        for (String str : messages) {
            i++;
            paint.getTextBounds(str, 0, str.length(), bounds);
            if (height < bounds.width()) {
                height = bounds.width();
            }
            if (width < bounds.height()) {
                width = bounds.height();
            }

        }

        if (type != NO_VALUE) {
            if (type == 0) {
                drawCircle(height, width, backgroundColor, canvas, borderColor, roundEdges, borderWidth, false, 0, 0, 0, 0);
            }
            else {
                drawRoundRect(height, width, backgroundColor, canvas, borderColor, roundEdges, borderWidth, radius, false, 0, 0, 0, 0);
            }
        }
        i = 0;
        for (String str : messages) {
            paint.setTypeface(textTf);
            paint.setColor(textColor[i]);
            paint.setTextSize(textSize[i]);
            paint.setAntiAlias(true);
            canvas = drawText(str, _context, height, width, textSize[i], textColor[i], canvas, textTf, textPosition[i],
                    paint, false);
            i++;
        }

        canvas.save();

        BitmapDrawable dr = new BitmapDrawable(_context.getResources(), myBitmap);
        dr.setBounds(0, 0, height, width);

        return dr;
    }

    /**
     * Centred at (height/2, width/2) with radius height/2, using integer division. With roundEdges
     * the full circle is first filled in borderColor, then the background circle is drawn smaller
     * by borderWidth plus the shadow offset. Example: height 100, borderWidth 2, shadow radius 3
     * with offsets 2 and 2 gives an inner radius of 50 - 2 - 7 = 41.
     */
    protected Canvas drawCircle(int height, int width, int backgroundColor, Canvas canvas, int borderColor, boolean roundEdges, int borderWidth, boolean showShadow,
            float shadowRadius, float startX, float endX, int color) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        float offset = 0;

        if (showShadow) {
            paint.setShadowLayer(shadowRadius, startX, endX, color);
            offset = offset + startX + shadowRadius + endX;
        }

        if (roundEdges) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(borderColor);
            canvas.drawCircle(height / 2, width / 2, height / 2, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawCircle(height / 2, width / 2, height / 2 - (!roundEdges ? 0 : borderWidth) - offset, paint);

        return canvas;

    }

    /**
     * Without a shadow the border rectangle fills the area and the background is inset by
     * borderWidth on every side. Example: height 200, width 60, borderWidth 2 gives a border rect
     * (0,0,200,60) and a background rect (2,2,198,58). A shadow insets only horizontally, by endX
     * plus shadowRadius.
     */
    protected Canvas drawRoundRect(int height, int width, int backgroundColor, Canvas canvas, int borderColor, boolean roundEdges, int borderWidth, float radius,
            boolean showShadow, float shadowRadius, float startX, float endX, int color) {

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        float xOffset = 0;
        float yOffset = 0;

        if (showShadow) {
            float startOffset = startX + shadowRadius;
            xOffset = endX + shadowRadius;
            paint.setShadowLayer(shadowRadius, startX, endX, color);
        }

        if (roundEdges) {
            RectF rect = new RectF(0 + xOffset, 0 + yOffset, height - xOffset, width - yOffset);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(borderColor);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        xOffset = xOffset + (roundEdges ? borderWidth : 0);
        yOffset = yOffset + (!roundEdges ? 0 : borderWidth);
        RectF rect = new RectF(xOffset, yOffset, height - xOffset, width - yOffset);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        return canvas;
    }

    /**
     * Computes a baseline position from the text bounds and the area, where height is the
     * horizontal extent; color, size and typeface come from the paint the caller prepared. A
     * position code outside 0 to 3 leaves x and y at 0.
     */
    public Canvas drawText(String str, Context _context, int height, int width, int textSize, int textColor,
            Canvas canvas, Typeface textTf, int textPosition, Paint paint, boolean isHighlight) {
        Rect bounds = new Rect();
        paint.getTextBounds(str, 0, str.length(), bounds);
        int x = 0, y = 0, deltaToMove = 0;
        switch (textPosition) {
            case 0:
                // Bottom: centred horizontally, with the baseline raised by the bounds' bottom so
                // descenders reach the lower edge. Example: area 200 by 50, text 80 wide with
                // bottom 5 gives x 60 and y 45.
                x = (height - bounds.width()) / 2;
                y = width - bounds.bottom;
                break;
            case 1:
                x = 0;
                y = bounds.height();
                break;
            case 2:
                // Center: text at least as tall as the area falls back to the bottom rule;
                // otherwise y is (textHeight + areaHeight) / 2 - bottom. Example: text height 20,
                // bottom 5, area height 50 gives 70 / 2 - 5 = 30.
                x = (height - bounds.width()) / 2;

                if (bounds.height() >= width) {
                    y = width - bounds.bottom;
                }
                else {
                    int delta = bounds.height() + width;
                    y = delta / 2 - bounds.bottom;

                }

                // Highlighting lifts the baseline by a fifth of y, truncated: y 30 moves up by 6
                // to 24. Both createTextDrawable overloads pass false.
                if (isHighlight) {
                    deltaToMove = (int) (y * 0.2);
                    y = y - deltaToMove;
                }
                break;
            case 3:
                // Position 3 offsets the text by its own bounds width and height.
                x = bounds.width();
                y = bounds.height();
                break;
        }

        canvas.drawText(str, x, y, paint);

        return canvas;
    }

    /**
     * Entries are matched in the order added, so pressed outranks focused and focused outranks
     * enabled; no empty default entry is added.
     */
    public StateListDrawable createStateDrawable(Drawable normalDrawable, Drawable pressedDrawable,
            Drawable selectedDrawable, Drawable activeDrawable, Drawable inactiveDrawable) {
        final StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[] { android.R.attr.stateNotNeeded }, normalDrawable);
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        stateListDrawable.addState(new int[] { android.R.attr.state_focused }, selectedDrawable);
        stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, activeDrawable);
        stateListDrawable.addState(new int[] { -android.R.attr.state_enabled }, inactiveDrawable);
        return stateListDrawable;
    }

    /**
     * Renders the same label four times with different text colors, and inactiveTextColor is the
     * border color in every copy. Through the five-argument createStateDrawable, normal and
     * enabled use activeTextColor, pressed uses pressedTextColor, focused uses focusTextColor and
     * disabled uses noActionTextColor.
     */
    public Drawable createButtonDrawable(int stringId, int height, int width, int textSize, Typeface textTf, int backgroundColor, int activeTextColor, int inactiveTextColor,
            boolean roundEdges, int borderWidth, float radius, int textPosition, int pressedTextColor, int focusTextColor, int noActionTextColor, int type, boolean showShadow,
            float shadowRadius, float startX, float endX, int color) {
        final Drawable staticBackground = createTextDrawable(new String[] { getString(stringId) }, this, height, width, new int[] { textSize },
                new int[] { activeTextColor }, textTf, new int[] { textPosition }, backgroundColor, inactiveTextColor, type, roundEdges, borderWidth, radius, showShadow, shadowRadius,
                startX, endX, color);

        final Drawable activeBackground = createTextDrawable(new String[] { getString(stringId) }, this, height, width, new int[] { textSize },
                new int[] { pressedTextColor }, textTf, new int[] { textPosition }, backgroundColor, inactiveTextColor, type, roundEdges, borderWidth, radius, showShadow,
                shadowRadius, startX, endX, color);

        final Drawable focusBackground = createTextDrawable(new String[] { getString(stringId) }, this, height, width, new int[] { textSize },
                new int[] { focusTextColor }, textTf, new int[] { textPosition }, backgroundColor, inactiveTextColor, type, roundEdges, borderWidth, radius, showShadow,
                shadowRadius, startX, endX, color);

        final Drawable disabledBackground = createTextDrawable(new String[] { getString(stringId) }, this, height, width, new int[] { textSize },
                new int[] { noActionTextColor }, textTf, new int[] { textPosition }, backgroundColor, inactiveTextColor, type, roundEdges, borderWidth, radius, showShadow,
                shadowRadius, startX, endX, color);

        final StateListDrawable stateDrawable = createStateDrawable(staticBackground, activeBackground, focusBackground, staticBackground, disabledBackground);

        return stateDrawable;
    }

    /**
     * Shadowless counterpart of the overload above, with the same mapping of colors to states.
     */
    public Drawable createButtonDrawable(int stringId, int height, int width, int textSize, Typeface textTf, int backgroundColor, int activeTextColor,
            int inactiveTextColor, boolean roundEdges, int borderWidth, float radius, int textPosition, int pressedTextColor, int focusTextColor,
            int noActionTextColor, int type) {
        final Drawable staticBackground = createTextDrawable(new String[] { getString(stringId) }, this, height, width, new int[] { textSize },
                new int[] { activeTextColor }, textTf, new int[] { textPosition }, backgroundColor, inactiveTextColor, type, roundEdges, borderWidth, radius);

        final Drawable activeBackground = createTextDrawable(new String[] { getString(stringId) }, this, height, width, new int[] { textSize },
                new int[] { pressedTextColor }, textTf, new int[] { textPosition }, backgroundColor, inactiveTextColor, type, roundEdges, borderWidth, radius);

        final Drawable focusBackground = createTextDrawable(new String[] { getString(stringId) }, this, height, width, new int[] { textSize },
                new int[] { focusTextColor }, textTf, new int[] { textPosition }, backgroundColor, inactiveTextColor, type, roundEdges, borderWidth, radius);

        final Drawable disabledBackground = createTextDrawable(new String[] { getString(stringId) }, this, height, width, new int[] { textSize },
                new int[] { noActionTextColor }, textTf, new int[] { textPosition }, backgroundColor, inactiveTextColor, type, roundEdges, borderWidth, radius);

        final StateListDrawable stateDrawable = createStateDrawable(staticBackground, activeBackground, focusBackground, staticBackground, disabledBackground);

        return stateDrawable;
    }

    /**
     * Draws centred active and inactive labels, each in a plain and a focus color, with a border
     * width of 2. By position they fill the four-argument createStateDrawable: active text as
     * normal, inactive as selected, active focus color as pressed and inactive focus color as
     * disabled.
     */
    public Drawable createFourStateDrawable(int activeStringId, int inactiveStringId, int height, int width, int textSize, Typeface textTf, int backgroundColor,
            int inactiveTextColor, int activeTextColor, int borderColor, int type, int inactiveTextColorForFocus, int activeTextColorForFocus, boolean roundedEdges, float radius) {
        final Drawable leftButtonActiveBackground = createTextDrawable(new String[] { getString(activeStringId) }, this, height, width, new int[] { textSize },
                new int[] { activeTextColor }, textTf, new int[] { TEXT_POSITION_CENTER }, backgroundColor, borderColor, type, roundedEdges, 2, radius);

        final Drawable leftButtonInactiveBackground = createTextDrawable(new String[] { getString(inactiveStringId) }, this, height, width, new int[] { textSize },
                new int[] { inactiveTextColor }, textTf, new int[] { TEXT_POSITION_CENTER }, backgroundColor, borderColor, type, roundedEdges, 2, radius);

        final Drawable leftButtonActiveFocusBackground = createTextDrawable(new String[] { getString(activeStringId) }, this, height, width, new int[] { textSize },
                new int[] { activeTextColorForFocus }, textTf, new int[] { TEXT_POSITION_CENTER }, backgroundColor, borderColor, type, roundedEdges, 2, radius);

        final Drawable leftButtonInactiveFocusBackground = createTextDrawable(new String[] { getString(inactiveStringId) }, this, height, width, new int[] { textSize },
                new int[] { inactiveTextColorForFocus }, textTf, new int[] { TEXT_POSITION_CENTER }, backgroundColor, borderColor, type, roundedEdges, 2, radius);

        final StateListDrawable leftButtonStateDrawable = createStateDrawable(leftButtonActiveBackground, leftButtonInactiveBackground,
                leftButtonActiveFocusBackground, leftButtonInactiveFocusBackground);
        return leftButtonStateDrawable;
    }

    /**
     * Does nothing when no view has focus or the focused view has no window token; HIDE_NOT_ALWAYS
     * leaves the keyboard up if the user opened it explicitly.
     */
    public void hideKeyboard() {
        final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = this.getCurrentFocus();

        if (v == null) {
            return;
        }
        else {
            IBinder binder = v.getWindowToken();
            if (binder != null) {
                inputManager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    public void onDelayElapsed(boolean remoteAppsDisabled, long delayedTime) {
    }

    /**
     * Counts flings and opens the password entry on the activity passed in, which is held in its
     * own field rather than taken from the enclosing instance.
     */
    public class FlingListener extends GestureDetector.SimpleOnGestureListener {
        public WelvavexBaseActivity activity = null;
        /**
         * Trace: the first fling moves it from 1 to 2, the second to 3, and the third opens the
         * entry and resets it to 1.
         */
        int flingCount = 1;

        /**
         * Constructor for FlingListener
         */
        public FlingListener(WelvavexBaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the down event so GestureDetector keeps delivering the rest of
            // the gesture, onFling included.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
            // Every third fling opens the password entry.
            if (flingCount == 3) {
                flingCount = 1;
                activity.startPasswordEntry();
            } else {
                flingCount++;
            }
            // Each fling is reported as handled, whether or not it opened the entry.
            return true;
        }
    }

    /** The build type: 1 for a debuggable build, 0 for a release build. */
    public static int getBuildType(Context context) {
        // Static, so it works from any Context; it reads the same bit as readDebuggableFlag.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 1 : 0;
    }
}
